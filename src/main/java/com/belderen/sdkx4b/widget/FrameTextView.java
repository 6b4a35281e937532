/*
 * Builds the child TextView entirely in the attribute-taking constructors: it clips to the outline
 * on Lollipop and later, reads and applies the attributes, then centres the view and adds it as
 * the only child.
 */
package com.belderen.sdkx4b.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.AppUtils;

/**
 * FrameLayout holding one centred TextView built in code. Text, colour, size and enabled state
 * come from the R.styleable.FrameTextView attributes.
 */
public class FrameTextView extends FrameLayout {
    public TextView textView;

    /**
     * Only calls super, so a view made this way has no child and textView stays null.
     */
    public FrameTextView(Context context) {
        super(context);
    }

    public FrameTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 系统版本不低于Build.VERSION_CODES.LOLLIPOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setClipToOutline(true);
        }

        textView = new TextView(context);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FrameTextView);

            // setEnabled acts on the frame itself; ViewGroup does not pass it on to the TextView.
            boolean enabled = array.getBoolean(R.styleable.FrameTextView_enabled, true);
            String text = array.getString(R.styleable.FrameTextView_text);
            int textColor = array.getColor(R.styleable.FrameTextView_textColor, AppUtils.getColor(R.color.theme_darkgray));
            // The default 14 is in pixels, and the size is applied as pixels, so without the
            // attribute the text is 14 px, not 14 sp.
            float textSize = array.getDimensionPixelSize(R.styleable.FrameTextView_textSize, 14);
            array.recycle();

            setEnabled(enabled);
            textView.setText(text);
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        addView(textView);
    }
}
