/*
 * Declares three methods; WeChat's IWXAPI also has isWXAppInstalled, openWXApp and sendResp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's API handle (sign-in and billing): registering, sending a request
 * and handing WeChat's answer, which comes in an intent, to a handler.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
