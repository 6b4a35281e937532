/*
 * Password change screen. One text watcher re-checks both fields on every edit and enables the
 * confirm button only while both pass AppUtils.isPasswordLength. Tapping confirm rejects a new
 * password made only of digits or only of letters with a dialog; otherwise it shows loading and
 * sends the old and new passwords. Result code 72 shows the returned message for 1500 ms and then
 * closes the screen, while code 73 shows the returned text in a dialog and leaves the screen open.
 */
package com.belderen.sdkx4b.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

public class ChangePsdActivity extends EventActivity {

    private EditText oldPsd, newPsd;
    private FrameTextView sureChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_psd);
        pageName = "xiugaimima";
        initViews();
        setupTitle();
        setListeners();
    }

    private void initViews() {
        oldPsd = (EditText) findViewById(R.id.old_psd);
        newPsd = (EditText) findViewById(R.id.new_psd);
        sureChange = (FrameTextView) findViewById(R.id.sure_change);
    }

    private void setupTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(AppUtils.getString(R.string.title_activity_change_psd));
    }

    private void setListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(ChangePsdActivity.this);
            }
        });

        // The same watcher is attached to both fields and reads both texts rather than the changed
        // text s, so editing either field re-evaluates the pair.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppUtils.isPasswordLength(oldPsd.getText().toString())
                        && AppUtils.isPasswordLength(newPsd.getText().toString())) {
                    sureChange.setEnabled(true);
                } else {
                    sureChange.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        oldPsd.addTextChangedListener(textWatcher);
        newPsd.addTextChangedListener(textWatcher);

        sureChange.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                String newPassword = newPsd.getText().toString();
                // For example "123456" (all digits) or "abcdef" (all letters) gets the dialog and
                // no request, while "abc123" is sent.
                if (TextUtils.isDigitsOnly(newPassword) || AppUtils.isLetterOnly(newPassword)) {
                    AppUtils.showDialog(ChangePsdActivity.this, R.string.password_only_digits, R.string.alertdialog_got_it, null, -1, null, true);
                } else {
                    showLoading();
                    HttpManager.changePassword(oldPsd.getText().toString(), newPsd.getText().toString());
                }
            }
        });
    }

    @Override
    public void onEventMainThread(BusEvent e) {
        boolean handled = false;
        switch (e.getCode()) {
            case 72:
                // The event data is cast to String and shown for 1500 ms; the screen finishes only
                // from the timeout callback.
                AppUtils.createTimedDialog(this, (String) e.getData(), 1500, new TimedToastDialog.TimeoutListener() {
                    @Override
                    public void onTimeout() {
                        AppUtils.finishWithAnim(ChangePsdActivity.this);
                    }
                }, false);
                handled = true;
                break;
            case 73:
                // The screen stays open after this dialog, so the user can correct the input and
                // try again.
                AppUtils.showDialog(this, (String) e.getData(), AppUtils.getString(R.string.alertdialog_pos), null, null, null, false);
                handled = true;
                break;
        }
        handleEvent(e, handled);
    }
}
