/*
 * Unlike Alipay's, payV2 runs no payment and ignores its arguments, answering 6001 unless a status
 * was set.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay payment task (billing). With no Alipay to pay through, payV2 answers
 * resultStatus 6001 (cancelled, not paid). Only a test sets another answer, through
 * setNextResultStatus, for the next payV2 call alone.
 */
public class PayTask {
    private static volatile String nextResultStatus;

    public PayTask(Activity activity) {
    }

    /** For tests: the resultStatus (e.g. "9000") that the next payV2 call answers. */
    public static void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = nextResultStatus;
        nextResultStatus = null;
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status != null ? status : "6001");
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
