/*
 * Starts the app as a launcher would, on a device with back and front cameras, a flash and granted
 * permissions, then prints the visible view tree and which camera feeds the preview. The camera
 * setup and permissions are put in place before the activity is built, because setup reads them.
 */
package com.caldatix.saltuapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldatix.saltuapp.stubs.JpegCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity through its launcher intent under Robolectric, on a device with a back
 * and a front camera, a flash and granted permissions; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Installing first also clears the set of open cameras left from any earlier run.
        JpegCamera.install(app, true, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The camera the activity opened last is looked up to report whether it faces back or
        // front.
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        System.out.println("live preview: camera " + ShadowCamera.getLastOpenedCameraId()
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? " (back)" : " (front)"));
    }

    static void print(View view, String indent) {
        // Both INVISIBLE and GONE views are skipped, together with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's package space (top byte 0x7f) are named. Framework and generated
        // ids print without a name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String what = "";
        if (view instanceof TextView) {
            what = " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The value is positive only for a drawable made from a resource. Any other drawable
            // prints as [image].
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            what = " [" + (image > 0 ? view.getResources().getResourceEntryName(image) : "image") + "]";
        }
        // Each line has the form: TextView #title "None" 200x48.
        System.out.println(indent + view.getClass().getSimpleName() + id + what
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are indented two more spaces per level.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
