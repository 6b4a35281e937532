/*
 * Only errCode and three codes here; WeChat's BaseResp also carries errStr and defines more codes.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's response base class (sign-in and billing): the result code the
 * app reads. The stand-in IWXAPI's handleIntent gives the answer to a pay request as one.
 */
public abstract class BaseResp {
    public int errCode;

    public static class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_COMM = -1;
        public static final int ERR_USER_CANCEL = -2;
    }
}
