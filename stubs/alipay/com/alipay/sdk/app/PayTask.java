/*
 * STAND-IN, not the Alipay SDK. Alipay is a payment (billing) service and is not rebuilt here:
 * this class only lets the app's own payment code run. payV2 takes no money and, unless a test has
 * asked otherwise for the next call, answers "6001" (the payer cancelled), so nothing is ever
 * paid in a run or by the app itself. A paid answer that a test asks for first hands the order to
 * the test's stand-in for Alipay's notice to the backend, as Alipay notifies the backend itself.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class PayTask {

    private static volatile String nextResultStatus = null;
    private static volatile Consumer<String> nextPaidNotice = null;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the next payV2 call answers with this resultStatus (e.g. "9000" paid); with
     * "9000" it first hands its order string to paidNotice, the test's Alipay notice (or null: none).
     */
    public static void answerNextPayForTest(String resultStatus, Consumer<String> paidNotice) {
        nextResultStatus = resultStatus;
        nextPaidNotice = paidNotice;
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = nextResultStatus != null ? nextResultStatus : "6001";
        Consumer<String> paidNotice = nextPaidNotice;
        nextResultStatus = null;
        nextPaidNotice = null;
        if ("9000".equals(status) && paidNotice != null) {
            paidNotice.accept(orderInfo);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", "6001".equals(status) ? "用户取消" : "");
        result.put("result", "9000".equals(status) ? orderInfo : "");
        return result;
    }
}
