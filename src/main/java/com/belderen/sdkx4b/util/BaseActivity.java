/*
 * Base activity that removes the title bar and styles the status bar per activity. It reports page
 * start and end to TCAgent with pageName and tracks whether it is resumed. It posts a BusEvent
 * with code 1020 on every start, and one with code 1021 on a stop that leaves the app in the
 * background.
 */
package com.belderen.sdkx4b.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.core.BusEvent;
import com.tendcloud.tenddata.TCAgent;

public class BaseActivity extends Activity {
    /**
     * 页面名称
     */
    protected String pageName;

    public boolean isResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so subclass content has to be
        // set after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去除TitleBar
        applyStatusBar();
    }

    private void applyStatusBar() {
        //状态栏白底黑字
        if ("activity.LoginActivity".equals(getLocalClassName())
                || "activity.WelcomeActivity".equals(getLocalClassName())
                || "activity.OrderDetailActivity".equals(getLocalClassName())
                || "activity.EditBikeActivity".equals(getLocalClassName())) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            StatusBarUtil.setLightStatusBar(this, R.color.white);
        } else { //透明状态栏
            StatusBarUtil.setTranslucentStatus(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApp.eventBus.post(new BusEvent(1020, null));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // pageName is null here unless a subclass sets it before onResume.
        TCAgent.onPageStart(this, pageName);
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, pageName);
        isResumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 应用已退到后台
        if (!AppUtils.isAppForeground()) {
            MainActivity.orderPromptEnabled = true;
            MyApp.eventBus.post(new BusEvent(1021, null));
        }
    }
}
