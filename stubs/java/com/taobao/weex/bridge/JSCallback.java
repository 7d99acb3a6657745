// Stand-in for the uni-app host's (Weex) callback into the app's JavaScript.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers the JS call; the callback is spent. */
    void invoke(Object data);

    /** Answers the JS call and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
