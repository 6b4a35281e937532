/*
 * Settings screen built from fixed rows. Back finishes the screen with an animation, four rows
 * each open one account screen through openOnClick, and the logout row starts MainActivity with a
 * boolean "logout" extra instead of logging out here.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.BaseActivity;
import com.belderen.sdkx4b.util.ThrottledClickListener;

/**
 * Settings, opened from the More tab. Each row opens one account screen; the last one logs out.
 */
public class SetupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        pageName = "shezhi";

        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_setup));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(SetupActivity.this);
            }
        });
        openOnClick(R.id.personal_info_layout, PersonalInfoActivity.class);
        openOnClick(R.id.change_psd_layout, ChangePsdActivity.class);
        openOnClick(R.id.feedback_layout, FeedbackActivity.class);
        openOnClick(R.id.contact_us_layout, ContactUsActivity.class);
        // Logging out goes through MainActivity's "logout" extra, as the forced logout does: it
        // clears Preferences and opens the login screen.
        findViewById(R.id.logout_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The extra is the only signal sent; this screen itself clears no state.
                Intent intent = new Intent(SetupActivity.this, MainActivity.class);
                intent.putExtra("logout", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Binds a throttled click on rowId that starts screen. screen is final so the anonymous
     * listener can capture it, and each call binds its own listener.
     */
    private void openOnClick(int rowId, final Class<?> screen) {
        findViewById(rowId).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AppUtils.startActivity(SetupActivity.this, screen);
            }
        });
    }
}
