/*
 * Lets the user draw a black mask over a transparent canvas, with undo, redo and clear buttons,
 * and save it under a name they type. Saving starts from the toolbar menu or from the prompt shown
 * on leaving: a name dialog leads to saveMask, which writes the canvas bitmap into a ".mask"
 * folder and then calls onBackPressed again. Leaving is gated on the canvas's save flag. Until it
 * is set, back and the home arrow only open the keep-or-discard prompt. Once it is set, the
 * activity finishes with RESULT_OK.
 */
package com.caldatix.saltuapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.graphics.CanvasView;

import java.io.File;
import java.io.FileOutputStream;

public class DrawMask extends AppCompatActivity
        implements View.OnClickListener {
    private static String TAG = "DrawMask";
    /**
     * Holds the drawing and the save flag that decides whether back finishes the activity or asks
     * first.
     */
    private CanvasView customCanvas;
    private boolean save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_mask);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        save = false;

        Button btn_undo = (Button) findViewById(R.id.undo);
        Button btn_redo = (Button) findViewById(R.id.redo);
        Button btn_clear = (Button) findViewById(R.id.clear);

        btn_undo.setOnClickListener(this);
        btn_redo.setOnClickListener(this);
        btn_clear.setOnClickListener(this);

        customCanvas = (CanvasView) findViewById(R.id.canvas);
        // A transparent base leaves only the strokes opaque in the saved bitmap; each stroke is
        // black and 50 pixels wide.
        customCanvas.setBaseColor(Color.TRANSPARENT);
        customCanvas.setPaintStrokeWidth(50F);
        customCanvas.setPaintStrokeColor(Color.BLACK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.draw, menu);
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Save opens the naming dialog, and home is routed through onBackPressed so the
        // unsaved-mask prompt also guards the toolbar arrow; any other item goes to the
        // superclass.
        switch(item.getItemId()) {
            case R.id.save:
                saveCanvas();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    // Borrado del canvas
    public void clearCanvas() {
        customCanvas.clear();
    }

    // Guardar la mascara
    public void saveCanvas(){
        // The dialog has only an OK button, so dismissing it writes nothing and leaves the save
        // flag unset. The text is used as typed, so an empty entry produces a file named ".jpg".
        AlertDialog.Builder editalert = new AlertDialog.Builder(this);
        editalert.setTitle(getString(R.string.dialog_draw_tit));

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        editalert.setView(input);

        editalert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is read when OK is pressed, not when the dialog is built.
                        String name = input.getText().toString();
                        saveMask(name);
                    }
                });
        editalert.show();
    }

    public void saveMask(String name) {
        try {
            // The file goes into the folder <MainActivity.name>/.mask under DCIM, or under the app
            // cache when external storage is not mounted. For example, the name "a" gives
            // .../.mask/a.jpg.
            File file = getOutputMediaFile(MainActivity.name + "/.mask", name + ".jpg", true);
            Bitmap bitmap = customCanvas.getBitmap();
            FileOutputStream ostream = new FileOutputStream(file);
            // The bitmap is encoded as PNG, which is lossless, so Android ignores the quality
            // argument of 50.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, ostream);
            ostream.flush();
            ostream.close();
            // The flag is set before onBackPressed so that this call finishes the activity instead
            // of prompting again.
            customCanvas.setSave(true);
            onBackPressed();
        } catch (Exception e) {
            // Any failure lands here, including a null file from getOutputMediaFile, which makes
            // the stream constructor throw. The activity then stays open with the flag unchanged.
            Log.e(TAG, e.toString());
        }
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means the storage is mounted with read and write access; other states fall
        // back to the cache directory.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public File getOutputMediaFile(String dir, String name, boolean media) {
        File mediaStorageDir = null;
        if (isExternalStorageWritable()) {
            mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment
                            .DIRECTORY_DCIM), dir);
        } else {
            mediaStorageDir = new File(getCacheDir(), dir);

        }

        if (!mediaStorageDir.exists()) {
            // mkdirs also creates missing parent folders; if creation fails, the caller receives
            // null.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        if (media) {
            if (mediaStorageDir.exists()) {
                File nomedia = new File(mediaStorageDir.getPath(), ".nomedia");
            }
        }

        // Only the path is built here; the file itself is created later by the FileOutputStream in
        // saveMask.
        File mediaFile = new File(mediaStorageDir.getPath(), name);
        return mediaFile;
    }

    // Al retroceder se pregunta si se conserva la mascara
    @Override
    public void onBackPressed()
    {
        // The activity finishes only after a save or an explicit discard, and in both cases the
        // result is RESULT_OK.
        if(customCanvas.getSave()) {
            setResult(RESULT_OK, new Intent());
            super.onBackPressed();
        }
        else
            showDialogSave();
    }

    public void showDialogSave(){
        AlertDialog.Builder alert= new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.dialog_save_tit));
        alert.setMessage(getString(R.string.dialog_save_msj));

        // Yes reopens the naming dialog; the actual exit happens later, from saveMask.
        alert.setPositiveButton(getString(R.string.dialog_save_si),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveCanvas();
                    }
                });
        // No marks the canvas as saved without writing anything, so the next onBackPressed
        // finishes the activity.
        alert.setNegativeButton(getString(R.string.dialog_save_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        customCanvas.setSave(true);
                        onBackPressed();
                    }
                });
        alert.show();
    }

    @Override
    public void onClick(View view) {
        // All three buttons share this listener and are told apart by view id; undo and redo act
        // on the canvas's own stroke history.
        switch (view.getId()) {
            case R.id.undo:
                customCanvas.undo();
                break;
            case R.id.redo:
                customCanvas.redo();
                break;
            case R.id.clear:
                clearCanvas();
                break;
            default:
                break;
        }
    }

}
