/*
 * Drops down three choices (today, this week, this month) and dims the host activity while open.
 * Showing through the four-argument showAsDropDown fades the activity window's alpha to 0.7. Any
 * dismissal fades it back to 1, and both fades go through the same ValueAnimator writing into
 * windowParams. Picking an option dismisses the popup first, then calls the matching listener
 * method.
 */
package com.belderen.sdkx4b.dialog;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.belderen.sdkx4b.R;

public class IncomeDateChoicePopup extends PopupWindow {
    private Activity activity;
    private LayoutInflater inflater;
    private View contentView;
    private FrameLayout todayItem, weekItem, monthItem;
    private OnDateChoiceListener listener;
    /**
     * The host window's attributes object, read once. Each animation frame writes alpha into it
     * and applies it to the window again.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * Shared by the show and dismiss fades. Each fade lasts 250 ms, from the current alpha to its
     * target.
     */
    private ValueAnimator fadeAnimator;

    public IncomeDateChoicePopup(final Activity activity, OnDateChoiceListener listener){
        super(activity);

        this.activity = activity;
        this.listener = listener;
        inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.popup_income_date_choice, null);
        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable());
        // Being focusable and touchable outside lets a tap outside dismiss the popup, which also
        // starts the fade back to full opacity.
        setFocusable(true);
        setOutsideTouchable(true);

        windowParams = activity.getWindow().getAttributes();
        fadeAnimator = new ValueAnimator();
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                windowParams.alpha = (Float) animation.getAnimatedValue();
                activity.getWindow().setAttributes(windowParams);
            }
        });
        fadeAnimator.setDuration(250);
        // This runs on every dismissal, including option clicks and outside taps.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (activity != null && !activity.isFinishing()){
                    // Starting from the current alpha rather than a fixed value avoids a jump if
                    // the dimming fade had not finished.
                    fadeAnimator.setFloatValues(windowParams.alpha, 1f);
                    fadeAnimator.start();
                }
            }
        });
        setAnimationStyle(R.style.Animation_IncomeDateChoicePopup);

        // bindViews() must come before bindClicks(), which uses the item fields it fills.
        bindViews();
        initExtras();
        bindClicks();
    }

    private void bindViews(){
        todayItem = (FrameLayout) contentView.findViewById(R.id.date_today);
        weekItem = (FrameLayout) contentView.findViewById(R.id.date_week);
        monthItem = (FrameLayout) contentView.findViewById(R.id.date_month);
    }

    private void initExtras(){
    }

    private void bindClicks(){
        todayItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means the fade back has already started when the listener runs.
                dismiss();
                if (listener != null){
                    listener.onToday();
                }
            }
        });

        weekItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null){
                    listener.onWeek();
                }
            }
        });

        monthItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null){
                    listener.onMonth();
                }
            }
        });
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);

        // Dimming starts after super has shown the popup, and only while the activity is not
        // finishing.
        if (activity != null && !activity.isFinishing()){
            fadeAnimator.setFloatValues(windowParams.alpha, 0.7f);
            fadeAnimator.start();
        }

    }

    public interface OnDateChoiceListener {
        void onToday();

        void onWeek();

        void onMonth();
    }
}
