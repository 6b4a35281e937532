/*
 * Gives a LinearLayout a damped vertical drag. dispatchTouchEvent first feeds every touch event to
 * handleTouch, which scrolls the content by the finger's vertical travel beyond a 10 px dead zone,
 * divided by dragFactor. On release or cancel, a 300 ms ValueAnimator scrolls the content back to
 * zero. Shared fields hold the down point, the running deltas and the scroll offset at touch down.
 */
package com.belderen.sdkx4b.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 一个简单的模拟拖动阻滞效果的父容器，拖动后自动回复原来位置。
 */
public class SlideLayout extends LinearLayout {

    private float downX;
    private float downY;
    private float deltaX;
    private float deltaY;
    private int startScrollY;
    private boolean touchStarted;
    private ValueAnimator scrollAnimator;
    private final double dragFactor = 1.8;// increase this value to reduce sensitivity

    public SlideLayout(Context context) {
        super(context);
        initAnimator();
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    public SlideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }

    /**
     * One animator is reused for every spring-back. Its update listener writes each animated int
     * straight into setScrollY.
     */
    private void initAnimator() {
        scrollAnimator = new ValueAnimator();
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                setScrollY((Integer) valueAnimator.getAnimatedValue());
            }
        });
        scrollAnimator.setDuration(300);
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Stopping a running spring-back lets a new touch start from the current offset,
                // which startScrollY records.
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                }
                downX = event.getX(0);
                downY = event.getY(0);
                deltaX = 0;
                deltaY = 0;
                startScrollY = getScrollY();
                touchStarted = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                deltaX = event.getX() - downX;
                deltaY = event.getY() - downY;

                // Motion within ±10 px does not scroll. For example, deltaY = 46 gives
                // startScrollY - (46 - 10) / 1.8 = startScrollY - 20, so the content moves down 20
                // px.
                final float limit = 10;
                if (deltaY > limit) {
                    setScrollY((int) (startScrollY - ((deltaY - limit) / dragFactor)));
                } else if (deltaY < -limit) {
                    setScrollY((int) (startScrollY - ((deltaY + limit) / dragFactor)));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Always springs back to 0, not to startScrollY, over the 300 ms set in
                // initAnimator, also when a parent takes the gesture over.
                scrollAnimator.setIntValues(getScrollY(), 0);
                scrollAnimator.start();
                break;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        // A new touch while the view is still offset is consumed here and never reaches the
        // children.
        if (getScrollY() != 0 && ev.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else {
            // Once the drag passes 20 px on either axis, a fixed historical sample is appended to
            // the event before it goes to the children. Clearing touchStarted limits this to once
            // per gesture.
            if (touchStarted && (Math.abs(deltaX) > 20 || Math.abs(deltaY) > 20)) {
                ev.addBatch(10, -1, -1, 1, 1, 2);
                touchStarted = false;
            }
            super.dispatchTouchEvent(ev);
            return true;
        }
    }
}
