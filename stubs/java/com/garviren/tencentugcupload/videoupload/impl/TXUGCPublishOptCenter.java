// Replacement for Tencent Cloud VOD's upload SDK (its upload preparation): it names and readies
// the local folder that stands for VOD storage.
package com.garviren.tencentugcupload.videoupload.impl;

import java.io.File;

public class TXUGCPublishOptCenter {
    /** The system property that sets the storage folder; the temporary folder's vod-storage by default. */
    public static final String STORAGE_PROPERTY = "vod.storage.dir";

    private static final TXUGCPublishOptCenter INSTANCE = new TXUGCPublishOptCenter();

    public static TXUGCPublishOptCenter getInstance() {
        return INSTANCE;
    }

    public File storageDir() {
        return new File(System.getProperty(STORAGE_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "vod-storage").getPath()));
    }

    /** Readies the storage for uploads signed with this signature. */
    public void prepareUpload(String signature) {
        if (signature != null && !signature.isEmpty()) {
            storageDir().mkdirs();
        }
    }
}
