/*
 * ImageView that renders itself into an offscreen ARGB bitmap, erases the area outside a rounded
 * corner at each of the four corners with a DST_OUT paint, then copies the bitmap onto the real
 * canvas. Corner radii come from the roundWidth and roundHeight attributes or a default of 5
 * scaled by screen density; a full-size bitmap is allocated and recycled on every draw.
 */
package com.belderen.sdkx4b.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belderen.sdkx4b.R;

public class RoundAngleImageView extends ImageView {

    /**
     * These stay 5 px when attributes are given without the two radius attributes; only the
     * code-only constructor scales them, so density 3 gives 15 px.
     */
    private int cornerRadiusX = 5;
    private int cornerRadiusY = 5;
    private Paint bitmapPaint;
    private Paint cornerPaint;

    public RoundAngleImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
            //圆角半径
            cornerRadiusX = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth, cornerRadiusX);
            cornerRadiusY = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight, cornerRadiusY);
            a.recycle();
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            // Compound assignment truncates back to int: density 1.5 turns 5 into 7.
            cornerRadiusX *= density;
            cornerRadiusY *= density;
        }

        cornerPaint = new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setAntiAlias(true);
        // DST_OUT removes destination pixels wherever the path is drawn; white only supplies full
        // alpha, so the corners become transparent.
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        cornerPaint.setXfermode(xfermode);

        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Width and height must be above zero, as createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        super.draw(bitmapCanvas);

        drawTopLeftCorner(bitmapCanvas);
        drawTopRightCorner(bitmapCanvas);
        drawBottomLeftCorner(bitmapCanvas);
        drawBottomRightCorner(bitmapCanvas);

        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // Freed right after the copy; nothing is kept between draws.
        bitmap.recycle();
    }

    /**
     * Traces (0,ry) to the corner (0,0), then to (rx,0), and back along a quarter of the oval in
     * the 2rx by 2ry box, so the filled piece lies between the square corner and the arc; with rx
     * = ry = 15 it is a 15 by 15 square minus a quarter circle of radius 15.
     */
    private void drawTopLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, cornerRadiusY);
        path.lineTo(0, 0);
        path.lineTo(cornerRadiusX, 0);
        path.arcTo(new RectF(0, 0, cornerRadiusX * 2, cornerRadiusY * 2), -90, -90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    /**
     * Mirror of the top-left piece: the arc runs from the oval's bottom point (rx,h) at 90 degrees
     * to its left point (0,h-ry).
     */
    private void drawBottomLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - cornerRadiusY);
        path.lineTo(0, getHeight());
        path.lineTo(cornerRadiusX, getHeight());
        path.arcTo(new RectF(0, getHeight() - cornerRadiusY * 2, 0 + cornerRadiusX * 2, getHeight()), 90, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - cornerRadiusX, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - cornerRadiusY);
        path.arcTo(new RectF(getWidth() - cornerRadiusX * 2, getHeight() - cornerRadiusY * 2, getWidth(), getHeight()), 0, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), cornerRadiusY);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - cornerRadiusX, 0);
        path.arcTo(new RectF(getWidth() - cornerRadiusX * 2, 0, getWidth(), 0 + cornerRadiusY * 2), -90, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }
}
