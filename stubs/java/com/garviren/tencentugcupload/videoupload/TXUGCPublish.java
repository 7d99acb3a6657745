// Replacement for Tencent Cloud VOD's upload SDK (the uploader): an upload copies the file, and
// the cover if given, in chunks into the local folder that stands for VOD storage, on a thread of
// its own, reporting each chunk as progress and completing with the stored file's id and URL.
package com.garviren.tencentugcupload.videoupload;

import android.content.Context;

import com.garviren.tencentugcupload.videoupload.impl.TXUGCPublishOptCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class TXUGCPublish {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final String userId;
    private volatile TXUGCPublishTypeDef.ITXVideoPublishListener videoListener;
    private volatile TXUGCPublishTypeDef.ITXMediaPublishListener mediaListener;
    private Thread upload;
    private volatile boolean cancelled;

    private interface Progress {
        void report(long uploadBytes, long totalBytes);
    }

    public TXUGCPublish(Context context, String userId) {
        this.userId = userId;
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        videoListener = listener;
    }

    public void setListener(TXUGCPublishTypeDef.ITXMediaPublishListener listener) {
        mediaListener = listener;
    }

    public synchronized int publishVideo(TXUGCPublishTypeDef.TXPublishParam param) {
        int code = check(param.videoPath, param.signature);
        if (code != 0) {
            return code;
        }
        start(() -> {
            TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
            try {
                File folder = newUploadFolder();
                result.videoId = folder.getName();
                result.videoURL = store(param.videoPath, param.fileName, folder, (sent, total) -> {
                    TXUGCPublishTypeDef.ITXVideoPublishListener listener = videoListener;
                    if (listener != null) listener.onPublishProgress(sent, total);
                });
                if (param.coverPath != null && !param.coverPath.isEmpty()) {
                    result.coverURL = store(param.coverPath, null, folder, (sent, total) -> { });
                }
                result.descMsg = "publish success";
            } catch (IOException e) {
                result.retCode = 1;
                result.descMsg = e.getMessage();
            }
            TXUGCPublishTypeDef.ITXVideoPublishListener listener = videoListener;
            if (listener != null) listener.onPublishComplete(result);
        });
        return 0;
    }

    public synchronized int publishMedia(TXUGCPublishTypeDef.TXMediaPublishParam param) {
        int code = check(param.mediaPath, param.signature);
        if (code != 0) {
            return code;
        }
        start(() -> {
            TXUGCPublishTypeDef.TXMediaPublishResult result = new TXUGCPublishTypeDef.TXMediaPublishResult();
            try {
                File folder = newUploadFolder();
                result.mediaId = folder.getName();
                result.mediaURL = store(param.mediaPath, param.fileName, folder, (sent, total) -> {
                    TXUGCPublishTypeDef.ITXMediaPublishListener listener = mediaListener;
                    if (listener != null) listener.onMediaPublishProgress(sent, total);
                });
                result.descMsg = "publish success";
            } catch (IOException e) {
                result.retCode = 1;
                result.descMsg = e.getMessage();
            }
            TXUGCPublishTypeDef.ITXMediaPublishListener listener = mediaListener;
            if (listener != null) listener.onMediaPublishComplete(result);
        });
        return 0;
    }

    /** Stops the running upload, which then completes with a non-zero code. */
    public void canclePublish() {
        cancelled = true;
    }

    private int check(String path, String signature) {
        if (upload != null && upload.isAlive()) {
            return -1;
        }
        if (path == null || path.isEmpty()) {
            return -2;
        }
        // Only a missing or empty signature is refused here; Tencent's uploader hands the
        // signature to the VOD service, which rejects one it cannot verify, while this stub
        // accepts any non-empty string.
        if (signature == null || signature.isEmpty()) {
            return -4;
        }
        return new File(path).isFile() ? 0 : -5;
    }

    private void start(Runnable work) {
        cancelled = false;
        upload = new Thread(work, "vod-upload");
        upload.start();
    }

    private File newUploadFolder() throws IOException {
        File folder = new File(new File(TXUGCPublishOptCenter.getInstance().storageDir(), userId),
                UUID.randomUUID().toString());
        if (!folder.mkdirs()) {
            throw new IOException("storage not writable: " + folder);
        }
        return folder;
    }

    private String store(String path, String fileName, File folder, Progress progress) throws IOException {
        File source = new File(path);
        File target = new File(folder, fileName == null || fileName.isEmpty() ? source.getName() : fileName);
        long total = source.length();
        long sent = 0;
        byte[] chunk = new byte[CHUNK_SIZE];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            for (int n; (n = in.read(chunk)) > 0; ) {
                if (cancelled) {
                    throw new IOException("upload cancelled");
                }
                out.write(chunk, 0, n);
                sent += n;
                progress.report(sent, total);
            }
        }
        return "file://" + target.getAbsolutePath();
    }
}
