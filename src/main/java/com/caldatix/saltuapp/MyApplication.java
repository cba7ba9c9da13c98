package com.caldatix.saltuapp;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * On a crash, a dialog asks the user. If accepted, a JSON report is sent over HTTPS. Reports are
 * not sent at shutdown.
 */
@ReportsCrashes(
        formUri = "https://crashreports.example/acra.php",
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, // optional. When defined, adds a user text field input with this text resource as a label
        resDialogOkToast = R.string.crash_dialog_ok_toast, // optional. displays a Toast message when the user accepts to send a report.
        mode = ReportingInteractionMode.DIALOG
        ,reportType=HttpSender.Type.JSON
        ,sendReportsAtShutdown = false
        ,formUriBasicAuthLogin = "YOUR_LOGIN"
        ,formUriBasicAuthPassword = "YOUR_PASSWORD"
)
public class MyApplication extends Application{

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Initialised in attachBaseContext so crashes during Application.onCreate are also
        // captured.
        ACRA.init(this);
    }

}
