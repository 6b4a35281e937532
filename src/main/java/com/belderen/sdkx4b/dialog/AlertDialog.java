/*
 * Wraps a Dialog that shows a message with a positive button and an optional negative button,
 * configured by chained setters after build(). build() hides the negative button and its divider
 * and sets the panel to 80% of the screen width; setNegativeButton shows both again. Each button
 * runs its listener, if there is one, and then dismisses the dialog.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.widget.FrameTextView;

public class AlertDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout layoutBg;
    private TextView messageText;
    private FrameTextView positiveButton;
    private FrameTextView negativeButton;
    private View divider;

    private Display display;

    public AlertDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Must run before any setter or show(), since they all use the views and Dialog created here.
     */
    public AlertDialog build() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // 获取自定义布局
        View view = inflater.inflate(R.layout.dialog_alert, null);
        layoutBg = (LinearLayout) view.findViewById(R.id.layout_bg);
        messageText = (TextView) view.findViewById(R.id.txt_msg);
        negativeButton = (FrameTextView) view.findViewById(R.id.btn_neg);
        positiveButton = (FrameTextView) view.findViewById(R.id.btn_pos);
        divider = view.findViewById(R.id.neg_line);
        negativeButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);

        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(view);

        // 调整dialog背景大小
        Point point = new Point();
        display.getSize(point);
        // 80% of the screen width, truncated: 1080 px gives 864.
        int width = (int) (point.x * 0.8);
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public AlertDialog setMessage(Spannable message){
        // Null or empty text leaves the message from the layout in place.
        if(!TextUtils.isEmpty(message)) {
            messageText.setText(message);
        }
        return this;
    }

    public AlertDialog setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            messageText.setText(message);
        }
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        // Requires build() first, since it uses the Dialog created there.
        dialog.setCancelable(cancel);
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        // With null or empty text the button keeps its layout text and gets no click listener.
        if (!TextUtils.isEmpty(text)) {
            positiveButton.textView.setText(text);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(view);
                    }
                    dialog.dismiss();
                }
            });
        }
        return this;
    }

    /**
     * 若点击取消对话框消失，listener.onClick==null
     */
    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            negativeButton.textView.setText(text);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(view);
                    }
                    dialog.dismiss();
                }
            });
            // Shown only with non-empty text, so an alert without a negative button keeps it and
            // its divider hidden.
            negativeButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public void show() {
        // Contexts that are not activities always show; an activity shows only while it is not
        // finishing.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    public Dialog getDialog() {
        return dialog;
    }
}
