/*
 * Draws an animated spinner of three coloured arcs that share a start angle, driven by
 * ProgressDrawableBase's looping 0-to-1 animator. In each cycle, updateAnimation first grows the
 * arcs to full length and then shrinks them from their start side, while groupRotation turns the
 * whole group. draw reads that state together with the inset computed from size and arrowInset.
 * The listener resets the trims on every repeat and counts repeats modulo 5, so the rotation wraps
 * without a jump. Instances come only from Builder, which overrides the defaults set in the
 * constructor.
 */
package com.belderen.sdkx4b.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class CircularProgressDrawable extends ProgressDrawableBase {

    private final RectF arcBounds = new RectF();
    private final Paint paint = new Paint();
    private float rotationCount;
    private float groupRotation;
    private float strokeWidth;
    private float startTrim;
    private float endTrim;
    private float arcInset;
    private float currentEnd;
    private float currentStart;

    /** 线性插值器*/
    private static final Interpolator linearInterpolator = new LinearInterpolator();
    private static final Interpolator fastOutSlowInInterpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();
    /** 加速插值器*/
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    /** 减速插值器*/
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Length fractions for the three arcs, matched index by index with colors and arcLengths. The
     * second and third arcs reach at most 0.875 and 0.625 of the 288-degree maximum.
     */
    private static final float[] stepScales = new float[] {
            1.0f, 0.875f, 0.625f
    };
    private float arrowInset;
    private float[] arcLengths;
    private static final int[] colors = new int[] {
            Color.parseColor("#ffe957"),
            Color.parseColor("#f29f3f"),
            Color.parseColor("#ff6300")
    };
    /**
     * draw indexes this for i from 0 to 2, so a Builder colour array needs at least three entries.
     */
    private int[] currentColors;

    private final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationRepeat(Animator animation) {
            super.onAnimationRepeat(animation);
            // On each repeat both trims and currentStart move to currentEnd. The next cycle
            // therefore starts with zero-length arcs where the last one ended, 288 degrees further
            // on.
            resetTrim();
            currentStart = currentEnd;
            // Cycles through 0 to 4, adding 216 degrees of group rotation per completed cycle.
            // After five cycles the group has turned 1080 degrees, three full turns, so going back
            // to 0 is seamless.
            rotationCount = (rotationCount + 1) % (5);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            rotationCount = 0;
        }
    };

    private CircularProgressDrawable(Context context) {
        super(context);

        initStrokeDimensions(context);
        initPaint();
        addAnimatorListener(animatorListener);
    }

    private void initStrokeDimensions(Context context) {
        strokeWidth = AppUtils.dp2px(2.5f);
        arrowInset = AppUtils.dp2px(12.5f);
        arcLengths = new float[3];
        currentColors = colors;
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        computeInset((int) width, (int) height);
    }

    private void resetTrim() {
        startTrim = currentEnd;
        endTrim = currentEnd;
    }

    @Override
    protected void draw(Canvas canvas) {
        int saveCount = canvas.save();

        arcBounds.set(bounds);
        // When bounds match width and height, the inset leaves a square whose arc radius equals
        // arrowInset.
        arcBounds.inset(arcInset, arcInset);
        // 重复角度
        canvas.rotate(groupRotation, arcBounds.centerX(), arcBounds.centerY());

        //绘制三段圆弧
        for (int i=0; i<arcLengths.length; i++) {
            if (arcLengths[i] != 0) {
                paint.setColor(currentColors[i]);
                // Every arc starts at currentEnd and sweeps arcLengths[i] degrees. The longest is
                // drawn first, so the shorter arcs paint over its start in their own colours.
                canvas.drawArc(arcBounds, currentEnd, arcLengths[i], false, paint);
            }
        }

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void updateAnimation(float percent) {

        if (percent <= 0.5f) { // [0, 0.5] stage
            // Stage one: currentStart runs up to 288 degrees past endTrim while currentEnd stays
            // put. At percent 0.5, with currentEnd equal to endTrim, swipeRange is -288,
            // swipePercent is 1 and both eases are 0, giving lengths 288, 252 and 180.
            float minArc = 288f * fastOutSlowInInterpolator.getInterpolation(percent / 0.5f);
            currentStart = endTrim + minArc;
            float swipeRange = currentEnd - currentStart;
            float swipePercent = Math.abs(swipeRange) / (288f);
            float ease1 = decelerateInterpolator.getInterpolation(swipePercent) - linearInterpolator.getInterpolation(swipePercent);
            float ease2 = accelerateInterpolator.getInterpolation(swipePercent) - linearInterpolator.getInterpolation(swipePercent);
            arcLengths[0] = -swipeRange * stepScales[0] * (ease1 + 1);
            arcLengths[1] = -swipeRange * stepScales[1] * 1;
            arcLengths[2] = -swipeRange * stepScales[2] * (ease2 + 1);
        }
        if (percent > 0.5f) { // (0.5, 1.0] stage
            float maxArc = 288f * fastOutSlowInInterpolator.getInterpolation((percent - 0.5f) / 0.5f);
            // Stage two: currentEnd chases currentStart, so the arcs shrink from the start side
            // and drop out longest first.
            currentEnd = startTrim + maxArc;
            float swipeRange = currentEnd - currentStart;
            float swipePercent = Math.abs(swipeRange) / 288f;
            // With swipePercent 0.7, the first arc is dropped, the second is 0.7 × 288 = 201.6
            // degrees and the third stays at 180.
            if (swipePercent > stepScales[1]) {
                arcLengths[0] = -swipeRange;
                arcLengths[1] = 288f * stepScales[1];
                arcLengths[2] = 288f * stepScales[2];
            } else if (swipePercent > stepScales[2]) {
                arcLengths[0] = 0;
                arcLengths[1] = -swipeRange;
                arcLengths[2] = 288f * stepScales[2];
            } else {
                arcLengths[0] = 0;
                arcLengths[1] = 0;
                arcLengths[2] = -swipeRange;
            }
        }
        // At percent 0.5 in cycle 2, the group is at 216 × 0.5 + 1080 × 2 / 5 = 108 + 432 = 540
        // degrees.
        groupRotation = (216f * percent) + (1080f * (rotationCount / (5f)));
    }

    /**
     * 设置透明度
     */
    @Override
    protected void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    protected void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    protected void reset() {
        clearAnimationState();
    }

    /**
     * 计算圆弧的内边距
     * @param containerWidth
     * @param containerHeight
     */
    private void computeInset(float containerWidth, float containerHeight) {
        float minEdge = Math.min(containerWidth, containerHeight);
        // A 56 by 56 size with an arrowInset of 12.5 in the same units gives an inset of 15.5. A
        // size below twice arrowInset would go negative, so it is raised to half the stroke width,
        // rounded up, which keeps the stroke inside bounds.
        float insets = minEdge / 2f - arrowInset;
        float minInset = (float) Math.ceil(strokeWidth / 2f);
        if (insets < minInset) {
            insets = minInset;
        }
        arcInset = insets;
    }

    private void clearAnimationState() {
        startTrim = 0;
        endTrim = 0;
        currentEnd = 0;
        currentStart = 0;
        arcLengths[0] = 0;
        arcLengths[1] = 0;
        arcLengths[2] = 0;
    }

    private void applyBuilder(Builder builder) {
        // Values of 0 or less keep the defaults.
        this.width = builder.width > 0 ? builder.width : this.width;
        this.height = builder.height > 0 ? builder.height : this.height;
        this.strokeWidth = builder.strokeWidth > 0 ? builder.strokeWidth : this.strokeWidth;
        this.arrowInset = builder.arrowInset > 0 ? builder.arrowInset : this.arrowInset;
        this.duration = builder.duration > 0 ? builder.duration : this.duration;
        this.currentColors = builder.colors != null ? builder.colors : this.currentColors;
        initPaint();
        computeInset(this.width, this.height);
    }

    public static class Builder {

        private Context context;
        private int[] colors;
        private int width;
        private int height;
        private int strokeWidth;
        private int arrowInset;
        private int duration;

        public Builder(Context context) {
            this.context = context;
        }

        public CircularProgressDrawable build() {
            CircularProgressDrawable drawable = new CircularProgressDrawable(context);
            drawable.applyBuilder(this);
            return drawable;
        }
    }

}
