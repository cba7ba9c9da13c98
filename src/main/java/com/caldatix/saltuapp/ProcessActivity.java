/*
 * Runs the step after both shots are taken. On a fresh start it rewrites each stored shot that the
 * launching intent flags, mirroring it, and then puts the shapes grid in the container. Fragments
 * call back into it for the output folder, the progress view, the pro dialog, the target size and
 * the filters' image view, and showItemMenu(true) reveals the save item. Save scales the shown
 * bitmap to the size set through setWidthandHeight, writes it as a timestamped JPEG in the
 * path_dir folder and finishes.
 */
package com.caldatix.saltuapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Second screen: the grid of shapes (Fragment_formas) that merges the two shots, then the filters
 * (Fragment_filtros), whose image the save item stores in the top folder.
 */
public class ProcessActivity extends AppCompatActivity implements Fragment_filtros.OnChangeImageView {
    private static String TAG = "ProcessActivity";
    private String pathDir;
    private View progress;
    private ImageView imageView;
    private FiltrosAdapter filtrosAdapter;
    private int width, height;
    private boolean showSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);
        progress = findViewById(R.id.progress);
        Intent intent = getIntent();
        pathDir = intent.getStringExtra("path_dir");
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment it already holds, so running this again would add a second grid and mirror the
        // files back again.
        if (savedInstanceState == null) {
            // A front-lens shot was shown mirrored but stored as taken: mirrored here, once.
            if (intent.getBooleanExtra("mirrorb", false)) {
                mirrorFile(MainActivity.name + "_b.jpg");
            }
            if (intent.getBooleanExtra("mirrorf", false)) {
                mirrorFile(MainActivity.name + "_f.jpg");
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new Fragment_formas()).commit();
        }
    }

    /**
     * Reads the shot from the hidden files folder, mirrors it through MainActivity.getMirror and
     * writes the result over the same file, so every later reader of this name gets the mirrored
     * pixels.
     */
    private void mirrorFile(String name) {
        File file = getOutputMediaFile(MainActivity.name + "/.files", name, true);
        Bitmap bitmap = MainActivity.getMirror(BitmapFactory.decodeFile(file.getPath()));
        saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
    }

    /**
     * A failed write is only logged and the caller carries on; for example, the save item still
     * finishes the activity.
     */
    private void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(format, 100, fOut);
            fOut.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public String getPathDir() {
        return pathDir;
    }

    // The same rule as MainActivity's: under DCIM with external storage mounted, else the cache.
    public File getOutputMediaFile(String dir, String name, boolean media) {
        File mediaStorageDir = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : getCacheDir(), dir);
        // Returns null when the folder neither exists nor can be made; otherwise the result is
        // only a path, and no file is created at it.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }
        return new File(mediaStorageDir.getPath(), name);
    }

    public void showProgress(int visibility) {
        progress.setVisibility(visibility);
    }

    public void showDialogPro() {
        MainActivity.showDialogPro(this);
    }

    // Back from the filters returns to the grid.
    public void switchContent(Fragment fragment) {
        // Using replace with addToBackStack(null) lets a back press pop this transaction and bring
        // the previous fragment back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * This is the size the save item scales to. Both values stay zero until this is called, so it
     * must run before the save item is used.
     */
    public void setWidthandHeight(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setImageView(ImageView image) {
        imageView = image;
    }

    @Override
    public void setAdapter(FiltrosAdapter filtrosadapter) {
        filtrosAdapter = filtrosadapter;
    }

    /**
     * invalidateOptionsMenu makes the menu be built again, and onCreateOptionsMenu reads showSave
     * to show or hide the save item.
     */
    public void showItemMenu(boolean show) {
        showSave = show;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.process, menu);
        menu.findItem(R.id.save).setVisible(showSave);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.save) {
            return super.onOptionsItemSelected(item);
        }
        // The image shown, at the background photo's size, where the gallery button finds it.
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        // The pattern runs from year down to second, so the names sort by time as text. Two saves
        // in the same second get the same name, and the later one replaces the earlier.
        String d = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File file = new File(pathDir, MainActivity.name + "_" + d + ".jpg");
        saveBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), file, Bitmap.CompressFormat.JPEG);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The super call pops the filters back to the grid, or finishes when the stack is empty;
        // either way the save item is hidden again.
        super.onBackPressed();
        showItemMenu(false);
    }
}
