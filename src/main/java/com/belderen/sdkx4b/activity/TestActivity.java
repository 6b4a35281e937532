/*
 * Debug screen that switches the HTTP host between a hard-coded production host and an editable
 * development host, and toggles a simulated location whose coordinates and city code are held in
 * public static fields. refreshServerState and refreshLocationState redraw each section from
 * ServerConfig, UpdateLatLongService and those static fields after every change, enabling the
 * inputs only in development or simulated mode. Pressing GO in an input applies its value at once;
 * the copy buttons put the login token or the JPush registration id on the clipboard.
 * onEventMainThread keeps the real-location inputs current while simulation is off.
 */
package com.belderen.sdkx4b.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.ServerConfig;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.service.UpdateLatLongService;

public class TestActivity extends EventActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private LinearLayout rootLayout;
    private TextView switchServerStateView;
    private EditText switchServerHostInput;
    private TextView modifyLocationStateView;
    private EditText longitudeInput;
    private EditText latitudeInput;
    private EditText cityCodeInput;
    private TextView tokenView;
    private TextView jpushIdView;

    /**
     * These are static, so the mock values and the flag outlive this page for the life of the
     * process; mockCityCode stays null until first set.
     */
    public static double mockLongitude = 0;
    public static double mockLatitude = 0;
    public static String mockCityCode;

    public static boolean simulateLocation = false;

    private ClipboardManager clipboardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        initViews();
        initData();
        setListeners();
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        switchServerStateView = (TextView) findViewById(R.id.switch_server_state);
        switchServerHostInput = (EditText) findViewById(R.id.switch_server_host);
        modifyLocationStateView = (TextView) findViewById(R.id.modify_location_state);
        longitudeInput = (EditText) findViewById(R.id.modify_location_longtitude);
        latitudeInput = (EditText) findViewById(R.id.modify_location_latitude);
        cityCodeInput = (EditText) findViewById(R.id.modify_location_citycode);
        tokenView = (TextView) findViewById(R.id.token);
        jpushIdView = (TextView) findViewById(R.id.jpush_id);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void initData() {

        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_test));
        refreshServerState();
        refreshLocationState();
        tokenView.setText(Preferences.getToken());
        jpushIdView.setText(JPushInterface.getRegistrationID(this));
    }

    private void setListeners() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.switch_server).setOnClickListener(this);
        switchServerHostInput.setOnEditorActionListener(this);
        findViewById(R.id.modify_location).setOnClickListener(this);
        longitudeInput.setOnEditorActionListener(this);
        latitudeInput.setOnEditorActionListener(this);
        cityCodeInput.setOnEditorActionListener(this);
        findViewById(R.id.copy_token).setOnClickListener(this);
        findViewById(R.id.copy_jpush_id).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                AppUtils.finishWithAnim(this);
                break;
            case R.id.switch_server:

                // 当前是正式服，切换到开发服
                if ("http://203.0.113.10:8082".equals(ServerConfig.currentHost)) {

                    // Switching to development uses the stored developmentHost rather than the
                    // text box, which is disabled while in production.
                    ServerConfig.setHost(ServerConfig.developmentHost);
                    AppUtils.showCenterToast(R.string.test_switch_server_success_development);
                    Preferences.setApplyDevelopmentServer(true);

                } else {

                    // 当前是开发服，切换到正式服
                    ServerConfig.developmentHost = switchServerHostInput.getText().toString();
                    ServerConfig.setHost("http://203.0.113.10:8082");
                    AppUtils.showCenterToast(R.string.test_switch_server_success_production);
                    Preferences.setApplyDevelopmentServer(false);
                }
                refreshServerState();
                break;
            case R.id.modify_location:

                // Turning simulation on keeps the previous mock values, which refreshLocationState
                // then shows; on first use that is 0, 0 and a null city code.
                if (!simulateLocation) {

                    // 开启模拟定位
                    simulateLocation = true;
                    AppUtils.showCenterToast(R.string.test_modify_location_success_simulated);

                } else {

                    // 关闭模拟定位
                    mockLongitude = parseCoordinate(longitudeInput.getText().toString());
                    mockLatitude = parseCoordinate(latitudeInput.getText().toString());
                    mockCityCode = cityCodeInput.getText().toString();
                    simulateLocation = false;
                    AppUtils.showCenterToast(R.string.test_modify_location_success_real);
                }
                refreshLocationState();
                break;
            case R.id.copy_token:
                clipboardManager.setPrimaryClip(ClipData.newPlainText("token", tokenView.getText()));
                AppUtils.showCenterToast(R.string.test_copy_token_success);
                break;
            case R.id.copy_jpush_id:
                clipboardManager.setPrimaryClip(ClipData.newPlainText("jpush_id", jpushIdView.getText()));
                AppUtils.showCenterToast(R.string.test_copy_jpush_id_success);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // Branches on the focused view, not on v, to decide which field's GO press this is.
            switch (getCurrentFocus().getId()) {
                case R.id.switch_server_host:
                    ServerConfig.developmentHost = switchServerHostInput.getText().toString();
                    // GO in the host box both stores the text as developmentHost and applies it
                    // immediately.
                    ServerConfig.setHost(ServerConfig.developmentHost);
                    AppUtils.showCenterToast(R.string.test_switch_server_success_development_modify);
                    break;
                case R.id.modify_location_longtitude:
                case R.id.modify_location_latitude:
                case R.id.modify_location_citycode:
                    // GO in any one of the three location boxes stores all three values and turns
                    // simulation on.
                    mockLongitude = parseCoordinate(longitudeInput.getText().toString());
                    mockLatitude = parseCoordinate(latitudeInput.getText().toString());
                    mockCityCode = cityCodeInput.getText().toString();
                    simulateLocation = true;
                    AppUtils.showCenterToast(R.string.test_modify_location_success_simulated_modify);
                    break;
            }
        }

        // Focus moves to the root layout after every editor action, whatever the action id.
        rootLayout.requestFocus();
        return false;
    }

    /**
     * 解析经纬度，输入为空或只有"."时返回0
     */
    private double parseCoordinate(String input) throws NumberFormatException {
        double result;
        // "" and "." give 0 and "12.5" gives 12.5, while input such as "-" still reaches
        // parseDouble and throws.
        if (TextUtils.isEmpty(input) || ".".equals(input)) {
            result = 0;
        } else {
            result = Double.parseDouble(input);
        }
        return result;
    }

    private void refreshServerState() {
        // The host box shows currentHost in both states but is editable only in development.
        if ("http://203.0.113.10:8082".equals(ServerConfig.currentHost)) {
            switchServerStateView.setText(AppUtils.getString(R.string.test_switch_server_state_production));
            switchServerHostInput.setEnabled(false);
        } else {
            switchServerStateView.setText(AppUtils.getString(R.string.test_switch_server_state_development));
            switchServerHostInput.setEnabled(true);
        }

        switchServerHostInput.setText(ServerConfig.currentHost);
    }

    private void refreshLocationState() {
        if (!simulateLocation) {
            modifyLocationStateView.setText(AppUtils.getString(R.string.test_modify_location_state_real));
            longitudeInput.setEnabled(false);
            latitudeInput.setEnabled(false);
            cityCodeInput.setEnabled(false);
            // In real mode the inputs are read-only and mirror the service's last fix, including
            // the city code of lastLocation.
            longitudeInput.setText("" + UpdateLatLongService.lastLongitude);
            latitudeInput.setText("" + UpdateLatLongService.lastLatitude);
            cityCodeInput.setText(UpdateLatLongService.lastLocation.getCityCode());
        } else {
            modifyLocationStateView.setText(AppUtils.getString(R.string.test_modify_location_state_simulated));
            longitudeInput.setEnabled(true);
            latitudeInput.setEnabled(true);
            cityCodeInput.setEnabled(true);
            // In simulated mode the inputs are editable and show the stored mock values.
            longitudeInput.setText("" + mockLongitude);
            latitudeInput.setText("" + mockLatitude);
            cityCodeInput.setText(mockCityCode);
        }
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        switch (event.getCode()) {
            case 1001:
                // Updates only while simulation is off, so typed mock values are never
                // overwritten.
                if (!simulateLocation) {
                    longitudeInput.setText("" + UpdateLatLongService.lastLongitude);
                    latitudeInput.setText("" + UpdateLatLongService.lastLatitude);
                    cityCodeInput.setText(UpdateLatLongService.lastLocation.getCityCode());
                }
                break;
        }

        handleEvent(event, false);
    }
}
