// Replacement for Tencent Cloud VOD's upload SDK (its types): the parameters, results and
// listeners of an upload into the local folder that stands for VOD storage.
package com.garviren.tencentugcupload.videoupload;

public class TXUGCPublishTypeDef {

    public static class TXPublishParam {
        public String signature;
        public String videoPath;
        public String coverPath;
        /** The stored file's name; the video's own name when not set. */
        public String fileName;
        public boolean enableResume = true;
        public boolean enableHttps;
    }

    public static class TXMediaPublishParam {
        public String signature;
        public String mediaPath;
        /** The stored file's name; the media file's own name when not set. */
        public String fileName;
        public boolean enableResume = true;
        public boolean enableHttps;
    }

    public static class TXPublishResult {
        /** 0 when the upload completed. */
        public int retCode;
        public String descMsg;
        public String videoId;
        public String videoURL;
        public String coverURL;
    }

    public static class TXMediaPublishResult {
        /** 0 when the upload completed. */
        public int retCode;
        public String descMsg;
        public String mediaId;
        public String mediaURL;
    }

    public interface ITXVideoPublishListener {
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }

    public interface ITXMediaPublishListener {
        void onMediaPublishProgress(long uploadBytes, long totalBytes);

        void onMediaPublishComplete(TXMediaPublishResult result);
    }
}
