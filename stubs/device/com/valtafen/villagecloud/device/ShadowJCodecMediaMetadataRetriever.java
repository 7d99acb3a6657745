// Stand-in for the device's media decoder behind MediaMetadataRetriever: a Robolectric shadow
// that decodes the file with JCodec. The bitrate comes from the file's size and duration, a frame
// from the video at the asked time. For the tests and the start only; registered in
// robolectric.properties.
package com.valtafen.villagecloud.device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowJCodecMediaMetadataRetriever {
    private File file;

    @Implementation
    protected void setDataSource(String path) {
        file = new File(path);
    }

    @Implementation
    protected String extractMetadata(int keyCode) throws IOException, JCodecException {
        // Other keys give null here, unlike Android, which also reports e.g. duration.
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_BITRATE) {
            return null;
        }
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            double seconds = FrameGrab.createFrameGrab(channel).getVideoTrack().getMeta().getTotalDuration();
            return String.valueOf((long) (file.length() * 8 / seconds));
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) throws IOException, JCodecException {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            // option is ignored here; Android uses it to pick the frame.
            Picture picture = FrameGrab.createFrameGrab(channel).seekToSecondPrecise(timeUs / 1e6).getNativeFrame();
            if (picture == null) {
                return null;
            }
            BufferedImage image = AWTUtil.toBufferedImage(picture);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
    }

    @Implementation
    protected void release() {
    }
}
