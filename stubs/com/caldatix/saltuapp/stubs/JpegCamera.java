package com.caldatix.saltuapp.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the camera device (a Robolectric shadow): Robolectric's own camera hands
 * takePicture an empty array, this one the bytes of a JPEG file, one per lens, picked by the
 * settings saltu.camera.back and saltu.camera.front (by default the sample photos beside it).
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    // The device the app runs on: cameras 0 (back) and 1 (front), the camera features and flash.
    public static void install(Context context, boolean front, boolean flash) {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        if (front) {
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getLastOpenedCameraId(), info);
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        String path = front ? System.getProperty("saltu.camera.front", "stubs/camera_front.jpg")
                : System.getProperty("saltu.camera.back", "stubs/camera_back.jpg");
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new RuntimeException("camera stand-in: " + e, e);
        }
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(data, camera);
        }
    }
}
