// Stand-in for ChinaUMS's UnifyPayPlugin (com.chinaums.pppay.unify), a payment service that is not
// rebuilt here. It answers unpaid: sendPayRequest logs the order (android.util.Log, tag
// "UnifyPayPlugin") and pays nothing, so the order stays unpaid wherever it was made. The app
// registers no result listener with the plugin; it learns of payments only from its backend, whose
// state a test sets when it wants a paid order.
package com.chinaums.pppay.unify;

import android.content.Context;
import android.util.Log;

public class UnifyPayPlugin {

    private static final String TAG = "UnifyPayPlugin";
    private static final UnifyPayPlugin INSTANCE = new UnifyPayPlugin();

    private UnifyPayPlugin() {
    }

    public static UnifyPayPlugin getInstance(Context context) {
        return INSTANCE;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        Log.i(TAG, "unpaid: channel " + request.payChannel + ", data " + request.payData);
    }
}
