package com.caldatix.saltuapp.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the camera device (a Robolectric shadow): Robolectric's own camera hands
 * takePicture an empty array, this one the bytes of a JPEG file, one per lens, picked by the
 * settings saltu.camera.back and saltu.camera.front (by default the sample photos beside it).
 * Like a device, it opens a camera only once until it is released, and refuses modes it does not
 * list; besides Robolectric's defaults it has continuous focus and an HDR scene.
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    private static final Set<Integer> opened = new HashSet<>();
    @RealObject
    private Camera camera;
    private int cameraId;

    // The device the app runs on: cameras 0 (back) and 1 (front), the camera features and flash.
    public static void install(Context context, boolean front, boolean flash) {
        ShadowCamera.clearCameraInfo();
        opened.clear();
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

    // The first back-facing camera, or null without one.
    @Implementation
    protected static Camera open() {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return open(id);
            }
        }
        return null;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras() || !opened.add(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        ((JpegCamera) Shadow.extract(camera)).cameraId = cameraId;
        return camera;
    }

    @Implementation
    protected void release() {
        super.release();
        opened.remove(cameraId);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("scene-mode-values") == null) {
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("scene-mode-values", "auto,hdr");
            parameters.set("scene-mode", "auto");
        }
        return parameters;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        for (String mode : new String[]{"focus-mode", "flash-mode", "scene-mode"}) {
            String values = parameters.get(mode + "-values");
            if (values != null && !Arrays.asList(values.split(",")).contains(parameters.get(mode))) {
                throw new RuntimeException("setParameters failed");
            }
        }
        super.setParameters(parameters);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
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
