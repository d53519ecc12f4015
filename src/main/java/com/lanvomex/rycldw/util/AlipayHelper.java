/*
 * Calls PayTask.payV2 on a new named thread per payment. It reads resultStatus and memo from the
 * returned map and invokes exactly one Callback method on the activity's UI thread. The method
 * returns at once, and the outcome arrives only through the callback.
 */
package com.lanvomex.rycldw.util;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 调起支付宝 App 支付: 在后台线程执行 PayTask.payV2(订单串由后台生成), 按 resultStatus 回调, 回调在主线程。
 * 9000 支付成功; 6001 用户取消; 其余(8000 处理中、4000 失败、6002 网络错误等)为失败。
 */
public final class AlipayHelper {

    private static final String TAG = "AlipayHelper";

    public interface Callback {
        void onSuccess();

        void onCanceled();

        void onFailure(String message);
    }

    private AlipayHelper() {
    }

    public static void pay(Activity activity, String orderInfo, Callback callback) {
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            // A null map leaves both status and memo null, which ends in onFailure with the text
            // "resultStatus=null".
            String status = result != null ? result.get("resultStatus") : null;
            String memo = result != null ? result.get("memo") : null;
            LogUtil.i(TAG, "支付结果: resultStatus=" + status);
            activity.runOnUiThread(() -> {
                if ("9000".equals(status)) {
                    callback.onSuccess();
                } else if ("6001".equals(status)) {
                    callback.onCanceled();
                } else {
                    // The memo text is preferred; a missing or empty memo falls back to the raw
                    // status value.
                    callback.onFailure(memo != null && !memo.isEmpty() ? memo : "resultStatus=" + status);
                }
            });
        }, "AlipayHelper").start();
    }
}
