/*
 * Base for animated progress drawings. A linear ValueAnimator loops from 0 to 1 every duration
 * milliseconds, and each frame passes that fraction to the subclass's updateAnimation, then asks
 * the callback to redraw. Subclasses draw from the bounds copy and their own state. The owning
 * ProgressDrawable sets the callback and bounds and calls start, stop and isRunning.
 */
package com.belderen.sdkx4b.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public abstract class ProgressDrawableBase {

    private Drawable.Callback drawableCallback;
    protected float width;
    protected float height;
    protected long duration;
    private ValueAnimator animator;

    public ProgressDrawableBase(Context context) {
        // initDimensions must come first because initAnimator reads duration. Subclasses may
        // change width, height and duration afterwards, and start applies duration again.
        initDimensions(context);
        initAnimator();
    }

    protected final Rect bounds = new Rect();

    @Deprecated
    protected void draw(Canvas canvas, Rect bounds) {}

    protected void draw(Canvas canvas) {
        draw(canvas, bounds);
    }

    // 更新动画
    protected abstract void updateAnimation(float percent);

    // 透明度
    protected abstract void setAlpha(int alpha);

    // 设置色彩滤镜
    protected abstract void setColorFilter(ColorFilter colorFilter);

    protected abstract void reset();

    protected void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    void start() {
        // 设置相关属性值
        reset();
        animator.addUpdateListener(updateListener);
        // 一直进行循环性动画
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(duration);
        animator.start();
    }

    void stop() {
        // 停止相关属性值
        animator.removeUpdateListener(updateListener);
        // The update listener is removed first so the final value that end() jumps to never
        // reaches updateAnimation. start restores the repeat count, duration and listener.
        animator.setRepeatCount(0);
        animator.setDuration(0);
        animator.end();
    }

    boolean isRunning() {
        return animator.isRunning();
    }

    void setCallback(Drawable.Callback callback) {
        this.drawableCallback = callback;
    }

    void setBounds(Rect bounds) {
        this.bounds.set(bounds);
    }

    private void initDimensions(Context context) {
        this.width = AppUtils.dp2px(56f);
        this.height = AppUtils.dp2px(56f);
        this.duration = 1333;
    }

    private void initAnimator() {
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART); // 属性动画连续播放的时候相连的两次动画从哪端开始， RESTART从头开始重复播放没有动画逆向播放， 而REVERSE则反向播放， 从尾开始。
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(updateListener);
    }

    private void invalidate() {
        // A callback must be set before the animator runs, or this throws NullPointerException.
        this.drawableCallback.invalidateDrawable(null);
    }

    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            updateAnimation((Float) valueAnimator.getAnimatedValue());
            invalidate();
        }
    };
}
