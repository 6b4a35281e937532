/*
 * Clips the children of a LinearLayout to a rounded rectangle the size of the view. The radius
 * comes from the cornerRadius attribute or an 8 dp default. onSizeChanged rebuilds the clip path
 * whenever the size changes, and every child draw pass in dispatchDraw is clipped to that path.
 */
package com.belderen.sdkx4b.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.AppUtils;

public class RoundedRectLinearLayout extends LinearLayout {

    private int cornerRadius = AppUtils.dp2px(8.0F);
    private Path clipPath;

    public RoundedRectLinearLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public RoundedRectLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public RoundedRectLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedRectLayout);
            // A missing value leaves the 8 dp default in place.
            cornerRadius = typedArray.getDimensionPixelSize(R.styleable.RoundedRectLayout_cornerRadius, cornerRadius);
            typedArray.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A new path is built on each size change. For w = 200 and h = 100 the rounded rect spans
        // 0..200 by 0..100, and both corner radii equal cornerRadius.
        clipPath = new Path();
        RectF rect = new RectF(0, 0, w, h);
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Save and restore bracket the clip, so it covers only the children's drawing and not
        // later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
