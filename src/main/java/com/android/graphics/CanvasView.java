package com.android.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing surface: each touch stroke becomes a path drawn with the stroke width and colour set at
 * the time, over the base colour. Strokes can be undone and redone; a saved flag tells the owner
 * whether the drawing has been stored.
 */
public class CanvasView extends View {
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    // Strokes shown: those past it are undone ones that redo can bring back.
    private int shown = 0;
    private int baseColor = Color.WHITE;
    private float strokeWidth = 3F;
    private int strokeColor = Color.BLACK;
    private boolean save = false;

    public CanvasView(Context context) {
        super(context);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(baseColor);
        for (int i = 0; i < shown; i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke drops the undone ones.
                paths.subList(shown, paths.size()).clear();
                paints.subList(shown, paints.size()).clear();
                Path path = new Path();
                path.moveTo(x, y);
                paths.add(path);
                paints.add(createPaint());
                shown++;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                paths.get(shown - 1).lineTo(x, y);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        return paint;
    }

    public boolean undo() {
        if (shown == 0) {
            return false;
        }
        shown--;
        invalidate();
        return true;
    }

    public boolean redo() {
        if (shown == paths.size()) {
            return false;
        }
        shown++;
        invalidate();
        return true;
    }

    public void clear() {
        paths.clear();
        paints.clear();
        shown = 0;
        invalidate();
    }

    // What is drawn, at the view's size; transparent where nothing is and the base is transparent.
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    public void setBaseColor(int color) {
        baseColor = color;
        invalidate();
    }

    public void setPaintStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setPaintStrokeColor(int color) {
        strokeColor = color;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    public boolean getSave() {
        return save;
    }
}
