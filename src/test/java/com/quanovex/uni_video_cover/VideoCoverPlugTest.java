/*
 * Tests the VideoCoverPlug module through UniAppHost: setVideoPath should save the frame at the
 * asked time as a JPEG in a VideoCover folder, answer bad input with codes, and ask for all-files
 * access when the app-op is refused, while deleteCache should empty that folder. setUp writes a
 * real four-second video with JCodec, one solid colour per second, so the saved cover's colour
 * shows which second was taken.
 */
package com.quanovex.uni_video_cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.graphics.Color;
import android.os.Process;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.valtafen.villagecloud.example.UniAppHost;
import com.valtafen.villagecloud.testing.RecordingCallback;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoCoverPlugTest {
    /** One solid colour a second, four seconds. */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private UniAppHost host;
    private String videoUrl;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("external");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new UniAppHost(activity);
        // Access is allowed by default so most tests save at once; the permission tests turn it
        // off.
        allowAllFilesAccess(true);
        File video = folder.newFile("clip.mp4");
        // At one frame a second, colour i covers seconds i to i+1: 2.5 falls in blue, 0.5 in red,
        // and 5 is past the end.
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 1);
        for (int colour : COLOURS) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D graphics = image.createGraphics();
            // android.graphics.Color values are ARGB ints, and java.awt.Color reads their low 24
            // bits as RGB.
            graphics.setColor(new java.awt.Color(colour));
            graphics.fillRect(0, 0, 64, 48);
            encoder.encodeImage(image);
        }
        encoder.finish();
        videoUrl = "file://" + video.getAbsolutePath();
    }

    private void setVideoPath(String url, double time) throws Exception {
        JSONObject args = new JSONObject();
        args.put("url", url);
        args.put("time", time);
        host.call("VideoCoverPlug", "setVideoPath", args, callback);
    }

    private void allowAllFilesAccess(boolean allowed) {
        // MODE_ERRORED counts as refused, which makes the module ask for access.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The saved cover: a JPEG in the cache's VideoCover folder, whose middle is that colour. */
    private static void assertCover(JSONObject answer, int colour) throws IOException {
        assertEquals(0, answer.getIntValue("code"));
        String image = answer.getString("image");
        assertTrue(image, image.startsWith("file://") && image.endsWith(".jpg"));
        File file = new File(image.substring("file://".length()));
        assertEquals("VideoCover", file.getParentFile().getName());
        BufferedImage jpeg = ImageIO.read(file);
        int pixel = jpeg.getRGB(jpeg.getWidth() / 2, jpeg.getHeight() / 2);
        // Each channel may differ by up to 40, since video and JPEG compression shift solid
        // colours.
        assertEquals(Color.red(colour), Color.red(pixel), 40);
        assertEquals(Color.green(colour), Color.green(pixel), 40);
        assertEquals(Color.blue(colour), Color.blue(pixel), 40);
    }

    @Test
    public void savesTheFrameAtTheAskedTime() throws Exception {
        setVideoPath(videoUrl, 2.5);
        // 2.5 seconds lies in the third second, index 2, so the cover is blue.
        assertCover(callback.last(), COLOURS[2]);
    }

    @Test
    public void answersBadInputWithItsCode() throws Exception {
        // The codes: -1 for an empty url, -3 for a missing file, -4 for a time past the
        // four-second end, -2 for an empty file named .mp4 that is no video.
        setVideoPath("", 1);
        assertEquals(-1, callback.last().getIntValue("code"));
        setVideoPath(videoUrl + ".missing", 1);
        assertEquals(-3, callback.last().getIntValue("code"));
        setVideoPath(videoUrl, 5);
        assertEquals(-4, callback.last().getIntValue("code"));
        setVideoPath("file://" + folder.newFile("text.mp4").getAbsolutePath(), 1);
        assertEquals(-2, callback.last().getIntValue("code"));
    }

    @Test
    public void asksForAllFilesAccessThenSavesWhenItIsGranted() throws Exception {
        allowAllFilesAccess(false);
        setVideoPath(videoUrl, 0.5);
        // With access refused, the module opens the all-files settings screen for this package for
        // a result and answers nothing yet.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, opened.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.intent.getDataString());
        assertTrue(callback.answers.isEmpty());

        allowAllFilesAccess(true);
        // Granting access before the result arrives lets the module go on and save the frame at
        // 0.5 s, which is red.
        host.onActivityResult(opened.requestCode, Activity.RESULT_OK, null);
        assertCover(callback.last(), COLOURS[0]);
    }

    @Test
    public void answersWhenAllFilesAccessIsRefused() throws Exception {
        allowAllFilesAccess(false);
        setVideoPath(videoUrl, 0.5);
        // Cancelled with access still refused, the module answers -5.
        host.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(-5, callback.last().getIntValue("code"));
    }

    @Test
    public void deleteCacheEmptiesTheCoverFolder() throws Exception {
        setVideoPath(videoUrl, 1.5);
        // The folder of the first saved cover is the one deleteCache must empty.
        File covers = new File(callback.last().getString("image").substring("file://".length())).getParentFile();
        // deleteCache gets no arguments and no callback, and the test polls for the empty folder
        // rather than checking at once.
        host.call("VideoCoverPlug", "deleteCache", null, null);
        RecordingCallback.waitFor(() -> covers.list().length == 0);
    }
}
