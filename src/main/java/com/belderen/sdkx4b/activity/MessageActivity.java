/*
 * Shows the message screen's title and a back button that closes with an animation, and acts as
 * the XListView refresh listener. Refresh and load-more each post an empty message, 1 or 2, to a
 * Handler after 1500 ms, and handleMessage only passes it to the base Handler.
 */
package com.belderen.sdkx4b.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.BaseActivity;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.widget.XListView;

public class MessageActivity extends BaseActivity implements XListView.RefreshListener {
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        pageName = "xiaoxitongzhi";
        setupList();
        showTitle();
        bindBackButton();
        initHandler();
    }

    private void setupList() {
    }

    private void showTitle() {
        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_message));
    }

    private void bindBackButton() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(MessageActivity.this);
            }
        });
    }

    private void initHandler() {
        // Created on the main thread, so its messages are handled on that thread's looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onRefresh() {
        // Message 1 marks a refresh; message 2 in onLoadMore marks a load-more. Both arrive after
        // the same 1500 ms delay.
        handler.sendEmptyMessageDelayed(1, 1500);
    }

    @Override
    public void onLoadMore() {
        handler.sendEmptyMessageDelayed(2, 1500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed messages so none are delivered after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
