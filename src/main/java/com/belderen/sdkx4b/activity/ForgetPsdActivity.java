/*
 * Resets a forgotten password in two steps: first a verification code is requested for a phone
 * number, then the phone, code and new password are sent together. Text watchers enable the
 * identify button while the phone number is valid, and the submit button while all three fields
 * pass their checks. Replies arrive as BusEvent codes in onEventMainThread. Codes 20 and 100 lock
 * the phone field and start a 60-second countdown that blocks a new code request until it ends,
 * and code 23 shows a short message and then closes the screen.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.TimedToastDialog;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.FrameTextView;

public class ForgetPsdActivity extends EventActivity {

    private EditText phoneInput, codeInput, passwordInput;
    private FrameTextView identifyButton, submitButton;
    /**
     * Built in setupTitleAndTimer, started only by codes 20 and 100, and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_psd);
        pageName = "wangjimima";

        initViews();

        setupTitleAndTimer();
        setupListeners();
    }

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.phone);
        codeInput = (EditText) findViewById(R.id.identify_code);
        passwordInput = (EditText) findViewById(R.id.password);
        identifyButton = (FrameTextView) findViewById(R.id.identify);
        submitButton = (FrameTextView) findViewById(R.id.submit);
    }

    private void setupTitleAndTimer() {
        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_forget_psd));

        // Counts down 60 seconds in 1-second ticks.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, rounded down: 59500 ms left shows 59.
                identifyButton.textView.setText(AppUtils.formatString(R.string.register_identifying,
                        millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Unlocks the phone field and identify button that the reply locked.
                phoneInput.setEnabled(true);
                identifyButton.setEnabled(true);
                identifyButton.textView.setText(AppUtils.getString(R.string.register_identify));
            }
        };
    }

    private void setupListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(ForgetPsdActivity.this);
            }
        });

        // Shared by the code and password fields; submit needs a valid phone number, at least 4
        // code characters and a password that AppUtils.isPasswordLength accepts.
        final TextWatcher formWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppUtils.isPhoneNumber(phoneInput.getText().toString())
                        && codeInput.getText().length() >= 4 &&
                        AppUtils.isPasswordLength(passwordInput.getText().toString())) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        codeInput.addTextChangedListener(formWatcher);
        passwordInput.addTextChangedListener(formWatcher);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Phone edits also affect submit, so the shared check runs again before the
                // identify button is updated.
                formWatcher.onTextChanged(s, start, before, count);
                if (AppUtils.isPhoneNumber(s.toString())) {
                    identifyButton.setEnabled(true);
                } else {
                    identifyButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        identifyButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The countdown does not start here; it starts only when the reply event arrives.
                showLoading();
                HttpManager.sendResetCode(phoneInput.getText().toString());
            }
        });

        submitButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                String password = passwordInput.getText().toString();
                // A password made only of digits or only of letters is rejected here with a dialog
                // and is never sent.
                if (TextUtils.isDigitsOnly(password) ||
                        AppUtils.isLetterOnly(password)) {
                    AppUtils.showDialog(ForgetPsdActivity.this, R.string.password_only_digits,
                            R.string.alertdialog_got_it, null,
                            -1, null, true);
                } else {
                    showLoading();
                    HttpManager.resetPassword(phoneInput.getText().toString(),
                            codeInput.getText().toString(), passwordInput.getText().toString());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending ticks so they cannot update the button after the screen is gone.
        countDownTimer.cancel();
    }

    @Override
    public void onEventMainThread(BusEvent busEvent) {
        boolean handled = true;
        switch (busEvent.getCode()) {

            // The phone field stays locked while the code is counting down, so the number that was
            // sent cannot change; onFinish unlocks it.
            case 20:
                phoneInput.setEnabled(false);
                identifyButton.setEnabled(false);
                countDownTimer.start();
                AppUtils.showCenterToast(R.string.forget_psd_get_identify);
                break;
            case 21:
                AppUtils.showToast((String) busEvent.getData(), Gravity.TOP);
                break;
            // Offers to open registration with the typed phone number passed along; this screen
            // stays open underneath.
            case 22:
                AppUtils.showDialog(this, (String) busEvent.getData(),
                        AppUtils.getString(R.string.login_goto_registered),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ForgetPsdActivity.this, RegisterActivity.class);
                                intent.putExtra("phone", phoneInput.getText().toString());
                                startActivity(intent);
                            }
                        }, AppUtils.getString(R.string.alertdialog_no), null, false);
                break;
            case 23:
                AppUtils.createTimedDialog(this, R.string.forget_psd_reset_password_success,
                        1500L, new TimedToastDialog.TimeoutListener() {
                            @Override
                            public void onTimeout() {
                                AppUtils.finishWithAnim(ForgetPsdActivity.this);
                            }
                        }, false);
                break;
            case 24:
                AppUtils.showToast((String) busEvent.getData(), Gravity.TOP);
                break;
            // Same lock and countdown as code 20, but shows the server's own message.
            case 100:
                phoneInput.setEnabled(false);
                identifyButton.setEnabled(false);
                countDownTimer.start();
                AppUtils.showToast((String) busEvent.getData(), Gravity.TOP);
                break;

            default:
                handled = false;
                break;
        }
        handleEvent(busEvent, handled);
    }

}
