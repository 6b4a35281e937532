/*
 * Base activity that registers with MyApp.eventBus for its lifetime, owns one reusable loading
 * dialog and gives subclasses handleEvent to react to BusEvent results the same way. A subclass
 * can call showLoading before its work and handleEvent when the result event arrives; the dialog
 * then closes after a short delay.
 */
package com.belderen.sdkx4b.core;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.dialog.LoadingDialog;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.BaseActivity;

/**
 * 封装 EventBus
 */
public abstract class EventActivity extends BaseActivity {

    private LoadingDialog loadingDialog;

    /**
     * Built with the activity, so its delayed runnables run on the main thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.eventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApp.eventBus.unregister(this);
        // Dismissed so its window does not outlive the activity, and cleared so that a dismiss
        // still queued by dismissLoadingDelayed finds null and does nothing after destroy.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public abstract void onEventMainThread(BusEvent busEvent);

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this)
                    .setMessage(AppUtils.getString(R.string.loading_text));
        }

        loadingDialog.show();
    }

    protected void dismissLoadingDelayed() {
        // Because of the 100 ms delay, a showLoading call inside that window is still dismissed
        // when this runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        }, 100);
    }

    /**
     * 统一处理 EventBus 回调
     * @param busEvent BusEvent
     * @param enableSuccess 成功回调时是否记录日志并关闭 loading
     */
    public void handleEvent(BusEvent busEvent, boolean enableSuccess) {
        // Code -1 marks a failure. It posts a BusEvent with code 1018, shows the error text for
        // the payload only while the app is in the foreground, and closes the dialog. On success
        // the dialog is closed only when enableSuccess is true; otherwise the caller must close
        // it.
        if (busEvent.getCode() == -1) {
            MyApp.eventBus.post(new BusEvent(1018, null));

            if (AppUtils.isAppForeground()) {
                AppUtils.showToast(ErrorMessages.getErrorMessage(busEvent.getData()), Gravity.CENTER);
            }
            dismissLoadingDelayed();
        } else if (enableSuccess) {
            Log.d("EventBus 消息回调", getClass().getSimpleName() + " " + busEvent.getCode());
            dismissLoadingDelayed();
        }
    }
}
