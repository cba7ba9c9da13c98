/*
 * Exercises DrawMask's drawing screen: strokes on its CanvasView, undo, redo and clear through its
 * buttons, saving the drawing as a named mask, and the question asked on back. Pixels are read
 * from CanvasView.getBitmap or from the saved file, and dialogs are answered by pressing their
 * buttons.
 */
package com.caldatix.saltuapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.graphics.CanvasView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.caldatix.saltuapp.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawMaskTest {
    private DrawMask activity;
    private CanvasView canvas;

    @Before
    public void start() {
        // Each test gets a fresh activity, with the canvas taken from its layout.
        activity = Robolectric.buildActivity(DrawMask.class).setup().get();
        canvas = activity.findViewById(R.id.canvas);
    }

    private void stroke(int y) {
        // Draws a horizontal line from x 50 to 150 at height y; the up event adds a last segment
        // that ends at the same point.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, y, 0));
    }

    private static boolean drawn(Bitmap bitmap, int y) {
        // x 100 lies midway along every stroke, so an opaque black pixel there means the stroke at
        // y is drawn.
        return bitmap.getPixel(100, y) == Color.BLACK;
    }

    private static AlertDialog dialog() {
        // Returns the latest dialog, cast to the support AlertDialog the screen uses.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches depth first and returns the first EditText in the tree, or null when there is
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void strokesUndoRedoClear() {
        // Two strokes, at 50 and 150, with nothing drawn at 100 between them.
        stroke(50);
        stroke(150);
        Bitmap bitmap = canvas.getBitmap();
        assertTrue(drawn(bitmap, 50) && drawn(bitmap, 150));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, 100));
        click(activity, R.id.undo);
        bitmap = canvas.getBitmap();
        assertTrue(drawn(bitmap, 50) && !drawn(bitmap, 150));
        // With one stroke shown, the first of these undos leaves none and the second finds nothing
        // to take. The redo then brings back just the stroke at 50.
        click(activity, R.id.undo);
        click(activity, R.id.undo);
        click(activity, R.id.redo);
        bitmap = canvas.getBitmap();
        assertTrue(drawn(bitmap, 50) && !drawn(bitmap, 150));
        // A new stroke drops the undone one: nothing left to redo.
        stroke(250);
        click(activity, R.id.redo);
        bitmap = canvas.getBitmap();
        assertTrue(drawn(bitmap, 250) && !drawn(bitmap, 150));
        // Clear empties both lists, so the redo after it has nothing to bring back and the bitmap
        // stays empty.
        click(activity, R.id.clear);
        click(activity, R.id.redo);
        bitmap = canvas.getBitmap();
        assertFalse(drawn(bitmap, 50) || drawn(bitmap, 250));
    }

    @Test
    public void saveWritesTheNamedMask() {
        stroke(50);
        // The save item is chosen by calling the handler directly with a RoboMenuItem that carries
        // its id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        input(dialog().getWindow().getDecorView()).setText("corazon");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The mask lands in the hidden mask folder under the typed name. The decoded file keeps
        // the black stroke and the transparent background.
        File mask = activity.getOutputMediaFile("Saltu/.mask", "corazon.jpg", true);
        Bitmap bitmap = BitmapFactory.decodeFile(mask.getPath());
        assertTrue(drawn(bitmap, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, 100));
        // Saving closes the screen and returns RESULT_OK to the caller.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backAsksToKeepTheDrawing() {
        stroke(50);
        // Back with an unsaved stroke asks whether to keep it; answering yes leads to the naming
        // dialog and leaves the screen open.
        activity.onBackPressed();
        assertTrue(shows(dialog().getWindow().getDecorView(), activity.getString(R.string.dialog_save_msj)));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(input(dialog().getWindow().getDecorView()));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Answering no to the same question closes the screen without saving.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
