package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base class (sign-in and billing), the type IWXAPI.sendReq
 * takes.
 */
public abstract class BaseReq {
}
