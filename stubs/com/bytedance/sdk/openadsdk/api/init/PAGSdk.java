// Stand-in for the Pangle SDK (ad service, not used here): its start-up call (simplified to take
// the app id instead of a config object; it always succeeds, reported on the main thread) and
// its start-up callback type.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PAGSdk {

    private PAGSdk() {
    }

    public static void init(Context context, String appId, PAGInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::success);
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }
}
