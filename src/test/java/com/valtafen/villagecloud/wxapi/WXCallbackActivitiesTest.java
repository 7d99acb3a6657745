/*
 * Checks that the WeChat login and pay callback activities can be started the way WeChat starts
 * them, by an intent resolved through the app's manifest, and that each finishes itself once
 * created.
 */
package com.valtafen.villagecloud.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valtafen.villagecloud.example.UniAppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

    @Test
    public void loginCallbackStartsFromItsIntentAndFinishes() throws Exception {
        // A component missing from the manifest gives null, which fails the instanceof check as
        // well.
        Activity activity = UniAppHost.startAsWeChat(RuntimeEnvironment.getApplication(), ".wxapi.WXEntryActivity");
        assertTrue(activity instanceof WXEntryActivity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payCallbackStartsFromItsIntentAndFinishes() throws Exception {
        Activity activity = UniAppHost.startAsWeChat(RuntimeEnvironment.getApplication(), ".wxapi.WXPayEntryActivity");
        assertTrue(activity instanceof WXPayEntryActivity);
        assertTrue(activity.isFinishing());
    }
}
