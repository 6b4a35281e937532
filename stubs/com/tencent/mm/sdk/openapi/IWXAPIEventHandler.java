/*
 * Declares onResp only; WeChat's handler also has onReq for requests that come from WeChat.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's handler of WeChat's answers: IWXAPI.handleIntent hands it the
 * answer.
 */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
