/*
 * Shows a message dialog that, given a positive delay, dismisses itself after that delay and then
 * calls a TimeoutListener. build must run before setMessage, setCancelable, show or dismiss, since
 * each uses the Dialog or the views that build creates. The timer starts in show, on a Handler
 * created there, so show must be called on a thread with a Looper, normally the main thread.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.R;

public class TimedToastDialog {

    private Context context;
    private TimeoutListener listener;
    /**
     * Milliseconds; zero or a negative value disables the auto-dismiss, and the listener is never
     * called.
     */
    private long delay;
    private Dialog dialog;
    private Display display;

    private LinearLayout layoutBg;
    private TextView messageView;

    public TimedToastDialog(Context context, long delay, TimeoutListener listener) {

        this.context = context;
        this.delay = delay;
        this.listener = listener;

        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public TimedToastDialog build() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_toast, null);

        layoutBg = (LinearLayout) view.findViewById(R.id.layout_bg);
        messageView = (TextView) view.findViewById(R.id.txt_msg);

        dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(view);

        Point point = new Point();
        display.getSize(point);
        // 80% of the screen width, truncated; a 720-pixel display gives 576.
        int width = (int) (point.x * 0.8);
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public TimedToastDialog setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        return this;
    }

    /**
     * Cancelability is left to the caller here, and a Dialog is cancelable by default.
     */
    public TimedToastDialog setCancelable(boolean isCancel) {
        dialog.setCancelable(isCancel);

        return this;
    }

    public void show() {

        // For a finishing activity nothing is shown and no timer is posted.
        if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
            return;
        }

        dialog.show();

        if (delay > 0) {
            // Each show posts its own runnable, and dismiss does not remove it, so closing early
            // still leads to the listener being called when the delay ends.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Dismisses before notifying, so the listener runs with the dialog already
                    // closed.
                    dismiss();

                    if (listener != null) {
                        listener.onTimeout();
                    }
                }
            }, delay);
        }
    }

    public void dismiss() {

        dialog.dismiss();
    }

    public interface TimeoutListener {

        void onTimeout();
    }
}
