// The start: the uni-app host's part under Robolectric, driven from standard input. Each line
// "Name.method {json}" calls that module; "start .wxapi.WXEntryActivity" starts that activity
// as WeChat would. Each callback prints "Name.method -> {result}".
package com.valtafen.villagecloud.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric's runner builds the Android sandbox that the activity and modules need, so main runs
 * this class through JUnit instead of calling run directly.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UniAppHostExample.class);
        // Each failure's trace is printed, and the exit status is 0 only when the run succeeded,
        // so a script can tell a failed session.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Threads alive before the session are remembered, so the join at the end waits only for
        // threads started during it.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // The device: external storage, and all-files access granted to the app.
        ShadowEnvironment.addExternalDir("external");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With this app-op allowed, a module that checks all-files access goes on at once instead
        // of opening the settings screen for a result.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        UniAppHost host = new UniAppHost(activity);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Splits only at the first run of whitespace, so spaces inside the JSON stay with it:
            // "VideoCoverPlug.setVideoPath {"time": 2}" gives the call name and the whole object.
            String[] parts = line.split("\\s+", 2);
            try {
                // A start line with no component has no parts[1]; the index exception reaches the
                // last catch and prints as a failure, as does a call name without a dot at
                // call[1].
                if (parts[0].equals("start")) {
                    Activity started = UniAppHost.startAsWeChat(activity, parts[1]);
                    System.out.println(line + " -> " + (started == null ? "no such activity"
                            : started.isFinishing() ? "finished" : "running"));
                    continue;
                }
                String[] call = parts[0].split("\\.", 2);
                JSONObject args = parts.length > 1 ? JSON.parseObject(parts[1]) : new JSONObject();
                // The printer is labelled with the call's name, so answers that come later from
                // another thread still show which call they belong to.
                host.call(call[0], call[1], args, printer(parts[0]));
                // The user comes back from any screen a module opened for a result.
                for (ShadowActivity.IntentForResult opened;
                        (opened = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                    System.out.println(parts[0] + " opened " + opened.intent.getAction());
                    // Each screen opened for a result is answered as cancelled with no data, in
                    // turn, so a module waiting on it gives its refusal answer before the next
                    // line is read.
                    host.onActivityResult(opened.requestCode, Activity.RESULT_CANCELED, null);
                }
            } catch (InvocationTargetException e) {
                // Reflection wraps what the module method threw; its cause is the module's own
                // exception.
                System.out.println(parts[0] + " failed: " + e.getCause());
            } catch (Exception e) {
                System.out.println(parts[0] + " failed: " + e);
            }
        }
        host.onActivityDestroy();
        // Work the modules started (an upload, a cache clean-up) finishes before the end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The current thread is skipped because joining itself would never return; daemon
            // threads are not waited for, and threads started after this snapshot are not seen.
            if (!before.contains(thread) && !thread.isDaemon() && thread != Thread.currentThread()) {
                thread.join();
            }
        }
    }

    private static UniJSCallback printer(String call) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(call + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }
}
