// Stand-in for the uni-app host's callback into the app's JavaScript; the same calls as Weex's.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
