/*
 * Drives MainActivity on a simulated device and checks what the user would meet. That covers
 * permission requests, opening and switching lenses, the flash and HDR buttons with their saved
 * modes, the draggable front-lens square, the two-shot capture that starts ProcessActivity, the
 * gallery button, the back-press rule and the pro dialog. The checks read what the activity leaves
 * behind: view tags, drawable resource ids, the camera shared preferences, files under the output
 * folder, toasts and started intents. Each test builds its own activity, most through
 * Device.launch.
 */
package com.caldatix.saltuapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.widget.ImageButton;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caldatix.saltuapp.stubs.JpegCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.caldatix.saltuapp.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    @Test
    public void startAsksCameraThenStorage() {
        // Launched without permissions granted, so the first request must ask for the camera
        // alone.
        MainActivity activity = launch(true, false).get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric does not answer the request itself. The grant is set first so the activity's
        // own permission checks agree, and then the result is delivered by hand with request code
        // 1.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the camera is allowed, storage is asked for under request code 2. The back lens, id
        // 0, is then open in continuous-picture focus.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
        // Refusing storage only warns; the activity keeps running.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permision_sd), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedCameraCloses() {
        MainActivity activity = launch(true, false).get();
        // Refusing the camera shows its warning and closes the screen.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permision_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFrontCameraNoticeShowsUntilOk() {
        // On a device without a front lens, each launch shows the notice again until its OK button
        // is pressed. The reset clears the latest-dialog record, so the null check sees only what
        // the third launch shows.
        launch(false, true);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.dialog_camerafornt_msj), shadowOf(notice).getMessage());
        launch(false, true);
        assertNotSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.reset();
        launch(false, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noCameraCloses() {
        // Built directly rather than through launch, with the camera feature switched off and
        // camera permission granted; the app must say there is no camera and close.
        JpegCamera.install(app(), false, false);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.txt_nocamera), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the resource id the button's current drawable was created from, which tells which
     * icon is shown.
     */
    private static int drawable(MainActivity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void flashCyclesAutoOnOffAndIsKept() {
        MainActivity activity = launch(true, true).get();
        // Each press moves the flash one step, and the stored mode is checked after each press;
        // this order means the launch state is auto. With the flash off, the HDR button is forced
        // to tag 2.
        String[] modes = {"on", "off", "auto"};
        for (String mode : modes) {
            click(activity, R.id.button_options);
            assertEquals(mode, app().getSharedPreferences("camera", 0).getString("flashMode", null));
            if (mode.equals("off")) {
                assertEquals("2", activity.findViewById(R.id.button_hdr).getTag());
            }
        }
        // A fourth press comes back to on. The relaunch must then restore that state from the
        // preferences rather than start over.
        click(activity, R.id.button_options);
        activity = launch(true, true).get();
        assertEquals("2", activity.findViewById(R.id.button_options).getTag());
        assertEquals(R.drawable.ic_action_flash_on, drawable(activity, R.id.button_options));
        // HDR went off with the flash: its icon says so after the restart too.
        assertEquals("2", activity.findViewById(R.id.button_hdr).getTag());
        assertEquals(R.drawable.ic_hdr_off_white_24dp, drawable(activity, R.id.button_hdr));
    }

    @Test
    public void flashOnlyOnTheBackCamera() {
        // On the front lens, a flash press leaves the button at tag 1.
        MainActivity activity = launch(true, true).get();
        click(activity, R.id.button_switch);
        click(activity, R.id.button_options);
        assertEquals("1", activity.findViewById(R.id.button_options).getTag());
    }

    @Test
    public void hdrTogglesButNotWhileFlashOff() {
        MainActivity activity = launch(true, true).get();
        // HDR flips between tags 2 and 1 with each press. The second press, which gives tag 1,
        // stores hdr in the preferences.
        click(activity, R.id.button_hdr);
        assertEquals("2", activity.findViewById(R.id.button_hdr).getTag());
        click(activity, R.id.button_hdr);
        assertEquals("1", activity.findViewById(R.id.button_hdr).getTag());
        assertEquals("hdr", app().getSharedPreferences("camera", 0).getString("hdrMode", null));
        // Two flash presses reach off. After that, an HDR press must leave the button at tag 2
        // with the off icon.
        click(activity, R.id.button_options);
        click(activity, R.id.button_options);
        click(activity, R.id.button_hdr);
        assertEquals("2", activity.findViewById(R.id.button_hdr).getTag());
        assertEquals(R.drawable.ic_hdr_off_white_24dp, drawable(activity, R.id.button_hdr));
    }

    @Test
    public void switchReopensThePreviewOnTheOtherLens() {
        // Each switch opens the other lens, 1 and then 0, and the large preview area holds a
        // CameraPreview.
        MainActivity activity = launch(true, true).get();
        click(activity, R.id.button_switch);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ViewGroup preview = activity.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        click(activity, R.id.button_switch);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void withoutAFrontCameraTheBackLensDoesAll() {
        // With no front lens, the switch and both captures still run and start the next screen.
        // The pause and resume stand for coming back from that screen, after which lens 0 is
        // reopened in the large preview.
        ActivityController<MainActivity> controller = launch(false, true);
        MainActivity activity = controller.get();
        click(activity, R.id.button_switch);
        click(activity, R.id.button_capture);
        click(activity, R.id.button_capture);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Back from the shapes: the large preview again.
        controller.pause().resume();
        idle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
    }

    /**
     * Resolves a name under the app's output folder plus dir, the same way the activity does.
     */
    static File file(MainActivity activity, String dir, String name) {
        return activity.getOutputMediaFile(MainActivity.name + dir, name, false);
    }

    @Test
    public void twoShotsOpenTheShapes() {
        MainActivity activity = launch(true, true).get();
        // The first capture stores the back shot, shows it in the image preview and moves the live
        // preview to the small square on lens 1.
        click(activity, R.id.button_capture);
        assertTrue(file(activity, "/.files", "Saltu_b.jpg").exists());
        assertTrue(activity.findViewById(R.id.imagePreview).isShown());
        ViewGroup square = activity.findViewById(R.id.camera_preview2);
        assertTrue(square.getChildAt(0) instanceof CameraPreview);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The square dragged to the bottom right corner: the front photo ends on the back's edges.
        touch(square, MotionEvent.ACTION_DOWN, 0, 0);
        touch(square, MotionEvent.ACTION_MOVE, 400, 600);
        touch(square, MotionEvent.ACTION_UP, 400, 600);
        click(activity, R.id.button_capture);
        Bitmap front = BitmapFactory.decodeFile(file(activity, "/.files", "Saltu_f.jpg").getPath());
        SharedPreferences pref = app().getSharedPreferences("camera", 0);
        // The back photo at a sixth (1280x960), the front square a third as wide.
        assertEquals(1280 / 6, pref.getInt("b_w", 0));
        assertEquals(960 / 6, pref.getInt("b_h", 0));
        assertEquals(1280 / 18, front.getWidth());
        assertEquals(1280 / 18, front.getHeight());
        assertEquals(1280 / 18, pref.getInt("f_w", 0));
        assertEquals(1280 / 18, pref.getInt("f_h", 0));
        assertEquals(1280 / 6 - 1280 / 18, pref.getInt("pos_x", -1));
        assertEquals(960 / 6 - 1280 / 18, pref.getInt("pos_y", -1));
        // The next screen gets the top output folder. The defaults passed to getBooleanExtra are
        // the opposite of the expected values, so a missing extra fails the check; only the front
        // shot is flagged for mirroring.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(file(activity, "", "x").getParent(), next.getStringExtra("path_dir"));
        assertFalse(next.getBooleanExtra("mirrorb", true));
        assertTrue(next.getBooleanExtra("mirrorf", false));
    }

    @Test
    public void aShotThatCannotBeStoredLeavesCaptureOn() throws Exception {
        MainActivity activity = launch(true, true).get();
        // A file where the folder should be.
        File top = file(activity, "", "x").getParentFile();
        assertTrue(top.delete() && top.createNewFile());
        click(activity, R.id.button_capture);
        assertTrue(activity.findViewById(R.id.button_capture).isEnabled());
        assertFalse(activity.findViewById(R.id.imagePreview).isShown());
    }

    private static void touch(View view, int action, int x, int y) {
        // The event has zero down and event times and no meta state. The looper is idled so that
        // work the handler posts has run before the next event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    @Test
    public void squareFollowsTheFingerAndStaysOnScreen() {
        MainActivity activity = launch(true, true).get();
        View square = activity.findViewById(R.id.camera_preview2);
        View root = activity.findViewById(R.id.root);
        // A move of 50 across and 100 down from the touch point shifts the margins by the same
        // amounts from zero.
        touch(square, MotionEvent.ACTION_DOWN, 10, 10);
        touch(square, MotionEvent.ACTION_MOVE, 60, 110);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) square.getLayoutParams();
        assertEquals(50, lp.leftMargin);
        assertEquals(100, lp.topMargin);
        // A move far past the screen is clamped: the margins stop where the square's far edges
        // meet the root's.
        touch(square, MotionEvent.ACTION_MOVE, 500, 900);
        touch(square, MotionEvent.ACTION_UP, 500, 900);
        lp = (FrameLayout.LayoutParams) square.getLayoutParams();
        assertEquals(root.getWidth() - square.getWidth(), lp.leftMargin);
        assertEquals(root.getHeight() - square.getHeight(), lp.topMargin);
    }

    @Test
    public void galleryOpensTheNewestPhotoOrSaysNone() throws Exception {
        MainActivity activity = launch(true, true).get();
        // With no photos in the output folder, the gallery button only shows the no-media text.
        click(activity, R.id.image_gallery);
        assertTrue(shows(activity, R.string.nomedia));
        File newest = file(activity, "", "Saltu_20261217_101010.jpg");
        // The newest name is created between the other two, so picking the first or the last file
        // created would fail. The names follow ProcessActivity's timestamp pattern, so the newest
        // one sorts last as text.
        for (String name : new String[]{"Saltu_20261217_101009.jpg", newest.getName(), "Saltu_20250101_000000.jpg"}) {
            assertTrue(file(activity, "", name).createNewFile());
        }
        click(activity, R.id.image_gallery);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newest), view.getData());
    }

    @Test
    public void backResetsThenClosesWithinTenSeconds() {
        MainActivity activity = launch(true, true).get();
        click(activity, R.id.button_capture);
        // The first back press after a capture undoes it: the exit hint shows, the image preview
        // hides and the live preview returns to the large area.
        activity.onBackPressed();
        idle();
        assertTrue(shows(activity, R.string.main_adv_salir));
        assertFalse(activity.findViewById(R.id.imagePreview).isShown());
        assertTrue(((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        // A press 11 s after the first resets again; the next one closes.
        ReflectionHelpers.setField(activity, "mili", System.currentTimeMillis() - 11000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void proGateOpensTheStoreOrCloses() {
        MainActivity activity = launch(true, true).get();
        // Drawing needs the pro version: the button shows the pro dialog, and that dialog's
        // negative button starts nothing.
        click(activity, R.id.button_draw);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.button_draw);
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_pro_msj), shadowOf(pro).getMessage());
        // The positive button opens the pro app's store page with a view intent.
        pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.caldatix.saltuapppro", store.getDataString());
    }
}
