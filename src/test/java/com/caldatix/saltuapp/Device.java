/*
 * Shared helpers for the Robolectric tests. launch prepares the application (a fresh Picasso, stub
 * cameras and optional permissions) and starts MainActivity as the launcher would. idle and
 * waitFor run pending work, and click and shows act on the view tree and search it.
 */
package com.caldatix.saltuapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldatix.saltuapp.stubs.JpegCamera;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device the tests run the app on, and what they look for on its screens. */
final class Device {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launch(boolean front, boolean granted) {
        // Picasso keeps one instance per process: each test's app gets its own.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // front decides whether a front lens is installed, which the tests that pass false rely
        // on.
        JpegCamera.install(app(), front, true);
        if (granted) {
            shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // This is the launcher's intent for the app's own package. setup takes the activity
        // through create, start and resume before the test sees it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    // Waits for the app's background work (Picasso, AsyncTask) and the main looper.
    static void waitFor(BooleanSupplier done) {
        // The limit is twenty seconds in nanoseconds. System.nanoTime is used because idling the
        // looper below moves the simulated clock, not the real one.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Picasso's dispatcher batches its results on the clock.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep lets other threads make progress between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static boolean shows(View view, String text) {
        // A TextView with the text counts only if it and all its parents are visible. A hidden
        // match does not stop the search, which goes on depth first through the rest of the tree.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean shows(Activity activity, int string) {
        // Looks up the string resource and searches the activity window's decor view; dialogs have
        // their own windows, so they are searched by passing their decor view.
        return shows(activity.getWindow().getDecorView(), activity.getString(string));
    }
}
