/*
 * Shows a drop-down popup offering two choices. Each choice closes the popup and then calls the
 * matching method of a TypeChoiceListener. The hosting activity's window is faded toward 0.7 alpha
 * when the popup is shown through the four-argument showAsDropDown, and back to 1 by the dismiss
 * listener. One ValueAnimator handles both directions, starting from whatever alpha the window
 * currently has. Views are looked up before clicks are bound, so the buttons are ready once the
 * constructor returns.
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

public class MoneyTypeChoicePopup extends PopupWindow {

    private Activity activity;
    /**
     * Optional; when null, a tap only closes the popup.
     */
    private TypeChoiceListener listener;

    private LayoutInflater inflater;
    private View contentView;

    private FrameLayout flowButton;
    private FrameLayout earnButton;

    private ValueAnimator alphaAnimator;

    private WindowManager.LayoutParams windowParams;

    public MoneyTypeChoicePopup(final Activity activity, TypeChoiceListener listener){
        super(activity);

        this.activity = activity;
        this.listener = listener;

        inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.popup_money_type_choice, null);
        this.setContentView(contentView);

        setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);

        // The non-null background, focusable and outside-touchable settings together let outside
        // touches and the back key dismiss the popup.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);

        // Animates the activity window's alpha to dim it while the popup is shown
        windowParams = activity.getWindow().getAttributes();
        // Shared by the show and dismiss paths; each start resets its float values from the
        // current alpha, so a fade already running is restarted from where it is.
        alphaAnimator = new ValueAnimator();
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Mutates the LayoutParams captured in the constructor and reapplies it to the
                // window, since setting the field alone has no visible effect.
                windowParams.alpha = (float) animation.getAnimatedValue();
                activity.getWindow().setAttributes(windowParams);
            }
        });
        alphaAnimator.setDuration(250);
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // No fade back for a finishing activity whose window is being torn down.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                alphaAnimator.setFloatValues(windowParams.alpha, 1f);
                alphaAnimator.start();
            }
        });

        setAnimationStyle(R.style.Animation_MoneyTypeChoicePopup);

        bindViews();
        placeholder();
        bindClicks();
    }

    private void bindViews() {

        flowButton = (FrameLayout) contentView.findViewById(R.id.type_flow);
        earnButton = (FrameLayout) contentView.findViewById(R.id.type_earn);
    }

    private void placeholder() {

    }

    private void bindClicks() {

        flowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismissing before the callback means the fade back to full alpha has already
                // started when the listener runs.
                dismiss();

                if (listener != null) {
                    listener.onFlowSelected();
                }
            }
        });

        earnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

                if (listener != null) {
                    listener.onEarnSelected();
                }
            }
        });
    }

    /**
     * The popup is shown before the fade toward 0.7 starts; a finishing activity gets no dimming.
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

    /**
     * Tells the caller which of the two buttons was tapped; both callbacks fire only after the
     * popup has been dismissed.
     */
    public interface TypeChoiceListener {

        void onFlowSelected();
        void onEarnSelected();
    }
}
