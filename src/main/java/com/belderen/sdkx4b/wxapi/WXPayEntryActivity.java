/*
 * Receives the WeChat Pay result and forwards it to the app's event bus as event 1005 with the
 * response attached. It relies on MyApp.weChatApi already being set up, and it closes as soon as
 * the answer is posted.
 */
package com.belderen.sdkx4b.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.core.BusEvent;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付回调界面：WeChat starts it with the pay answer, which goes to the bus as event 1005
 * (PaymentActivity shows it); then it closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent reads the result from the starting Intent and calls back into this handler,
        // which is how onResp is reached.
        MyApp.weChatApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // The full BaseResp goes as the payload, so the listener for 1005 reads the error code
        // itself.
        MyApp.eventBus.post(new BusEvent(1005, resp));
        finish();
    }
}
