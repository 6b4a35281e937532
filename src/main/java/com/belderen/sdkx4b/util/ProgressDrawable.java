/*
 * Drawable and Animatable adapter around a ProgressDrawableBase. It forwards bounds, drawing,
 * alpha, colour filter, start and stop to the wrapped object. It also relays the wrapped object's
 * redraw requests to its own callback, so the hosting view repaints on each animation frame.
 * Intrinsic size is the wrapped width and height truncated to int.
 */
package com.belderen.sdkx4b.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class ProgressDrawable extends Drawable implements Animatable {

    private final ProgressDrawableBase progress;

    public ProgressDrawable(ProgressDrawableBase progressDrawable) {
        this.progress = progressDrawable;
        // callback is already set here, because field initializers run before the constructor body
        // wherever they appear.
        this.progress.setCallback(callback);
    }

    private final Drawable.Callback callback = new Callback() {
        @Override
        public void invalidateDrawable(Drawable d) {
            // The wrapped object passes null, so the argument is ignored and this drawable
            // invalidates itself.
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable d, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable d, Runnable what) {
            unscheduleSelf(what);
        }
    };

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.progress.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Empty bounds, as before layout, draw nothing.
        if (bounds.isEmpty()) {
            return;
        }
        this.progress.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        this.progress.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.progress.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // setAlpha 支持透明度
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        progress.start();
    }

    @Override
    public void stop() {
        progress.stop();
    }

    @Override
    public boolean isRunning() {
        return progress.isRunning();
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) progress.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) progress.width;
    }
}
