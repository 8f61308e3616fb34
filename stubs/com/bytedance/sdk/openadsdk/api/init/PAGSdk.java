// Stand-in for the Pangle SDK (ad service, not used here): only its start-up callback type is
// used by the app.
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGSdk {

    private PAGSdk() {
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }
}
