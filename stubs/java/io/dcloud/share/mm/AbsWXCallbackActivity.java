// Stand-in for DCloud's WeChat sign-in callback base. Sign-in is not rebuilt: the activity that
// WeChat starts with a login result takes it and finishes.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes without reading the intent, unlike DCloud's base, which passes WeChat's
        // response on.
        finish();
    }
}
