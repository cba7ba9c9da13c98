/*
 * Runs a two-shot camera screen: one lens fills the screen, then a second photo is taken through a
 * small draggable square overlay. Both JPEGs go to a hidden subfolder under DCIM, or under the
 * cache directory when external storage is not mounted. Permissions lead to continueCamera, which
 * opens the camera and attaches the single CameraPreview. The capture button drives the picture
 * callback: the first shot shows a preview and chooseCamera moves the preview into the overlay on
 * the other lens. The second shot runs savePositions, stores the overlay's place in image
 * coordinates, and starts ProcessActivity. Flash and HDR choices persist in the "camera"
 * preferences.
 */
package com.caldatix.saltuapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Used as the folder name and as the prefix of both photo files, e.g.
     * <name>/.files/<name>_b.jpg. Several methods have a parameter with the same name that shadows
     * it.
     */
    public static String name = "Saltu";
    private static String TAG = "MainActivity";
    /**
     * One preview view, moved between the full-size container and the overlay rather than
     * recreated, except when continueCamera builds a new one.
     */
    private CameraPreview mPreview;
    /**
     * Set to null by releaseCamera, so it is null between onPause and the reopen in onResume or
     * chooseCamera.
     */
    private Camera mCamera;

    /**
     * cameraPreview is the full-screen container and cameraPreview2 the square overlay that the
     * user drags.
     */
    private LinearLayout cameraPreview;
    private FrameLayout cameraPreview2;
    private FrameLayout rootlayout;
    private ImageButton btn_hdr;
    private ImageButton btn_options;
    private ImageButton btn_switch;
    private ImageButton capture;
    private ImageButton btn_draw;
    private ImageButton image_gallery;
    /**
     * Cached camera parameters; null whenever the last addParamaters call threw.
     */
    private Camera.Parameters p;
    private ImageView imagepreview;
    /**
     * Display size in pixels, read once in onCreate and used to clamp the overlay and to map its
     * screen position onto the photo.
     */
    private int x, y;
    /**
     * imgw and imgh are the overlay side; poscuadro_w/h start as the bottom-right offsets and
     * savePositions overwrites them with the overlay's screen location.
     */
    private int poscuadro_w, poscuadro_h, imgw, imgh;

    /**
     * -1 means no lens of that facing; findCameraId fills them in, and when several lenses share a
     * facing the last index wins.
     */
    private int idcameraback, idcamerafront;
    /**
     * cameraFront is true while the preview sits in the overlay, so the next capture is the second
     * shot; it does not say which lens is open.
     */
    private boolean cameraFront, switchcamera;
    /**
     * Index of the lens currently open, compared against the two ids above to pick the next lens.
     */
    private int currentcameraid;
    /**
     * Whether the first (b) or second (f) shot was taken with the front-facing lens; both are
     * passed to ProcessActivity.
     */
    private boolean mirrorb, mirrorf;
    /**
     * choose is set after ProcessActivity starts so onResume swaps the preview back; checked
     * becomes true once the camera permission is held.
     */
    private boolean visibleActivity, choose, checked;

    /**
     * Handles both shots, telling them apart by cameraFront. The first is saved as _b.jpg and the
     * second as _f.jpg in the hidden subfolder.
     */
    private Camera.PictureCallback picture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            boolean cambiar = true;
            String archi = "/" + name + "_b.jpg";
            if (cameraFront) {
                archi = "/" + name + "_f.jpg";
            }
            // getOutputMediaFile also reassigns mediaStorageDir. It returns null only when the
            // folder cannot be created; the shot is then dropped and the same lens takes it again.
            File pictureFile = getOutputMediaFile(name + "/.files", archi, true);
            if (pictureFile == null) {
                mCamera.startPreview();
                capture.setEnabled(true);
                return;
            }
            // Writes the raw JPEG bytes unchanged, so a front-lens first shot is stored
            // unmirrored; only the on-screen preview below is flipped.
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();

                // Second shot. savePositions reads both path_b and path_f, so the first shot's
                // path must already be set.
                if (cameraFront) {
                    path_f = pictureFile.getPath();
                    savePositions();
                    // Called only to point mediaStorageDir at the parent folder (without /.files),
                    // creating it if needed; that folder becomes the path_dir extra.
                    getOutputMediaFile(name, name, false);
                    imagepreview.setVisibility(View.GONE);

                    if (currentcameraid == idcamerafront) {
                        mirrorf = true;
                    }
                    Intent i = new Intent(MainActivity.this, ProcessActivity.class);
                    i.putExtra("path_dir",mediaStorageDir.getPath());
                    i.putExtra("mirrorb", mirrorb);
                    i.putExtra("mirrorf", mirrorf);
                    startActivity(i);
                    // choose makes onResume call chooseCamera on return, and cambiar skips the
                    // immediate swap, since this activity is being left.
                    choose = true;
                    cambiar = false;

                } else {
                    // First shot. It is decoded only to show a preview; with the front lens the
                    // preview is flipped so it matches the mirrored live view.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (currentcameraid == idcamerafront) {
                        bitmap = getMirror(bitmap);
                        mirrorb = true;
                    }
                    path_b = pictureFile.getPath();
                    imagepreview.setVisibility(View.VISIBLE);
                    imagepreview.setImageBitmap(bitmap);
                    choose = false;
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "onPictureTaken:FileNotFoundException " + e.toString());
            } catch (IOException e) {
                Log.e(TAG, "onPictureTaken:IOException " + e.toString());
            }

            // After a first shot this swaps the preview into the overlay and opens the other lens,
            // which also re-enables the capture button.
            if (cambiar) {
                chooseCamera();
            }
        }
    };
    /**
     * Reassigned by every getOutputMediaFile call, so its value is whatever the most recent call
     * chose.
     */
    private File mediaStorageDir;
    private boolean hasFlash;
    /**
     * Both hold Camera.Parameters constant strings, restored from preferences in onCreate and
     * applied by addParamaters.
     */
    private String flashMode;
    private String hdrMode;
    /**
     * Gap between the finger and the overlay's margins at ACTION_DOWN, so while dragging the
     * square keeps the same point under the finger.
     */
    private int _xDelta;
    private int _yDelta;
    /**
     * path_b is the first shot's file and path_f the second's.
     */
    private String path_b, path_f;
    /**
     * Counter and timestamp for the press-back-twice-to-exit rule in onBackPressed.
     */
    private int contador;
    private long mili;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the screen awake and hides the status bar while the camera is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootlayout = (FrameLayout) findViewById(R.id.root);
        cameraPreview = (LinearLayout) findViewById(R.id.camera_preview);
        cameraPreview2 = (FrameLayout) findViewById(R.id.camera_preview2);

        capture = (ImageButton) findViewById(R.id.button_capture);
        btn_options = (ImageButton) findViewById(R.id.button_options);
        btn_draw = (ImageButton) findViewById(R.id.button_draw);
        btn_hdr = (ImageButton) findViewById(R.id.button_hdr);
        btn_switch = (ImageButton) findViewById(R.id.button_switch);
        image_gallery = (ImageButton) findViewById(R.id.image_gallery);
        imagepreview = (ImageView) findViewById(R.id.imagePreview);


        Display display = getWindowManager().getDefaultDisplay();
        x = display.getWidth();
        y = display.getHeight();
        int rot = display.getRotation();

        // The overlay is a square with one third of the display width in portrait, or one third of
        // the height in landscape; e.g. 1080x1920 portrait gives 360x360.
        ViewGroup.LayoutParams lp = cameraPreview2.getLayoutParams();
        if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) {
            lp.width = x / 3;
            lp.height = lp.width;
        } else {
            lp.height = y / 3;
            lp.width = lp.height;
        }
        cameraPreview2.setLayoutParams(lp);

        imgw = lp.width;
        imgh = lp.height;
        // Start as the offsets of the bottom-right position, e.g. 1080-360=720 and 1920-360=1560.
        poscuadro_w = x - imgw;
        poscuadro_h = y - imgh;


        idcameraback = -1;
        idcamerafront = -1;
        cameraFront = false;
        switchcamera = false;
        currentcameraid = 0;
        mirrorb = false;
        mirrorf = false;
        visibleActivity = true;
        choose = false;
        checked = false;
        _xDelta = 0;
        _yDelta = 0;
        mediaStorageDir = null;
        contador = 0;

        capture.setOnClickListener(this);
        btn_options.setOnClickListener(this);
        btn_draw.setOnClickListener(this);
        btn_hdr.setOnClickListener(this);
        btn_switch.setOnClickListener(this);
        image_gallery.setOnClickListener(this);

        // Restores each button's icon, tag and mode. The tags are strings "1", "2", "3" that
        // onClick parses to know the current state. The defaults are automatic flash and HDR
        // scene.
        SharedPreferences pref = getSharedPreferences("camera", Context.MODE_PRIVATE);
        int idTag = pref.getInt("idDrawable", R.drawable.ic_action_flash_automatic);
        flashMode = pref.getString("flashMode", Camera.Parameters.FLASH_MODE_AUTO);
        btn_options.setImageDrawable(ContextCompat.getDrawable(this, idTag));
        btn_options.setTag(pref.getString("tag", "1"));

        idTag = pref.getInt("idDrawablehdr", R.drawable.ic_hdr_on_white_24dp);
        hdrMode = pref.getString("hdrMode", Camera.Parameters.SCENE_MODE_HDR);
        btn_hdr.setImageDrawable(ContextCompat.getDrawable(this, idTag));
        btn_hdr.setTag(pref.getString("taghdr", "1"));

        // Runtime permissions exist from API 23. Below that they are granted at install, so the
        // camera opens straight away.
        if (Build.VERSION.SDK_INT > 22) {
            checkPermisions();
        } else {
            checked = true;
            continueCamera();
        }


        // Drags the overlay by rewriting its margins, then clamps it back onto the screen on
        // release. It returns true so MOVE and UP keep arriving.
        cameraPreview2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                int[] loc;
                FrameLayout.LayoutParams params;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        _xDelta = X - params.leftMargin;
                        _yDelta = Y - params.topMargin;


                        break;
                    // On release, loc is where the last MOVE left the view. If the square fits
                    // fully it stays under the finger; otherwise the edge cases below pin it to
                    // the edge or corner it crossed.
                    case MotionEvent.ACTION_UP:
                        boolean in1 = false;
                        boolean in2 = false;
                        boolean in3 = false;
                        loc = new int[2];
                        view.getLocationOnScreen(loc);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imgw, imgh,
                                ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
                        // E.g. x=1080 and imgw=360: the square fits horizontally when loc[0] is
                        // between 0 and 720.
                        if ((loc[0] >= 0 && (loc[0] + imgw) <= x) && (loc[1] >= 0 && (loc[1] + imgh) <= y)) {
                            layoutParams.leftMargin = X - _xDelta;
                            layoutParams.topMargin = Y - _yDelta;
                        } else {
                            // in1 covers crossing the left edge: the top-left corner, or left edge
                            // pinned with the finger's vertical position kept.
                            if (loc[0] < 0 && loc[1] < 0) {
                                layoutParams.leftMargin = 0;
                                layoutParams.topMargin = 0;
                                in1 = true;
                            } else if (loc[0] < 0 && loc[1] + imgh <= y) {
                                layoutParams.leftMargin = 0;
                                layoutParams.topMargin = Y - _yDelta;
                                in1 = true;
                            }

                            // in2 covers crossing the right edge (corner or edge) or only the top
                            // edge.
                            if (!in1) {
                                if (loc[0] + imgw > x && loc[1] < 0) {
                                    layoutParams.leftMargin = x - imgw;
                                    layoutParams.topMargin = 0;
                                    in2 = true;
                                } else if (loc[0] + imgw > x && loc[1] + imgh <= y) {
                                    layoutParams.leftMargin = x - imgw;
                                    layoutParams.topMargin = Y - _yDelta;
                                    in2 = true;
                                } else if (loc[1] < 0) {
                                    layoutParams.leftMargin = X - _xDelta;
                                    layoutParams.topMargin = 0;
                                    in2 = true;
                                }
                            }

                            // in3 covers the bottom-right corner or only the bottom edge. A square
                            // off both the left and the bottom lands here with a horizontal
                            // position that may be negative.
                            if (!in1 && !in2) {
                                if (loc[0] + imgw > x && loc[1] + imgh > y) {
                                    layoutParams.leftMargin = x - imgw;
                                    layoutParams.topMargin = y - imgh;
                                    in3 = true;
                                } else if (loc[1] + imgh > y) {
                                    layoutParams.leftMargin = X - _xDelta;
                                    layoutParams.topMargin = y - imgh;
                                    in3 = true;
                                }

                            }

                            // That left-and-bottom case is overridden to the bottom-left corner.
                            if (loc[0] < 0 && (loc[1] + imgh > y) && (!in1 && !in2) && in3) {
                                layoutParams.leftMargin = 0;
                                layoutParams.topMargin = y - imgh;
                            }


                            // No edge rule matched, so the square follows the finger.
                            if (!in1 && !in2 && !in3) {
                                layoutParams.leftMargin = X - _xDelta;
                                layoutParams.topMargin = Y - _yDelta;
                            }
                        }
                        view.setLayoutParams(layoutParams);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        loc = new int[2];
                        view.getLocationOnScreen(loc);
                        // New params are built each move, keeping the old gravity; margins follow
                        // the finger without clamping.
                        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(imgw, imgh,
                                ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);

                        layoutParams2.leftMargin = X - _xDelta;
                        layoutParams2.topMargin = Y - _yDelta;
                        view.setLayoutParams(layoutParams2);
                        break;
                }

                rootlayout.invalidate();
                return true;
            }
        });

    }

    public void checkPermisions() {
        // Camera is asked first with request code 1. After it is granted,
        // onRequestPermissionsResult calls back here, reaching the else branch that opens the
        // camera and then asks for storage with code 2.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        } else {
            continueCamera();
            checked = true;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Empty results, as when the dialog is cancelled, count as a refusal and close the
                // activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checked = true;
                    checkPermisions();
                } else {
                    Toast.makeText(this, getString(R.string.permision_camera), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            case 2: {
                // Refusing storage only shows a message; the camera keeps running.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permision_sd), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    public void continueCamera() {
        // Opens the default camera, which may be null. addParamaters then fails and leaves p null,
        // and the startPreview below throws, finishing the activity with a message.
        mCamera = getCameraInstance();
        hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        addParamaters("activity 1");
        // Must run before the front-lens check at the end, since ids start at -1.
        findCameraId();
        if (!hasFlash) {
            btn_options.setVisibility(View.GONE);
        }
        mPreview = new CameraPreview(this, mCamera);
        cameraPreview.addView(mPreview);

        // Flash is set only when the device has a flash, and the scene mode in its own try. This
        // lets an unsupported HDR mode fail alone. If p is null the full setup is tried once more.
        if (p != null) {
            if (hasFlash) {
                p.setFlashMode(flashMode);
            }
            try {
                p.setSceneMode(hdrMode);
            } catch (Exception e) {
                Log.e(TAG, "No soporta HDR");
            }
            mCamera.setParameters(p);
        } else {
            addParamaters("activity 2");
        }


        try {
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "activity 3: " + e.toString());
            Toast.makeText(this, getString(R.string.error_ini), Toast.LENGTH_LONG).show();
            finish();
        }

        SharedPreferences pref = getSharedPreferences("camera", Context.MODE_PRIVATE);
        // With no front lens the user is told once per launch, until they press OK in the dialog.
        if (idcamerafront < 0) {
            boolean show = pref.getBoolean("showdialogcamerafront", true);
            if (show) {
                showDialogCameraFront();
            }
        }
    }

    /**
     * Rereads the parameters, then sets continuous focus when supported plus the stored flash and
     * scene modes, and restarts the preview. Any exception, such as an unsupported mode or no open
     * camera, leaves p null. The argument only labels the log line.
     */
    public void addParamaters(String name) {
        try {
            p = mCamera.getParameters();
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            p.setFlashMode(flashMode);
            p.setSceneMode(hdrMode);
            mCamera.setParameters(p);
            mCamera.startPreview();
        } catch (Exception e) {
            p = null;
            Log.e(TAG, name + ": " + e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_options:
                // Flash can be changed only with flash hardware while the back lens is open. The
                // tag cycles 1 auto, 2 on, 3 off, then back to 1.
                if (hasFlash && currentcameraid == idcameraback) {
                    String strtag = (String) btn_options.getTag();
                    int tag = Integer.parseInt(strtag);
                    int idDrawable = R.drawable.ic_action_flash_automatic;

                    String strtag2 = (String) btn_hdr.getTag();
                    int idDrawable2 = Integer.parseInt(strtag2) == 1 ? R.drawable.ic_hdr_on_white_24dp
                            : R.drawable.ic_hdr_off_white_24dp;

                    // Any unrecognised tag falls back to automatic flash with the automatic icon.
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;

                    switch (tag) {
                        case 1://auto
                            idDrawable = R.drawable.ic_action_flash_on;
                            strtag = "2";
                            flashMode = Camera.Parameters.FLASH_MODE_ON;
                            break;
                        case 2://on
                            // Turning flash off also forces HDR off, updating its button and tag
                            // here. The HDR values saved below come from this case or from the
                            // button's current tag.
                            idDrawable = R.drawable.ic_action_flash_off;
                            strtag = "3";
                            flashMode = Camera.Parameters.FLASH_MODE_OFF;

                            //Desactivar el HDR ya que el flash sera siempre off;
                            idDrawable2 = R.drawable.ic_hdr_off_white_24dp;
                            strtag2 = "2";
                            hdrMode = Camera.Parameters.SCENE_MODE_AUTO;
                            btn_hdr.setImageDrawable(ContextCompat.getDrawable(this, idDrawable2));
                            btn_hdr.setTag(strtag2);
                            break;
                        case 3://off
                            idDrawable = R.drawable.ic_action_flash_automatic;
                            strtag = "1";
                            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                            break;
                    }

                    btn_options.setImageDrawable(ContextCompat.getDrawable(this, idDrawable));
                    btn_options.setTag(strtag);

                    // Both flash and HDR state are saved so onCreate can restore them, then the
                    // camera parameters are applied again.
                    try {
                        SharedPreferences pref = getSharedPreferences("camera", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putInt("idDrawable", idDrawable);
                        edit.putString("flashMode", flashMode);
                        edit.putString("tag", strtag);
                        edit.putInt("idDrawablehdr", idDrawable2);
                        edit.putString("hdrMode", hdrMode);
                        edit.putString("taghdr", strtag2);
                        edit.apply();
                        addParamaters("Menu Option FLASH");
                    } catch (Exception e) {
                        Log.e(TAG, "click option flash: " + e.toString());
                    }
                }

                break;
            case R.id.button_hdr:
                String strtag = (String) btn_hdr.getTag();
                int tag = Integer.parseInt(strtag);
                int idDrawable = R.drawable.ic_hdr_on_white_24dp;


                hdrMode = Camera.Parameters.SCENE_MODE_AUTO;

                // HDR changes only when the flash is not off. If p is null the parameters are
                // reloaded and off stays true, so this click changes nothing.
                boolean off = true;
                if (p != null) {
                    off = (p.getFlashMode()).equals(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    addParamaters("Option HDR");
                }

                // Tag 1 (HDR on) goes to off with the automatic scene. Tag 2 goes to HDR on, and
                // only while the flash is not off.
                switch (tag) {
                    case 1://Off
                        idDrawable = R.drawable.ic_hdr_off_white_24dp;
                        strtag = "2";
                        hdrMode = Camera.Parameters.SCENE_MODE_AUTO;
                        break;
                    case 2://On
                        if (!off) {
                            idDrawable = R.drawable.ic_hdr_on_white_24dp;
                            strtag = "1";
                            hdrMode = Camera.Parameters.SCENE_MODE_HDR;
                        }
                        break;
                }
                if (!off) {
                    btn_hdr.setImageDrawable(ContextCompat.getDrawable(this, idDrawable));
                    btn_hdr.setTag(strtag);

                    try {
                        SharedPreferences pref = getSharedPreferences("camera", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putInt("idDrawablehdr", idDrawable);
                        edit.putString("hdrMode", hdrMode);
                        edit.putString("taghdr", strtag);
                        edit.apply();
                        addParamaters("Menu Option HDR");
                    } catch (Exception e) {
                        Log.e(TAG, "click option hdr: " + e.toString());
                    }
                }
                break;

            case R.id.button_draw:
                showDialogPro();
                break;
            case R.id.button_switch:
                // Capture is disabled while the lens is swapped. It goes to the front lens when
                // the back one is open and a front exists, and to the back lens otherwise.
                capture.setEnabled(false);
                releaseCamera();
                if (currentcameraid == idcameraback && idcamerafront >= 0) {
                    mCamera = Camera.open(idcamerafront);
                    currentcameraid = idcamerafront;
                } else {
                    mCamera = Camera.open(idcameraback);
                    currentcameraid = idcameraback;
                }
                mPreview.refreshCamera(mCamera);
                capture.setEnabled(true);
                break;
            case R.id.button_capture:
                // Disabled until the callback path re-enables it: through chooseCamera, through
                // the failure branch, or on return from ProcessActivity.
                capture.setEnabled(false);
                mCamera.takePicture(null, null, picture);

                break;
            case R.id.image_gallery:
                Log.e(TAG, "ENTRO 0");
                openLastFile();
                break;
        }
    }

    public static Bitmap getMirror(Bitmap bitmap) {
        // A matrix that scales x by -1 flips the image horizontally; createBitmap shifts the
        // result back so it keeps the source width and height.
        final float[] mirrorY = {
                -1, 0, 0,
                0, 1, 0,
                0, 0, 1};
        Matrix matrixMirror = new Matrix();
        matrixMirror.setValues(mirrorY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrixMirror, true);
    }


    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Without an id this opens the first back-facing camera, and returns null when the
            // device has none.
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            Log.e(TAG, "getCameraInstance: " + e.toString());
        }
        return c; // returns null if camera is unavailable
    }


    public void showDialogCameraFront() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.dialog_tit));
        dialog.setMessage(getString(R.string.dialog_camerafornt_msj));
        dialog.setPositiveButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK stores the flag. Closing the dialog any other way shows it again on the
                // next continueCamera.
                SharedPreferences pref = getSharedPreferences("camera", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("showdialogcamerafront", false);
                edit.apply();

            }
        });

        dialog.create().show();
    }


    public void showDialogPro() {
        showDialogPro(this);
    }

    // Shared with ProcessActivity, whose shapes and filters ask the same.
    public static void showDialogPro(final Activity activity) {
        // The positive button opens the store page with ACTION_VIEW, and the negative one just
        // closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(activity.getString(R.string.dialog_pro_tit));
        dialog.setMessage(activity.getString(R.string.dialog_pro_msj));
        dialog.setPositiveButton(activity.getString(R.string.dialog_pro_si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.caldatix.saltuapppro"));
                activity.startActivity(intent);
            }
        });
        dialog.setNegativeButton(activity.getString(R.string.dialog_pro_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog.create().show();
    }

    private void findCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        // Each lens index is checked. A back lens also becomes the current one, and a lens facing
        // neither way hides the switch button.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                idcamerafront = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                idcameraback = i;
                currentcameraid = i;
            } else {
                btn_switch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes when the device reports no camera feature.
        if (!hasCamera()) {
            Toast toast = Toast.makeText(MainActivity.this, getString(R.string.txt_nocamera), Toast.LENGTH_LONG);
            toast.show();
            finish();
        }

        // onPause released the camera, so it is reopened here, but only once the camera permission
        // is known to be held.
        if (mCamera == null && checked) {
            mCamera = Camera.open();
            mPreview.refreshCamera(mCamera);
        }

        // Set after the second shot, so the preview returns from the overlay to the full-size
        // container.
        if (choose) {
            chooseCamera();
        }

        // Prepares for a fresh pair: the back lens is marked current, mirror flags are cleared and
        // the parameters are reapplied.
        currentcameraid = idcameraback;
        mirrorb = false;
        mirrorf = false;
        addParamaters("On Resume");
    }

    /**
     * Releases the lens, then swaps the preview between containers. Typical pair: back lens open,
     * first shot, the front exists, so the overlay opens the front lens. After the second shot the
     * current lens is the front, so the full view reopens the back lens.
     */
    public void chooseCamera() {

        releaseCamera();
        if (cameraFront) {


            // Return to full view. The front lens is used only if the back lens was open and a
            // front exists; nothing opens when there is no back lens.
            if (idcameraback >= 0) {
                int id = idcameraback;
                if (currentcameraid == idcameraback && idcamerafront >= 0) {
                    id = idcamerafront;
                }
                openCameraBack(true, id);
            }

        } else {
            // Into the overlay with the other lens; with no front lens the back lens is used
            // again.
            if (idcamerafront >= 0) {
                int id = idcameraback;
                if (currentcameraid == idcamerafront) {
                    id = idcameraback;
                } else {
                    id = idcamerafront;
                }
                openCameraBack(false, id);

            } else {
                openCameraBack(false, idcameraback);
            }

        }

        capture.setEnabled(true);
    }

    /**
     * val true puts the preview in the full-size container and clears cameraFront; false puts it
     * in the overlay and sets cameraFront. The other container is emptied first, because a view
     * can have only one parent.
     */
    public void openCameraBack(boolean val, int idcamera) {
        if (val) {
            cameraFront = false;
            cameraPreview2.removeAllViews();
            cameraPreview.addView(mPreview);

        } else {
            cameraFront = true;
            cameraPreview.removeAllViews();
            cameraPreview2.addView(mPreview);
        }
        mCamera = Camera.open(idcamera);
        mPreview.refreshCamera(mCamera);
        currentcameraid = idcamera;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera for other apps; onResume and chooseCamera open it again.
        releaseCamera();              // release the camera immediately on pause event
        visibleActivity = false;
    }

    private boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Picks DCIM/dir when external storage is mounted, or cache/dir otherwise, and creates the
     * folder. It returns null only if that fails. A name starting with "/" still resolves inside
     * the folder.
     */
    public File getOutputMediaFile(String dir, String name, boolean media) {
        if (isExternalStorageWritable()) {
            // Get the DCIM directory of the public storage.
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), dir);
        } else {
            //save in private file the image
            mediaStorageDir = new File(getCacheDir(), dir);
        }
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        if (media) {
            if (mediaStorageDir.exists()) {
                File f = new File(mediaStorageDir.getPath(), ".nomedia");
            }
        }
        return new File(mediaStorageDir.getPath(), name);

    }

    /**
     * Nulling the field after release lets other methods test whether a camera is open.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    private Bitmap getImagesFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decodes a subsampled copy, a fraction of the size on each side, to keep the two bitmaps
        // small in memory.
        options.inSampleSize = 6;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Works out where the overlay square sits on the first photo. It also rewrites the second
     * photo as that square and stores sizes and position in the "camera" preferences.
     */
    public void savePositions() {
        Bitmap firstImage = getImagesFromFile(path_b);
        Bitmap secondImage = getImagesFromFile(path_f);

        // When only the first shot came from the front lens, the two bitmaps swap dimensions, each
        // scaled to the other's size.
        if (mirrorb && !mirrorf) {

            int auxw = firstImage.getWidth();
            int auxh = firstImage.getHeight();
            firstImage = Bitmap.createScaledBitmap(firstImage, secondImage.getWidth(),
                    secondImage.getHeight(), true);

            secondImage = Bitmap.createScaledBitmap(secondImage, auxw,
                    auxh, true);

        }

        int wid1 = firstImage.getWidth();
        int hi1 = firstImage.getHeight();

        int wid2 = secondImage.getWidth();

        // The square side is one third of the wider image's width, e.g. widths 1000 and 800 give
        // 333.
        int w = wid1 / 3;
        if (wid1 < wid2) {
            w = wid2 / 3;
        }

        secondImage = Bitmap.createScaledBitmap(secondImage, w, w, true);

        // Overwrites the second shot's file with the square version, written as PNG data under its
        // .jpg name.
        File pictureFile = getOutputMediaFile(name + "/.files", "/" + name + "_f.jpg", true);

        try {
            FileOutputStream fOut = new FileOutputStream(pictureFile.getPath());

            secondImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        wid2 = secondImage.getWidth();
        int hei2 = secondImage.getHeight();

        // The overlay's screen position is scaled to image pixels, e.g. loc[0]=540, x=1080,
        // wid1=1000 gives posx=500.
        int[] loc = new int[2];
        cameraPreview2.getLocationOnScreen(loc);
        poscuadro_w = loc[0];
        poscuadro_h = loc[1];

        int posx = (poscuadro_w * wid1) / x;
        int posy = (poscuadro_h * hi1) / y;


        //En caso de que salga de los limites

        int posx2 = posx + wid2;
        int posy2 = posy + hei2;

        // The position is shifted back so the square ends inside the image, e.g. posx=800 and side
        // 333 end at 1133, so posx becomes 667.
        if (posx2 > wid1) {
            posx = posx - (posx2 - wid1);
        }

        if (posy2 > hi1) {
            posy = posy - (posy2 - hi1);
        }

        SharedPreferences pref = getSharedPreferences("camera", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("b_w", wid1);
        edit.putInt("b_h", hi1);
        edit.putInt("pos_x", posx);
        edit.putInt("pos_y", posy);
        edit.putInt("f_w", wid2);
        edit.putInt("f_h", hei2);
        edit.apply();
    }

    /**
     * Scales so the longer side equals maxSize, keeping the ratio. E.g. 4000x3000 with 1000 gives
     * 1000x750; a square image takes the else branch and becomes maxSize on both sides.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }

        return Bitmap.createScaledBitmap(image, width, height, true);
    }


    /**
     * Looks in the top folder that ProcessActivity receives, not the hidden .files subfolder.
     * listFiles returns null when the folder is missing or unreadable, and both that and an empty
     * list show the no-media message.
     */
    public void openLastFile() {
        choose = false;
        File folder;
        if (isExternalStorageWritable()) {
            folder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), name);
        } else {
            folder = new File(getCacheDir(), name);
        }


        File[] allFiles = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg");
            }
        });
        if (allFiles != null) {
            Log.e(TAG, "ENTRO 1");
            if (allFiles.length > 0) {
                Log.e(TAG, "ENTRO 2");
                // Listing order is the file system's: by name, the last is the newest.
                Arrays.sort(allFiles);
                File lastFile = allFiles[allFiles.length - 1];
                // Constructing it starts the scan and later opens the viewer.
                new SingleMediaScanner(this, lastFile);
            } else {
                Snackbar.make(cameraPreview, getString(R.string.nomedia), Snackbar.LENGTH_SHORT).show();
            }

        } else {
            Snackbar.make(cameraPreview, getString(R.string.nomedia), Snackbar.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {
        // A press within 10 s of the previous warning exits. Otherwise it warns, drops any
        // half-taken pair and restarts the camera in the full-size container. E.g. presses at 0
        // and 4000 ms exit, but 0 and 12000 ms warn again.
        long ini = System.currentTimeMillis();
        if (contador > 0 && (ini - mili) < 10000) {
            super.onBackPressed();
            contador = 0;
        } else {
            mili = ini;
            Snackbar.make(cameraPreview, getString(R.string.main_adv_salir), Snackbar.LENGTH_LONG).show();
            contador++;
            cameraFront = false;
            switchcamera = false;
            currentcameraid = idcameraback;
            mirrorb = false;
            mirrorf = false;
            visibleActivity = true;
            choose = false;
            imagepreview.setVisibility(View.GONE);
            cameraPreview.removeAllViews();
            cameraPreview2.removeAllViews();
            // continueCamera builds and attaches a new CameraPreview, so both containers are
            // emptied first.
            releaseCamera();
            continueCamera();
        }

    }

    /**
     * Connecting is asynchronous. Once connected the file is scanned, with its MIME type left to
     * be inferred from the extension. The content Uri from the scan is opened in a viewer, then
     * the connection is closed.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        public void onScanCompleted(String path, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
            mMs.disconnect();
        }

    }


    /**
     * Posts a fixed JSON object with three string fields and collects each step and the response
     * body into log. It always returns true, and afterwards log is shown as a toast.
     */
    class sendtest extends AsyncTask<String, Void, Boolean> {
        private String log = "";

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                Log.e(TAG, "INI");
                log += "URL\n";
                URL url = new URL("http://www.app-server.example/acra.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                log += "OPEN\n";
                /* milliseconds */
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                log += "Connect\n";
                Log.e(TAG, "CONNECT");
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("ID", "25");
                jsonParam.put("description", "Real");
                jsonParam.put("enable", "true");

                DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                printout.writeBytes(jsonParam.toString());
                printout.flush();
                printout.close();

                log += "SEND\n";
                Log.e(TAG, "CLOSE");
                // The response is read line by line; a failure here is logged separately from a
                // failure to open or send.
                InputStream is = new BufferedInputStream(conn.getInputStream());
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    log += sb.toString();
                    Log.e(TAG, "RES: " + log);

                } catch (Exception e3) {
                    log += "Exception: leyendo\n" + e3.toString();
                    Log.e(TAG, log);
                }
            } catch (Exception e) {
                log += "Exception: OPEN\n" + e.toString();

                Log.e(TAG, log);
            }
            return true;
        }

        protected void onPostExecute(Boolean feed) {
            Toast.makeText(MainActivity.this, log, Toast.LENGTH_LONG).show();
        }
    }

}
