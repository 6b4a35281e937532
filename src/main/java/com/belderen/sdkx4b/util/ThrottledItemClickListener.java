/*
 * List item click listener that ignores clicks within 1000 ms of the last accepted one, timed per
 * listener instance.
 */
package com.belderen.sdkx4b.util;

import android.view.View;
import android.widget.AdapterView;

/**
 * Description: 屏蔽快速点击列表项
 */
public abstract class ThrottledItemClickListener implements AdapterView.OnItemClickListener {

    private final static int MIN_ITEM_CLICK_DELAY_TIME = 1000;

    long lastItemClickTime = 0;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastItemClickTime > MIN_ITEM_CLICK_DELAY_TIME) {
            onThrottledItemClick(adapterView, view, position, id);
            // Taken after the handler returns: if a click is accepted at 5000 ms and handled by
            // 5200, the next click passes only after 6200.
            lastItemClickTime = System.currentTimeMillis();
        }
    }

    public abstract void onThrottledItemClick(AdapterView<?> adapterView, View view, int position, long id);
}
