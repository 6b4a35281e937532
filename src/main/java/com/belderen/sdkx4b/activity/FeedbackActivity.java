/*
 * Collects a free-text feedback message and sends it with HttpManager.sendMessage, and the reply
 * comes back as a BusEvent. A text watcher keeps the submit button enabled only while the field
 * holds text. Code 74 shows the returned message for 1.5 seconds and then closes the screen. Code
 * 75 shows the message in a dialog and leaves the screen open, so the text can be sent again.
 */
package com.belderen.sdkx4b.activity;

import android.os.Bundle;
import android.text.Editable;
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

public class FeedbackActivity extends EventActivity {

    private EditText contentInput;
    private FrameTextView submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        pageName = "yijianfankui";

        initViews();
        setupTitle();
        setupListeners();
    }

    private void initViews() {
        contentInput = (EditText) findViewById(R.id.content);
        submitButton = (FrameTextView) findViewById(R.id.submit);
    }

    private void setupTitle() {
        ((TextView) findViewById(R.id.title)).setText(
                AppUtils.getString(R.string.title_activity_feedback));
    }

    private void setupListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(FeedbackActivity.this);
            }
        });


        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables submit, so input made only of spaces can be sent;
                // clearing the field disables it again.
                if (contentInput.getText().toString().length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showLoading();
                // The text is sent exactly as typed, with no trimming.
                HttpManager.sendMessage(contentInput.getText().toString());
            }
        });

    }

    @Override
    public void onEventMainThread(BusEvent busEvent) {
        boolean handled = true;
        switch (busEvent.getCode()) {
            case 74:
                // The dialog times out after 1500 ms, and its listener then finishes the activity.
                AppUtils.createTimedDialog(FeedbackActivity.this, (String) busEvent.getData(), 1500L,
                        new TimedToastDialog.TimeoutListener() {
                            @Override
                            public void onTimeout() {
                                AppUtils.finishWithAnim(FeedbackActivity.this);
                            }
                        }, false);
                break;
            case 75:
                AppUtils.showDialog(this, (String) busEvent.getData(),
                        AppUtils.getString(R.string.alertdialog_pos), null, null, null, false);
                break;
            default:
                handled = false;
                break;
        }
        // The flag is false for every code other than 74 and 75.
        handleEvent(busEvent, handled);
    }
}
