package com.valtafen.villagecloud.testing;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A JS callback that records every answer a module gives it. */
public class RecordingCallback implements UniJSCallback {
    /**
     * Copy-on-write so module threads can add while the test reads.
     */
    public final List<JSONObject> answers = new CopyOnWriteArrayList<>();

    @Override
    public void invoke(Object data) {
        // An answer that is not a JSONObject fails this cast.
        answers.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }

    public JSONObject last() {
        // Throws when nothing has been answered yet.
        return answers.get(answers.size() - 1);
    }

    /** Waits up to ten seconds for work on another thread; fails when it does not come. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
