/*
 * Follows a crash report from end to end. An exception handed to ACRA opens its report dialog, and
 * accepting it starts the sender service. The report that a local receiver gets must hold the
 * stack trace and the message.
 */
package com.caldatix.saltuapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.caldatix.saltuapp.stubs.ReportReceiver;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.caldatix.saltuapp.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void acceptedCrashReportReachesTheServer() throws Exception {
        launch(true, true);
        // Try-with-resources closes the receiver whatever the outcome, so its port is freed for
        // later tests.
        try (ReportReceiver server = new ReportReceiver(443)) {
            ACRA.getErrorReporter().handleException(new IllegalStateException("saltu crash"));
            // The dialog's start is not recorded at once, so the test polls through waitFor.
            waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
            Intent ask = shadowOf(app()).getNextStartedActivity();
            assertEquals(CrashReportDialog.class.getName(), ask.getComponent().getClassName());
            // Robolectric records started activities and services without running them, so the
            // dialog activity is built here by hand.
            Robolectric.buildActivity(CrashReportDialog.class, ask).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shows(dialog.getWindow().getDecorView(), app().getString(R.string.crash_dialog_text)));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent send = shadowOf(app()).getNextStartedService();
            // onStartCommand is called directly so the service sends the report.
            Robolectric.buildIntentService(SenderService.class, send).create().get().onStartCommand(send, 0, 1);
            waitFor(() -> !server.reports.isEmpty());
            String report = server.reports.get(0);
            assertTrue(report.contains("\"STACK_TRACE\""));
            assertTrue(report.contains("IllegalStateException: saltu crash"));
        }
    }
}
