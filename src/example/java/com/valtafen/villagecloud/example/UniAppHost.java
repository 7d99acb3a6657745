// The uni-app host's part, as the modules meet it: it registers the native modules from the app's
// dcloud_uniplugins.json, creates each when first called with a WXSDKInstance on the activity,
// calls the methods marked for JavaScript, and hands the modules the activity's results and end.
package com.valtafen.villagecloud.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UniAppHost {
    private final Activity activity;
    private final Map<String, String> moduleClasses = new LinkedHashMap<>();
    private final Map<String, WXModule> modules = new LinkedHashMap<>();

    public UniAppHost(Activity activity) throws Exception {
        this.activity = activity;
        // A missing dcloud_uniplugins.json in the assets makes open throw, so no host is built.
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : config.getJSONArray("nativePlugins")) {
                for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject plugin = (JSONObject) entry;
                    // Only entries of type "module" are kept; a repeated name keeps the last
                    // class.
                    if ("module".equals(plugin.getString("type"))) {
                        moduleClasses.put(plugin.getString("name"), plugin.getString("class"));
                    }
                }
            }
        }
    }

    /**
     * Built on first use, then the same instance answers every later call, so its state carries
     * over between calls.
     */
    public WXModule module(String name) throws ReflectiveOperationException {
        WXModule module = modules.get(name);
        if (module == null) {
            String className = moduleClasses.get(name);
            if (className == null) {
                throw new ClassNotFoundException("no module registered as " + name);
            }
            // Needs an accessible no-argument constructor.
            module = (WXModule) Class.forName(className).getDeclaredConstructor().newInstance();
            // Set before the module is stored, so no caller ever sees it without an instance.
            module.mWXSDKInstance = new WXSDKInstance(activity);
            modules.put(name, module);
        }
        return module;
    }

    /** Calls the module's method marked for JavaScript; one without parameters gets none. */
    public void call(String name, String method, JSONObject args, UniJSCallback callback) throws Exception {
        WXModule module = module(name);
        // getMethods sees public methods only; overloads are not told apart, and the first match
        // found is invoked.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(method)
                    && (candidate.isAnnotationPresent(JSMethod.class) || candidate.isAnnotationPresent(UniJSMethod.class))) {
                // A method with parameters must take exactly (args, callback); its own exceptions
                // arrive wrapped in InvocationTargetException.
                candidate.invoke(module, candidate.getParameterCount() == 0 ? new Object[0] : new Object[] {args, callback});
                return;
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    /**
     * Every module created so far gets every result, whatever its request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityDestroy() {
        for (WXModule module : modules.values()) {
            module.onActivityDestroy();
        }
    }

    /**
     * Starts an activity of the app as WeChat does, by an intent resolved through the manifest;
     * null when the manifest has no such activity.
     */
    public static Activity startAsWeChat(Context context, String component) throws ClassNotFoundException {
        // component starts with a dot, e.g. ".wxapi.WXEntryActivity", and follows the package
        // name.
        Intent intent = new Intent().setClassName(context.getPackageName(), context.getPackageName() + component);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            return null;
        }
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }
}
