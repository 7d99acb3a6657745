/*
 * Drives the RYUGCUpload module through UniAppHost the way JavaScript calls it, checking its
 * answers and listener events. Each test gets a fresh host and a temporary folder set as
 * TXUGCPublishOptCenter's storage property. Uploads run on their own thread, so tests poll the
 * listener with RecordingCallback.waitFor. The server-auth test starts RefusingAuthServer on a
 * free port and points RYUGCUploadUtils at it through its system property, clearing that
 * afterwards.
 */
package com.garviren.tencentugcupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentugcupload.auth.RefusingAuthServer;
import com.garviren.tencentugcupload.videoupload.impl.TXUGCPublishOptCenter;
import com.sun.net.httpserver.HttpServer;
import com.valtafen.villagecloud.example.UniAppHost;
import com.valtafen.villagecloud.testing.RecordingCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RYUGCUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UniAppHost host;
    private File input;
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        host = new UniAppHost(Robolectric.buildActivity(Activity.class).setup().get());
        System.setProperty(TXUGCPublishOptCenter.STORAGE_PROPERTY, folder.newFolder("vod").getPath());
        // 200 KiB plus 17 is 204817 bytes, so the stub's 64 KiB chunks give four progress events,
        // at 65536, 131072, 196608 and 204817, the last chunk a partial one; the fixed seed keeps
        // the content the same on every run.
        bytes = new byte[200 * 1024 + 17];
        new Random(7).nextBytes(bytes);
        input = folder.newFile("clip.mp4");
        Files.write(input.toPath(), bytes);
    }

    @After
    public void tearDown() {
        System.clearProperty(TXUGCPublishOptCenter.STORAGE_PROPERTY);
    }

    private JSONObject call(String method, String args) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        host.call("RYUGCUpload", method, JSON.parseObject(args), callback);
        // Only the last answer is returned; a method that answers nothing synchronously makes
        // last() fail on an empty list.
        return callback.last();
    }

    /** Uploads the input and returns the listener's answers once it completes. */
    private RecordingCallback upload(String kind, String pathKey) throws Exception {
        assertEquals(true, call("init", "{\"userId\":\"u1\",\"signature\":\"s\"}").get("status"));
        RecordingCallback listener = new RecordingCallback();
        // The listener's first answer is the registration's own status; the events follow it in
        // the same list.
        host.call("RYUGCUpload", "set" + kind + "Listener", new JSONObject(), listener);
        assertEquals(true, listener.last().get("status"));
        JSONObject args = new JSONObject();
        args.put(pathKey, input.getPath());
        args.put("signature", "s");
        assertEquals(true, call("publish" + kind, args.toJSONString()).get("status"));
        // Waits until an answer beyond the registration carries a result, the mark of the
        // completion event.
        RecordingCallback.waitFor(() -> listener.answers.size() > 1 && listener.last().containsKey("result"));
        return listener;
    }

    /** Progress up to the file's size, then a completion whose URL holds the input's bytes. */
    private void assertUploaded(RecordingCallback listener, String progressEvent, String completeEvent, String urlKey)
            throws Exception {
        // The completion is the last answer, so the one before it is the final progress event,
        // which must report the whole file.
        JSONObject lastProgress = listener.answers.get(listener.answers.size() - 2);
        assertEquals(progressEvent, lastProgress.getString("eventType"));
        assertEquals(bytes.length, lastProgress.getLongValue("uploadBytes"));
        assertEquals(bytes.length, lastProgress.getLongValue("totalBytes"));
        JSONObject complete = listener.last();
        assertEquals(completeEvent, complete.getString("eventType"));
        JSONObject result = complete.getJSONObject("result");
        assertEquals(0, result.getIntValue("retCode"));
        String url = result.getString(urlKey);
        assertTrue(url, url.startsWith("file://"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(url.substring("file://".length())).toPath()));
    }

    @Test
    public void initNeedsUserId() throws Exception {
        // Without userId, init answers code 110, and a listener cannot then be set either.
        assertEquals(110, call("init", "{}").getIntValue("code"));
        assertEquals(110, call("setVideoListener", "{}").getIntValue("code"));
    }

    @Test
    public void serverAuthIsRefusedSoCancelStaysLocked() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer server = RefusingAuthServer.start(0);
        System.setProperty(RYUGCUploadUtils.SERVER_PROPERTY, "http://localhost:" + server.getAddress().getPort());
        try {
            // init still answers status true; the refusal shows later, when cancelPublish stays
            // locked.
            assertEquals(true, call("init", "{\"userId\":\"u1\",\"isServerAuth\":true,\"appId\":42}").get("status"));
            assertTrue(RefusingAuthServer.lastRequest, RefusingAuthServer.lastRequest.startsWith("/app/ugcupload/auth "));
            JSONObject sent = JSON.parseObject(RefusingAuthServer.lastRequest.substring("/app/ugcupload/auth ".length()));
            assertEquals("com.valtafen.villagecloud", sent.getString("packageName"));
            assertEquals(42, sent.getIntValue("appId"));
            assertEquals(110, call("cancelPublish", "{}").getIntValue("code"));
        } finally {
            System.clearProperty(RYUGCUploadUtils.SERVER_PROPERTY);
            server.stop(0);
        }
    }

    @Test
    public void publishVideoUploadsTheFile() throws Exception {
        RecordingCallback listener = upload("Video", "videoPath");
        assertUploaded(listener, "onPublishProgress", "onPublishComplete", "videoURL");
    }

    @Test
    public void publishVideoAnswersBadInputWithItsCode() throws Exception {
        call("init", "{\"userId\":\"u1\"}");
        // Without a signature the module answers 110; with one but a path that is not a file it
        // answers -5, the same code the upload stub's check returns for that case.
        assertEquals(110, call("publishVideo", "{\"videoPath\":\"" + input.getPath() + "\"}").getIntValue("code"));
        assertEquals(-5, call("publishVideo", "{\"videoPath\":\"" + input.getPath() + ".missing\",\"signature\":\"s\"}")
                .getIntValue("code"));
    }

    @Test
    public void destroyDuringAnUploadStillDeliversItsCompletion() throws Exception {
        call("init", "{\"userId\":\"u1\",\"signature\":\"s\"}");
        RecordingCallback listener = new RecordingCallback() {
            @Override
            public void invoke(Object data) {
                super.invoke(data);
                // Answer 1 is the listener registration and answer 2 the first progress event, so
                // destroy is called on the upload thread while chunks remain.
                if (answers.size() == 2) { // the first progress: the upload is still running
                    try {
                        call("destroy", "{}");
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        host.call("RYUGCUpload", "setVideoListener", new JSONObject(), listener);
        call("publishVideo", "{\"videoPath\":\"" + input.getPath() + "\",\"signature\":\"s\"}");
        RecordingCallback.waitFor(() -> listener.last().containsKey("result"));
        // retCode 0 means the copy ran to its end; in the stub a cancelled copy completes with 1.
        assertEquals(0, listener.last().getJSONObject("result").getIntValue("retCode"));
    }

    @Test
    public void publishMediaUploadsTheFile() throws Exception {
        RecordingCallback listener = upload("Media", "mediaPath");
        assertUploaded(listener, "onMediaPublishProgress", "onMediaPublishComplete", "mediaURL");
    }
}
