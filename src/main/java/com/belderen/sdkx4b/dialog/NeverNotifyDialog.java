/*
 * Builds a non-cancelable message dialog with a tickable option and reports the tick state when a
 * button is pressed. Calls must follow builder order: the constructor reads the default display,
 * build inflates the views and creates the Dialog, and only then may the setters and show be used,
 * since they touch fields that build assigns. The tick state is held twice, as the checked field
 * and as a "1"/"0" tag on the image, and both the row's click handler and setChecked update the
 * two together. Either button calls its own listener, then the CheckedConfirmListener with the
 * current state, then dismisses.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.R;

public class NeverNotifyDialog {

    private Context context;
    private Dialog dialog;
    private Display display;

    private LinearLayout layoutBg;
    private LinearLayout selectLayout;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;
    private ImageView checkImage;

    /**
     * Current state of the option, read by both buttons when they report to the confirm listener;
     * false until toggled or set.
     */
    private boolean checked;

    /**
     * Optional. Called from either button with the same argument, so this callback alone does not
     * tell which button was pressed.
     */
    private CheckedConfirmListener listener;

    public NeverNotifyDialog(Context context) {

        this.context = context;

        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public NeverNotifyDialog build() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_never_notify_alert, null);

        layoutBg = (LinearLayout) view.findViewById(R.id.layout_bg);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        selectLayout = (LinearLayout) view.findViewById(R.id.select_layout);
        checkImage = (ImageView) view.findViewById(R.id.select);
        negativeButton = (TextView) view.findViewById(R.id.btn_neg);
        positiveButton = (TextView) view.findViewById(R.id.btn_pos);

        // The negative button stays hidden unless setNegativeButton is given non-empty text.
        negativeButton.setVisibility(View.GONE);

        selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The image tag, not the field, decides the toggle; an untagged image counts as
                // unticked, so the first tap ticks it. Example: tag "1" switches to the unticked
                // image, tag "0" and checked false.
                if ("1".equals(checkImage.getTag())) {
                    checkImage.setImageResource(R.mipmap.dialog_choose_no);
                    checkImage.setTag("0");

                    checked = false;
                }
                else {
                    checkImage.setImageResource(R.mipmap.dialog_choose);
                    checkImage.setTag("1");

                    checked = true;
                }
            }
        });

        dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(view);
        // The back key does not close the dialog, so it ends only through a button or code that
        // dismisses it.
        dialog.setCancelable(false);

        Point point = new Point();
        display.getSize(point);
        // 80% of the screen width, truncated to an int; a 1080-pixel-wide display gives 864.
        int width = (int) (point.x * 0.8);
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public NeverNotifyDialog setMessage(String message) {
        // Empty or null text leaves the layout's own message in place.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        return this;
    }

    /**
     * With empty text nothing is bound, so the button keeps the layout's label and behaviour and
     * neither reports nor dismisses.
     */
    public NeverNotifyDialog setPositiveButton(String text, final View.OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            positiveButton.setText(text);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onClick(v);
                    }

                    // The qualified form is needed because the parameter named listener shadows
                    // the field.
                    if (NeverNotifyDialog.this.listener != null) {
                        NeverNotifyDialog.this.listener.onConfirm(checked);
                    }

                    dialog.dismiss();
                }
            });
        }

        return this;
    }

    public NeverNotifyDialog setNegativeButton(String text, final View.OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            negativeButton.setText(text);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onClick(v);
                    }

                    if (NeverNotifyDialog.this.listener != null) {
                        NeverNotifyDialog.this.listener.onConfirm(checked);
                    }

                    dialog.dismiss();
                }
            });

            negativeButton.setVisibility(View.VISIBLE);
        }

        return this;
    }

    /**
     * Must follow build, since it changes the image that build looked up; the tag is kept in step
     * so the next tap toggles from this state.
     */
    public NeverNotifyDialog setChecked(boolean checked) {

        if (checked) {
            checkImage.setImageResource(R.mipmap.dialog_choose);
            checkImage.setTag("1");
        }
        else {
            checkImage.setImageResource(R.mipmap.dialog_choose_no);
            checkImage.setTag("0");
        }

        this.checked = checked;

        return this;
    }

    public NeverNotifyDialog setConfirmListener(CheckedConfirmListener listener) {

        this.listener = listener;

        return this;
    }

    public void show() {

        // Nothing is shown when the context is a finishing activity; a context that is not an
        // activity skips this check.
        if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
            return;
        }

        dialog.show();
    }

    public interface CheckedConfirmListener {

        void onConfirm(boolean checked);
    }
}
