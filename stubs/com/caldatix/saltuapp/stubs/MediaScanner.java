package com.caldatix.saltuapp.stubs;

import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Stand-in for the media scanner (a Robolectric shadow): Robolectric has no media provider, so
 * this connects at once and answers a scan with the file's Uri.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner {
    @RealObject
    private MediaScannerConnection connection;

    private MediaScannerConnection.MediaScannerConnectionClient client() {
        return ReflectionHelpers.getField(connection, "mClient");
    }

    @Implementation
    protected void connect() {
        client().onMediaScannerConnected();
    }

    @Implementation
    protected void scanFile(String path, String mimeType) {
        client().onScanCompleted(path, Uri.fromFile(new File(path)));
    }

    @Implementation
    protected void disconnect() {
    }
}
