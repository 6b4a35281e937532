/*
 * Answers any request as a payment by starting WXPayEntryActivity; WeChat's API passes requests to
 * the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's factory. Its API is that of WeChat with nobody paying: a pay
 * request is answered, as WeChat answers, by starting the app's wxapi.WXPayEntryActivity, with a
 * cancelled answer (ERR_USER_CANCEL); handleIntent hands that answer to the handler's onResp. Only
 * a test sets another answer, through setNextPayErrCode, for the next request alone. Nobody is
 * signed in.
 */
public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static volatile Integer nextPayErrCode;

    /** For tests: the errCode (e.g. ERR_OK) that the next sendReq answers. */
    public static void setNextPayErrCode(int errCode) {
        nextPayErrCode = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            private String registeredAppId = appId;

            @Override
            public boolean registerApp(String appId) {
                registeredAppId = appId;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Integer errCode = nextPayErrCode;
                nextPayErrCode = null;
                context.startActivity(new Intent()
                        .setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_ERR_CODE, errCode != null ? errCode : BaseResp.ErrCode.ERR_USER_CANCEL));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Always a bare BaseResp, where WeChat's gives the request's own response type,
                // such as PayResp.
                BaseResp resp = new BaseResp() {
                };
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
