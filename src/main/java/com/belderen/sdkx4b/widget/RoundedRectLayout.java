/*
 * FrameLayout that clips its children to a rounded rectangle: onSizeChanged rebuilds the path for
 * the new size using cornerRadius, taken from the attribute or 8 dp, and dispatchDraw draws the
 * children inside it. The layout's own background is drawn before dispatchDraw and so is not
 * clipped.
 */
package com.belderen.sdkx4b.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.AppUtils;

public class RoundedRectLayout extends FrameLayout {
    private int cornerRadius = AppUtils.dp2px(8);
    private Path clipPath;

    public RoundedRectLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public RoundedRectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public RoundedRectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedRectLayout);
            cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedRectLayout_cornerRadius, cornerRadius);
            a.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Padding is fixed at zero, so the rectangle always spans the whole view whatever padding
        // is set.
        final int paddingLeft = 0,
                paddingTop = 0,
                paddingRight = 0,
                paddingBottom = 0;

        clipPath = new Path();
        RectF rect = new RectF(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom);
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Needs onSizeChanged to have built clipPath first; save and restore keep the clip from
        // reaching later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
