package com.valtafen.villagecloud.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

/**
 * 微信登录异步回调
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
