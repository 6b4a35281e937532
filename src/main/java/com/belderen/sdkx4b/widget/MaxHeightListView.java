/*
 * ListView whose height never exceeds maxHeight: every measure pass swaps the parent's height spec
 * for AT_MOST maxHeight, taken from the maxHeight attribute or 125 dp.
 */
package com.belderen.sdkx4b.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.AppUtils;

public class MaxHeightListView extends ListView {

    private int maxHeight;

    public MaxHeightListView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightListView);

            // Without the attribute this falls back to the field's current value, 0, so the 125 dp
            // default applies only to the code-only constructor.
            maxHeight = array.getDimensionPixelSize(R.styleable.MaxHeightListView_maxHeight, maxHeight);
            array.recycle();
        } else {
            maxHeight = AppUtils.dp2px(125);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's spec is discarded. Example with maxHeight 300 px: rows totalling 500 px
        // measure 300, and rows totalling 200 px measure 200.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
