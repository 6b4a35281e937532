/*
 * Builds and shows an update prompt: a themed Dialog holding an inflated layout with a message, a
 * content text and up to two buttons. The constructor only keeps the default display, and build()
 * must run next, because it inflates the views and creates the dialog that every setter and show()
 * write to. Setters return this so calls chain, e.g. new
 * VersionDialog(ctx).build().setMessage(m).setPositiveButton(t, l).show(). Each button that gets
 * text runs its listener, if one is given, and then dismisses the dialog.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.R;

/**
 * 更新弹出框
 *
 */
public class VersionDialog {
    private Display display;
    private Context context;
    private LinearLayout rootLayout;
    private TextView messageText;
    private TextView contentText;
    private TextView negativeButton;
    private TextView positiveButton;

    private Dialog dialog;

    public VersionDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // The display is kept only so build() can size the panel to the screen width.
        display = windowManager.getDefaultDisplay();
    }

    /**
     * 构建Dialog
     * <p>必须构建</p>
     */
    public VersionDialog build() {
        // Calling build() again inflates a fresh view and replaces the dialog, so settings from
        // earlier setter calls are lost.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_version, null);

        rootLayout = (LinearLayout) view.findViewById(R.id.layout_bg);
        messageText = (TextView) view.findViewById(R.id.txt_msg);
        contentText = (TextView) view.findViewById(R.id.txt_content);
        negativeButton = (TextView) view.findViewById(R.id.btn_neg);
        positiveButton = (TextView) view.findViewById(R.id.btn_pos);

        // The negative button starts hidden and appears only when setNegativeButton gets non-empty
        // text.
        negativeButton.setVisibility(View.GONE);

        dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(view);

        Point point = new Point();
        display.getSize(point);
        // The panel takes 80% of the screen width and wraps its content height, e.g. a 1080 px
        // wide screen gives an 864 px panel.
        int width = (int) (point.x * 0.8);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public VersionDialog setMessage(String message) {
        // Null or empty text leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            messageText.setText(message);
        }
        return this;
    }

    public VersionDialog setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        }
        return this;
    }

    public VersionDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public VersionDialog setPositiveButton(String text, final View.OnClickListener listener) {
        // With empty text the button keeps its layout text and gets no click handler from here.
        if (!TextUtils.isEmpty(text)) {
            positiveButton.setText(text);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
        }
        return this;
    }

    public VersionDialog setNegativeButton(String text, final View.OnClickListener listener) {
        if (TextUtils.isEmpty(text)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(text);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            negativeButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public void show() {
        // A non-Activity context always shows the dialog; an Activity context shows it only while
        // that activity is not finishing.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }
}
