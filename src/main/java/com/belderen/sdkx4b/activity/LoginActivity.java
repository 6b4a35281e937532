/*
 * Drives the login screen: it binds the phone and password fields, keeps the clear buttons and
 * login button in step with what is typed, and sends a password login with the push registration
 * ID. Launch and new intents both pass through onNewIntent, which can show a forced-logout dialog,
 * open registration, and refill the stored username. Bus events decide what follows a login
 * attempt: open registration with the returned token and state, go to the main screen, or show a
 * message. A double back press within two seconds closes the screen.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.broadcast.JPushReceiver;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.AlertDialog;
import com.belderen.sdkx4b.model.MechanicModel;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.FrameTextView;

/**
 * 登录页面
 */
public class LoginActivity extends EventActivity {


    /**
     * 手机号
     */
    private EditText phoneInput;

    /**
     * 密码
     */
    private EditText passwordInput;

    /**
     * 立即注册
     */
    private TextView registerText;

    /**
     * 忘记密码
     */
    private TextView forgetPasswordText;

    /**
     * 清空手机号
     */
    private ImageView phoneClearButton;

    /**
     * 清空密码
     */
    private ImageView passwordClearButton;

    /**
     * 登录
     */
    private FrameTextView loginButton;

    /**
     * 强退弹框
     */
    private AlertDialog logoutDialog;

    /**
     * 最后一次点击back的系统时间
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        pageName  = "denglu";
        // Order matters: listeners are attached before onNewIntent refills the phone field, so
        // that setText fires the watcher and sets the clear button and login button state for the
        // prefilled number.
        initViews();
        initRegisterDrawable();
        initListeners();

        // Handles the launch intent's extras the same way as intents delivered later.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("forcibleLogout", false)) {
            // The dialog is built once and reused, and it is shown only when not already visible,
            // so repeated forced-logout intents never stack copies.
            if (logoutDialog == null) {
                logoutDialog = AppUtils.showDialog(this, AppUtils.getString(R.string.forcible_logout), AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
            }
            if (!logoutDialog.getDialog().isShowing()) {
                logoutDialog.show();
            }
        }

        // Opening registration leaves this screen under it in the back stack, so returning from
        // registration lands here.
        if (intent.getBooleanExtra("register", false)) {
            startActivity(new Intent(this, RegisterActivity.class));
        }

        // 自动填写原有的用户名
        phoneInput.setText(Preferences.getUsername());
    }


    // 绑定页面控件
    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.phone);
        passwordInput = (EditText) findViewById(R.id.password);
        registerText = (TextView) findViewById(R.id.register);
        forgetPasswordText = (TextView) findViewById(R.id.forget_password);
        phoneClearButton = (ImageView) findViewById(R.id.phone_clear);
        passwordClearButton = (ImageView) findViewById(R.id.password_clear);
        loginButton = (FrameTextView) findViewById(R.id.login);
    }

    /**
     * 创建立即注册的图片
     */

    private void initRegisterDrawable() {
        // Resources.getDrawable(int) without a theme argument is deprecated on newer API levels
        // but still returns the drawable.
        Drawable into_register = getResources().getDrawable(R.mipmap.into_register);
        // 调整大小 采用dp单位
        into_register.setBounds(0, AppUtils.dp2px(0.5f), AppUtils.dp2px(7), AppUtils.dp2px(12.5f));
        // setCompoundDrawables uses the bounds set above rather than intrinsic ones: left 0, top
        // 0.5dp, right 7dp, bottom 12.5dp gives an icon 7dp wide and 12dp tall, nudged down 0.5dp.
        registerText.setCompoundDrawables(null, null, into_register, null);
    }

    private void initListeners() {

        // 跳转到版本页面
        findViewById(R.id.logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.startActivity(LoginActivity.this, VersionActivity.class);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // 监听文字的变化,显示清空按钮并改变登录按钮的可用状态
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // One watcher serves both fields and re-checks both on any change, so editing
                // either field updates both clear buttons.
                if (TextUtils.isEmpty(phoneInput.getText())) {
                    phoneClearButton.setVisibility(View.GONE);
                } else {
                    phoneClearButton.setVisibility(View.VISIBLE);
                }

                if (TextUtils.isEmpty(passwordInput.getText())) {
                    passwordClearButton.setVisibility(View.GONE);
                } else {
                    passwordClearButton.setVisibility(View.VISIBLE);
                }

                // Both checks must pass, for example a valid phone number with an empty password
                // leaves login disabled.
                if (AppUtils.isPhoneNumber(phoneInput.getText().toString())
                        && AppUtils.isPasswordLength(passwordInput.getText().toString())) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        phoneInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);

        // 手机号清空
        phoneClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing triggers the watcher, which hides this button again and disables login.
                phoneInput.setText(null);
                phoneInput.requestFocus();
            }
        });

        // 密码清空
        passwordClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setText(null);
                passwordInput.requestFocus();
            }
        });

        // 登录
        loginButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                String registrationId = JPushInterface.getRegistrationID(LoginActivity.this);
                // Without a push registration ID no request is sent, and only a dialog is shown.
                if (TextUtils.isEmpty(registrationId)) {
                    AppUtils.showDialog(LoginActivity.this, R.string.login_registration_id_empty, R.string.alertdialog_pos,
                            null, -1, null, false);
                } else {
                    // The loading indicator is started here; the call returns nothing to this
                    // listener, and this activity reacts to login results only in
                    // onEventMainThread.
                    showLoading();
                    HttpManager.loginByPassword(
                            phoneInput.getText().toString(),
                            passwordInput.getText().toString(),
                            registrationId);
                }

            }
        });

        // 立即注册
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(LoginActivity.this, RegisterActivity.class);
            }
        });

        // 忘记密码
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(LoginActivity.this, ForgetPsdActivity.class);
            }
        });
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        // Starts true and becomes false only for unmatched codes; handleEvent then gets whether
        // this screen recognised the event.
        boolean isHandle = true;
        switch (event.getCode()) {
            case 1:
                // Clears the notification identified by 4 through the receiver before moving on.
                JPushReceiver.cancelNotification(this, 4);

                MechanicModel mechanicModel = (MechanicModel) event.getData();
                // States 0 to 3 open registration with the token and state. State 4 opens the main
                // screen and closes this one. Any other state does nothing beyond cancelling the
                // notification.
                switch (mechanicModel.getState()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        Intent toAuthenticationIntent = new Intent(this, RegisterActivity.class);
                        toAuthenticationIntent.putExtra("token", mechanicModel.getToken());
                        toAuthenticationIntent.putExtra("state", mechanicModel.getState());
                        startActivity(toAuthenticationIntent);
                        break;
                    case 4:
                        startActivity(new Intent(this, MainActivity.class));
                        // finish precedes overridePendingTransition so the custom scale and fade
                        // animation applies to this closing transition.
                        finish();
                        overridePendingTransition(R.anim.scale_alpha_activity_in, R.anim.scale_alpha_activity_out);
                        break;
                }
                break;
            // Data is cast to String here, so code 2 and code 3 events must carry a message
            // string.
            case 2:
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_pos), null, null, null, false);
                break;
            case 3:
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.login_goto_registered),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 跳转到注册页面
                                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                                // Uses the stored username, not the text currently in the phone
                                // field.
                                intent.putExtra("phone", Preferences.getUsername());
                                AppUtils.startActivity(LoginActivity.this, intent);
                            }
                        }, AppUtils.getString(R.string.alertdialog_no), null, false);
                break;
            case 16:
                Intent intent = new Intent(this, LoginActivity.class);
                // The extra makes the intent handling show the forced-logout dialog.
                intent.putExtra("forcibleLogout", true);

                startActivity(intent);
                break;
            default:
                isHandle = false;
                break;
        }
        // Always called, whether or not a case matched.
        handleEvent(event, isHandle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Compares with the last recorded press. With a press at 10000 ms, another at 11500 ms
            // gives 1500, which is not over 2000, so the screen finishes. A gap of exactly 2000
            // also finishes.
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {// 超过2秒才按下back键,进行退出确认提示
                AppUtils.showBottomToast(R.string.main_exit_tip);
                lastBackPressTime = System.currentTimeMillis();
            } else {// 如果2秒内两次按下back键,退出应用程序
                finish();
            }
            // Back is consumed in both branches, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
