// Stand-in for DCloud's WeChat payment callback base. Billing is not rebuilt: the activity that
// WeChat starts with a payment result finishes and never reports a payment as made.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always cancels without reading the intent, unlike DCloud's base, which passes WeChat's
        // payment response on.
        setResult(RESULT_CANCELED);
        finish();
    }
}
