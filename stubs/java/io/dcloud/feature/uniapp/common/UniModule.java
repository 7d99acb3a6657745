// Stand-in for the uni-app host's module base; it shares the Weex module's instance and hooks.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.common.WXModule;

public class UniModule extends WXModule {
}
