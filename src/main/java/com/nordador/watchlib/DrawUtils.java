/*
 * Keeps one process-wide scale from the 360-unit design face to screen pixels, plus one shared
 * anti-aliased, bitmap-filtering paint. init must see the screen width before scaledBitmap or
 * drawText runs, or both work at scale 1. Art decoded by scaledBitmap can be cut into frames by
 * getTextBitmap and then placed by drawText.
 */
package com.nordador.watchlib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * Drawing helpers shared by the watch faces. The layout is given in design units on a 360 x 360 face; init sets the
 * scale from design units to this screen's pixels.
 */
public class DrawUtils {

    private static final float DESIGN_WIDTH = 360f;
    private static final DrawUtils instance = new DrawUtils();

    /**
     * Every caller gets this same instance, so a change made to it by one caller affects all later
     * drawing.
     */
    private final Paint antiPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private float scale = 1f;

    public static DrawUtils getInstance() {
        return instance;
    }

    public void init(int width) {
        // The division is done in float: a 454-pixel screen gives 454 / 360 ≈ 1.261, so 100 design
        // units become about 126 pixels.
        scale = width / DESIGN_WIDTH;
    }

    public float getScale() {
        return scale;
    }

    public Paint getAntiPaint() {
        return antiPaint;
    }

    /** Decodes a drawable drawn in design units and scales it to this screen. */
    public Bitmap scaledBitmap(Resources resources, int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /** Cuts frame index out of a strip of count equal frames laid side by side. */
    public Bitmap getTextBitmap(Bitmap strip, int count, int index) {
        // Multiplying before dividing spreads the leftover pixels over the frames: in a 253-pixel
        // strip of 25 frames, frame 7 gets columns 70 up to 80.
        int left = strip.getWidth() * index / count;
        int right = strip.getWidth() * (index + 1) / count;
        return Bitmap.createBitmap(strip, left, 0, right - left, strip.getHeight());
    }

    /** Draws a bitmap with its top left at a point given in design units. */
    public void drawText(Canvas canvas, Bitmap bitmap, PointF point) {
        // Only the position is scaled here, so the bitmap should already be screen-sized, as
        // scaledBitmap makes it.
        canvas.drawBitmap(bitmap, point.x * scale, point.y * scale, antiPaint);
    }
}
