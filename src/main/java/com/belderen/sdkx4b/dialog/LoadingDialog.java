/*
 * Builds a centered loading dialog that cannot be cancelled, with a message that can be changed,
 * through the static create() factory.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.belderen.sdkx4b.R;

/**
 * 自定义Loading界面
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog create(Context context) {
        LoadingDialog dialog = new LoadingDialog(context, R.style.Theme_Dialog);
        dialog.setContentView(R.layout.dialog_loading_progress);
        // Gravity is written directly into the window's attributes object.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCancelable(false);

        return dialog;
    }

    public LoadingDialog setMessage(String message) {
        // The view is looked up on every call. If it is missing, as when no content has been set,
        // the call does nothing.
        TextView textView = (TextView) findViewById(R.id.progress_tv);

        if (textView != null) {
            textView.setText(message);
        }

        return this;
    }
}
