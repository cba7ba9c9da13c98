/*
 * Robolectric tests that drive ProcessActivity from the two camera shots taken on MainActivity to
 * the mask grid, the merge of the masked front shot onto the back shot, the filter strip and the
 * save. open() fills the shared activity field, and every view and file helper reads from it, so
 * each test calls open() first. Image loading and merging finish later, so helpers poll with
 * waitFor before reading pixels. Colours are compared with a tolerance because the photos pass
 * through JPEG and scaling.
 */
package com.caldatix.saltuapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static com.caldatix.saltuapp.Device.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityTest {
    /**
     * Set only by open(); helpers that run before it would dereference null.
     */
    private ProcessActivity activity;

    // Two shots on the camera screen (back, then front), then the screen they open.
    private ProcessActivity open(String... masks) throws Exception {
        MainActivity main = launch(true, true).get();
        click(main, R.id.button_capture);
        click(main, R.id.button_capture);
        // Masks are written after the shots but before ProcessActivity is built, so the grid finds
        // them when it first loads.
        for (String mask : masks) {
            writeMask(main.getOutputMediaFile("Saltu/.mask", mask + ".jpg", true));
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        // setup() takes the activity through create, start and resume with the intent MainActivity
        // started after the second shot.
        activity = Robolectric.buildActivity(ProcessActivity.class, next).setup().get();
        return activity;
    }

    // A user mask, opaque on the left half only.
    private static void writeMask(File file) throws Exception {
        // Pixels of a new bitmap start transparent, so columns 5 to 9 stay see-through. PNG keeps
        // that alpha even though the file name ends in .jpg.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 5; x++) for (int y = 0; y < 10; y++) bitmap.setPixel(x, y, Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.list);
    }

    private View cell(int position) {
        // This returns a holder only for a position that is laid out. filterCell scrolls first for
        // that reason.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) cell(position).findViewById(R.id.title)).getText().toString();
    }

    private static boolean loaded(ImageView image) {
        // A cell counts as loaded only once Picasso's drawable is set. No drawable, or any other
        // drawable, means the load is still running.
        return image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    private Bitmap cellImage(int position) {
        ImageView image = cell(position).findViewById(R.id.image);
        waitFor(() -> loaded(image));
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private File file(String dir, String name) {
        // dir is appended to "Saltu", so "" means the Saltu folder itself and "/.share" a hidden
        // subfolder.
        return activity.getOutputMediaFile("Saltu" + dir, name, false);
    }

    private static int[] rgb(int color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    private static void assertColor(int r, int g, int b, int color) {
        int[] c = rgb(color);
        String was = Integer.toHexString(color);
        // Each channel may differ by up to 11. For example, 0xff0bc005 passes for (0,192,0). On
        // failure the message is the actual colour in hex.
        assertTrue(was, Math.abs(c[0] - r) < 12 && Math.abs(c[1] - g) < 12 && Math.abs(c[2] - b) < 12);
    }

    @Test
    public void gridShowsUserMasksThenShapesMirrored() throws Exception {
        open("heart2");
        // 17 is the one user mask plus 16 built-in shapes. Deleting the mask later leaves 16.
        assertEquals(17, list().getAdapter().getItemCount());
        assertEquals("heart2", title(0));
        assertEquals("None", title(1));
        assertEquals("Star", title(2));
        // The front shot (green left, yellow right) shows mirrored; the user mask keeps its left half.
        Bitmap user = cellImage(0);
        // x=10 holds the mirrored yellow half, which the opaque left half of the mask keeps. x=90
        // falls in the mask's clear half.
        assertColor(255, 255, 0, user.getPixel(10, 50));
        assertEquals(Color.TRANSPARENT, user.getPixel(90, 50));
        Bitmap none = cellImage(1);
        assertColor(255, 255, 0, none.getPixel(10, 50));
        assertColor(0, 192, 0, none.getPixel(90, 50));
        Bitmap star = cellImage(2);
        // The corner lies outside the star shape, so it stays clear.
        assertEquals(Color.TRANSPARENT, star.getPixel(2, 2));
    }

    // Taps a cell and waits for the filters that the merge opens.
    private Bitmap merge(int position) {
        cellImage(position);
        // The wait ends when the container switches to Fragment_filtros. Only then is the merged
        // Saltu_c.jpg read.
        cell(position).findViewById(R.id.image).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Fragment_filtros);
        return BitmapFactory.decodeFile(file("/.files", "Saltu_c.jpg").getPath());
    }

    @Test
    public void tapMergesTheMaskedPhotoAtItsPlace() throws Exception {
        open();
        Bitmap merged = merge(2);
        // Back photo 213x160 (red left, blue right), the 71px sun at its top left corner.
        assertEquals(213, merged.getWidth());
        assertEquals(160, merged.getHeight());
        assertColor(255, 0, 0, merged.getPixel(10, 10));
        assertColor(0, 0, 255, merged.getPixel(200, 10));
        assertColor(255, 255, 0, merged.getPixel(30, 35));
        assertColor(0, 192, 0, merged.getPixel(40, 35));
        // The shape's clear corner lets the red back photo show through.
        assertColor(255, 0, 0, merged.getPixel(1, 1));
        // A merge leaves exactly one file in the share folder.
        assertEquals(1, file("/.share", "").listFiles().length);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    private View filterCell(int position) {
        RecyclerView strip = activity.findViewById(R.id.list);
        // Scrolling makes the strip bind the holder. The wait covers the layout pass, after which
        // cell() would otherwise return null.
        strip.scrollToPosition(position);
        waitFor(() -> strip.findViewHolderForAdapterPosition(position) != null);
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    private Bitmap large() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    // Taps a filter, while the thumbnails still load, and waits for the large view.
    private Bitmap filter(int position) {
        filterCell(position).findViewById(R.id.image).performClick();
        // The progress view hides when filtering ends, so the large image is read only after that.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return large();
    }

    @Test
    public void filtersApplyAndKeepOneShareFile() throws Exception {
        open();
        merge(1);
        Bitmap gray = filter(1);
        assertColor(54, 54, 54, gray.getPixel(10, 10));
        File[] now = file("/.share", "").listFiles();
        // Filtering replaces the share file instead of adding a second one.
        assertEquals(1, now.length);
        assertColor(54, 54, 54, BitmapFactory.decodeFile(now[0].getPath()).getPixel(10, 10));
        // New cells for the end of the strip leave the filtered image.
        filterCell(14);
        assertColor(54, 54, 54, large().getPixel(10, 10));
        Bitmap red = filter(9);
        assertColor(80, 0, 175, red.getPixel(red.getWidth() - 5, 5));
        Bitmap blur = filter(6);
        int edge = blur.getPixel(blur.getWidth() / 2, blur.getHeight() - 5);
        // The bottom middle lies on the seam between the red and blue halves, so a blur mixes both
        // channels there.
        assertTrue(Color.red(edge) > 40 && Color.blue(edge) > 40);
        Bitmap none = filter(0);
        // Filter 0 brings back the unfiltered merge at full size, with the pasted shot intact.
        assertEquals(213, none.getWidth());
        assertColor(255, 0, 0, none.getPixel(10, 10));
        assertColor(255, 255, 0, none.getPixel(30, 35));
        assertEquals(1, file("/.share", "").listFiles().length);
        activity.onBackPressed();
        idle();
        // Back leaves the filters and returns to the shape grid.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Fragment_formas);
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastAsAsked() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000x3000 halves to 2000x1500 and then to 1000x750, which still meets the request, so
        // the result is 4. With a requested height of 751, 750 would fall short, so the result
        // stops at 2. An exact match gives 1.
        assertEquals(4, FormasAdapter.calculateInSampleSize(options, 1000, 750));
        assertEquals(2, FormasAdapter.calculateInSampleSize(options, 1000, 751));
        assertEquals(1, FormasAdapter.calculateInSampleSize(options, 4000, 3000));
    }

    @Test
    public void proFiltersAskAndSaveWritesThePhoto() throws Exception {
        open();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Save stays hidden until a filter has been applied.
        assertFalse(menu.findItem(R.id.save).isVisible());
        merge(1);
        filter(12);
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_pro_msj), shadowOf(pro).getMessage());
        // Declining the pro offer closes the dialog, and the test carries on with a free filter.
        pro.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        filter(1);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.save).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.save));
        // Only files named eight digits, an underscore and six digits count, so other files in the
        // folder are ignored.
        File[] saved = file("", "").listFiles((dir, name) -> name.matches("Saltu_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved photo is 1280x960, larger than the 213x160 merge shown earlier.
        assertEquals(1280, photo.getWidth());
        assertEquals(960, photo.getHeight());
        // The grayscale of the blue half.
        assertColor(18, 18, 18, photo.getPixel(1200, 900));
        // Saving finishes the activity.
        assertTrue(activity.isFinishing());
    }

    // A finger held on a cell, then lifted: asks whether to delete; yes or no as given.
    private void longPress(int position, int button) {
        View image = cell(position).findViewById(R.id.image);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding for one second on the looper outlasts the long-press timeout before the finger
        // lifts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // Only the question: no merge starts on release.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // The grid must still be showing, because release only asks the question.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Fragment_formas);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void longPressDeletesOnlyUserMasks() throws Exception {
        open("heart2");
        File mask = file("/.mask", "heart2.jpg");
        cellImage(0);
        // Answering no keeps the mask file.
        longPress(0, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mask.exists());
        longPress(1, DialogInterface.BUTTON_POSITIVE);
        // Built-in shapes are not deleted even when the answer is yes, so the count stays at 17.
        assertEquals(17, list().getAdapter().getItemCount());
        longPress(0, DialogInterface.BUTTON_POSITIVE);
        assertFalse(mask.exists());
        idle();
        // The count drops only after idle, once the grid has reloaded.
        assertEquals(16, list().getAdapter().getItemCount());
        assertEquals("None", title(0));
    }

    @Test
    public void gridReloadsOnADrawnMask() throws Exception {
        open();
        writeMask(file("/.mask", "corazon.jpg"));
        // Request code 1 with RESULT_OK makes the grid reread the mask folder, as if a drawing had
        // just been saved.
        activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .onActivityResult(1, Activity.RESULT_OK, null);
        idle();
        assertEquals(17, list().getAdapter().getItemCount());
        assertEquals("corazon", title(0));
    }
}
