/*
 * Click listener that passes a click on only when more than 500 ms have passed since the last
 * accepted click.
 */
package com.belderen.sdkx4b.util;

import android.view.View;

/**
 * Description: 屏蔽快速点击
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    private final static int MIN_CLICK_DELAY_TIME = 500;

    long lastClickTime = 0;

    @Override
    public void onClick(View view) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            onThrottledClick(view);
            // Timed after the handler, so the handler's run time counts.
            lastClickTime = System.currentTimeMillis();
        }
    }

    public abstract void onThrottledClick(View view);
}
