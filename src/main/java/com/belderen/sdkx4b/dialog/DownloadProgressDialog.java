/*
 * Shows a download dialog at 80% of the screen width, holding a message, a bar whose width follows
 * a 0–1 fraction, and a percent label. The constructor reads the default display. build() inflates
 * the views and must run before setMessage, setProgress, setCancelable or show, since all of them
 * use its fields.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.AppUtils;

/**
 * 带进度条的下载文件弹框
 */
public class DownloadProgressDialog {
    private Context context;
    private Dialog dialog;
    private TextView messageView;
    private View progressBar;
    private TextView progressText;
    private RelativeLayout backgroundLayout;
    /**
     * This is the bar's own params object. setProgress changes its width in place and reapplies
     * it.
     */
    private ViewGroup.LayoutParams barParams;
    private Display display;

    public DownloadProgressDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public DownloadProgressDialog build() {
        View viewLayout = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);
        backgroundLayout = (RelativeLayout) viewLayout.findViewById(R.id.layout_bg);
        messageView = (TextView) viewLayout.findViewById(R.id.txt_msg);
        progressBar = viewLayout.findViewById(R.id.bar);
        progressText = (TextView)viewLayout.findViewById(R.id.progress);
        barParams = progressBar.getLayoutParams();

        dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(viewLayout);

        // 调整窗体宽度
        Point point = new Point();
        display.getSize(point);
        // For example, a screen 1080 px wide gives a width of 864 px.
        int width = (int) (point.x * 0.8);
        backgroundLayout.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public DownloadProgressDialog setMessage(String message) {
        // A null or empty message keeps whatever text is already shown.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        return this;
    }

    /**
     * 设置下载进度百分比，以小数表示，如0.345
     * @param percent 百分比
     */
    public DownloadProgressDialog setProgress(float percent){
        // The width comes from the message view, which is 0 before layout. The bar always keeps
        // the margin and spreads the fraction over the rest. For example, with width 600, margin
        // 20 and percent 0.5: (580 × 0.5) + 20 = 310 px. A percent of 0 gives just the margin, and
        // a percent above 1 makes the bar wider than the message.
        int width = messageView.getWidth();
        int margin = AppUtils.dp2px(7.0F);
        int barWidth = (int) ((width - margin) * percent) + margin;
        barParams.width = barWidth;
        progressBar.setLayoutParams(barParams);
        // The value is truncated, not rounded: 0.345 shows as "34%".
        progressText.setText((int)(percent * 100) + "%");
        return this;
    }

    public DownloadProgressDialog setCancelable(boolean flag) {
        dialog.setCancelable(flag);
        return this;
    }

    public void show() {
        // A finishing Activity is skipped, so show() does nothing.
        if (context instanceof Activity && ((Activity)context).isFinishing())
            return;

        dialog.show();
    }

    public Dialog getDialog(){
        return dialog;
    }
}
