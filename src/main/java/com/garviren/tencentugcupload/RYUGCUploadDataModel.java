/*
 * Turns the upload SDK's publish results into JSON objects for the JavaScript side, copying each
 * field under the same key; one shared instance serves both the video and the media result.
 */
package com.garviren.tencentugcupload;

import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentugcupload.videoupload.TXUGCPublishTypeDef;

/**
 * 上传结果转换为JS端的数据
 */
public class RYUGCUploadDataModel {

    private static final RYUGCUploadDataModel INSTANCE = new RYUGCUploadDataModel();

    public static RYUGCUploadDataModel getInstance() {
        return INSTANCE;
    }

    /**
     * Fields the result leaves null, such as coverURL when no cover was uploaded, are put as null,
     * and fastjson by default leaves such keys out when the object is serialised.
     */
    public JSONObject jsVideoPublishResult(TXUGCPublishTypeDef.TXPublishResult result) {
        JSONObject json = new JSONObject();
        json.put("retCode", result.retCode);
        json.put("descMsg", result.descMsg);
        json.put("videoId", result.videoId);
        json.put("videoURL", result.videoURL);
        json.put("coverURL", result.coverURL);
        return json;
    }

    public JSONObject jsMediaPublishResult(TXUGCPublishTypeDef.TXMediaPublishResult result) {
        JSONObject json = new JSONObject();
        json.put("retCode", result.retCode);
        json.put("descMsg", result.descMsg);
        json.put("mediaId", result.mediaId);
        json.put("mediaURL", result.mediaURL);
        return json;
    }
}
