/*
 * No Req here, and Resp keeps only code; WeChat's Resp also carries state.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's sign-in messages: only the response the app reads.
 */
public class SendAuth {

    public static class Resp extends BaseResp {
        public String code;
    }
}
