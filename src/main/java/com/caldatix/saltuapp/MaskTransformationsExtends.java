package com.caldatix.saltuapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.squareup.picasso.Transformation;

/**
 * Masks with a user's mask file, as MaskTransformation does with a drawable: the source stays
 * where the mask, scaled to the source's size, is opaque, and is cleared elsewhere.
 */
public class MaskTransformationsExtends implements Transformation {
    private static Paint paint = new Paint();
    private String path;

    static {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public MaskTransformationsExtends(String path) {
        this.path = path;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap mask = BitmapFactory.decodeFile(path);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(Bitmap.createScaledBitmap(mask, width, height, true), 0, 0, null);
        canvas.drawBitmap(source, 0, 0, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "MaskTransformationsExtends(path=" + path + ")";
    }
}
