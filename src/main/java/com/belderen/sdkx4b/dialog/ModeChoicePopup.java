/*
 * Shows a drop-down popup with three choices. Each choice stores a mode id in Preferences, closes
 * the popup and then passes the tapped view to the caller's click listener. While the popup is
 * open, the hosting activity's window is faded toward 0.7 alpha by a single ValueAnimator, and the
 * dismiss listener fades it back to 1. Both fades start from the window's current alpha, so a
 * dismissal during the fade-in reverses from wherever the fade stopped. Dimming starts in the
 * four-argument showAsDropDown override.
 */
package com.belderen.sdkx4b.dialog;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.Preferences;

public class ModeChoicePopup extends PopupWindow {

    /**
     * Used by the animator and by the finishing checks; the window of this activity is the one
     * that gets dimmed.
     */
    private Activity activity;
    /**
     * Receives the tapped button view after its mode id has been saved; may be null, in which case
     * a tap only writes the preference and closes the popup.
     */
    private View.OnClickListener listener;

    private LayoutInflater inflater;
    private View contentView;

    private FrameLayout allButton;
    private FrameLayout nowButton;
    private FrameLayout bookButton;

    private ValueAnimator alphaAnimator;

    private WindowManager.LayoutParams windowParams;

    public ModeChoicePopup(final Activity activity, View.OnClickListener listener){
        super(activity);

        this.activity = activity;
        this.listener = listener;

        inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.popup_mode_choice, null);
        this.setContentView(contentView);

        setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);

        // A non-null background together with focusable and outside-touchable lets touches outside
        // the popup and the back key dismiss it.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);

        // Animates the activity window's alpha to dim it while the popup is shown
        windowParams = activity.getWindow().getAttributes();
        // One animator serves both directions. Each start first sets fresh float values from the
        // current window alpha, so starting while a fade runs restarts from the present value
        // instead of jumping.
        alphaAnimator = new ValueAnimator();
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writes into the LayoutParams object taken in the constructor and reapplies it;
                // changing the field alone does not update the window, so setAttributes is needed
                // on every frame.
                windowParams.alpha = (float) animation.getAnimatedValue();
                activity.getWindow().setAttributes(windowParams);
            }
        });
        alphaAnimator.setDuration(250);
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Skips the fade back when the activity is closing, since its window is going
                // away.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                alphaAnimator.setFloatValues(windowParams.alpha, 1f);
                alphaAnimator.start();
            }
        });

        setAnimationStyle(R.style.Animation_ModeChoicePopup);

        // Order matters: the buttons must be looked up before bindClicks attaches listeners, or it
        // would dereference null fields.
        bindViews();
        placeholder();
        bindClicks();
    }

    private void bindViews() {

        allButton = (FrameLayout) contentView.findViewById(R.id.mode_all);
        nowButton = (FrameLayout) contentView.findViewById(R.id.mode_now);
        bookButton = (FrameLayout) contentView.findViewById(R.id.mode_book);
    }

    private void placeholder() {

    }

    private void bindClicks() {

        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is stored before selectAndDismiss runs, so the new value is already
                // written when the caller's listener is called.
                Preferences.setReceiveModeId(0);

                selectAndDismiss(v);
            }
        });

        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setReceiveModeId(1);

                selectAndDismiss(v);
            }
        });

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setReceiveModeId(2);

                selectAndDismiss(v);
            }
        });
    }

    /**
     * Dismisses first, which also starts the fade back to full alpha, then hands the tapped view
     * on so the caller can tell the three buttons apart by their ids.
     */
    private void selectAndDismiss(View v) {

        dismiss();

        if (listener != null) {
            listener.onClick(v);
        }
    }

    /**
     * Shows the popup first, then fades the window from its current alpha toward 0.7; the
     * finishing check leaves the window untouched while the activity is closing.
     */
    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff, int gravity) {

        super.showAsDropDown(anchor, xOff, yOff, gravity);

        if (activity == null || activity.isFinishing()) {
            return;
        }

        alphaAnimator.setFloatValues(windowParams.alpha, 0.7f);
        alphaAnimator.start();
    }
}
