/*
 * Shows the app version and a logo that doubles as a hidden entry point. Five taps on the logo,
 * before any long press has counted, show a toast with the CHANNEL meta-data. A long press
 * advances unlockStage only when it equals the tap count. Reaching stage 3 opens TestActivity and
 * keeps it open to later long presses.
 */
package com.belderen.sdkx4b.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.BaseActivity;

/**
 * 版本信息页面
 *
 */
public class VersionActivity extends BaseActivity {
    /**
     * Static, so once the unlock sets it, it stays true for later instances in the same process;
     * it starts from the stored development-server flag.
     */
    private static boolean testEnabled = Preferences.isApplyDevelopmentServer();

    private ImageView logoView;
    private TextView versionView;

    /**
     * Counts logo taps for the life of the screen and is never reset.
     */
    private int clickCount = 0;
    private int unlockStage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        pageName = "banbenshuoming";
        initViews();
        bindTexts();
        bindListeners();
    }
    private void initViews() {
        logoView = (ImageView) findViewById(R.id.logo);
        versionView = (TextView) findViewById(R.id.version);
    }

    private void bindTexts() {
        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_version));
        versionView.setText(AppUtils.formatString(R.string.app_version_in_version, "3.0.1"));
    }

    private void bindListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(VersionActivity.this);
            }
        });
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // Only the fifth tap shows the toast, and only while no long press has advanced
                // the stage.
                if (unlockStage == 0 && clickCount == 5) {
                    AppUtils.showCenterToast(R.string.version_channel, AppUtils.getMetaData("CHANNEL"));
                }
            }
        });
        logoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (testEnabled) {
                    AppUtils.startActivity(VersionActivity.this, TestActivity.class);
                } else {
                    // The stage moves only when it equals the tap count. Long press (0 taps) gives
                    // 1, then tap and long press gives 2, then tap and long press gives 3 and
                    // unlocks. Any extra tap breaks the sequence for good.
                    if (unlockStage == clickCount) unlockStage += 1;
                    if (unlockStage == 3) {
                        testEnabled = true;
                        AppUtils.startActivity(VersionActivity.this, TestActivity.class);
                    }
                }
                // Returning true consumes the long press, so the tap listener is not also fired.
                return true;
            }
        });
    }
}
