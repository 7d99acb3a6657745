package com.valtafen.villagecloud.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付异步回调
 */

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
