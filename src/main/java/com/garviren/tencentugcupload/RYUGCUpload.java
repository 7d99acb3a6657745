/*
 * Exposes Tencent short-video upload to uni-app JavaScript as a module. init builds the uploader
 * for a user and can verify the app against a server, which unlocks server-fetched signatures and
 * extra upload options. The publish methods build a parameter object and hand it to the uploader,
 * then answer at once with success or an error code. Progress and completion arrive later through
 * the JS callback stored by the matching set*Listener call. All methods share the publish
 * instance, the isAuth flag and the two stored callbacks, so init must run before any listener or
 * publish call. Every reply is either {status:true} or {code, msg}.
 */
package com.garviren.tencentugcupload;

import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentugcupload.videoupload.TXUGCPublish;
import com.garviren.tencentugcupload.videoupload.TXUGCPublishTypeDef;
import com.garviren.tencentugcupload.videoupload.impl.TXUGCPublishOptCenter;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * -------------------------------------------------------------------
 *
 * @desc 腾讯短视频上传
 * -------------------------------------------------------------------
 */
public class RYUGCUpload extends UniModule {

    /**
     * Created by init from the supplied userId and cleared by destroy. While it is null, the
     * listener and publish methods answer with code 110.
     */
    private TXUGCPublish publish;
    /**
     * Set only from the server check in init. It decides whether a missing signature can be
     * fetched from the server, whether optional upload fields are honoured, and whether
     * cancelPublish is allowed.
     */
    private Boolean isAuth = false;
    /**
     * Kept-alive JS callback that receives video progress and completion events. While it is null,
     * those events are dropped by the listener's guards.
     */
    private UniJSCallback videoListenCallback;
    /**
     * Same role as videoListenCallback, but for media uploads.
     */
    private UniJSCallback mediaListenCallback;

    /**
     * 初始化
     * @param options 初始化参数, json格式, 配置属性如下:
     * {
     *      userId: '', // 腾讯云直播的用户id
     *      // 超级签名参数
     *      isServerAuth: true, // 可选字段, 是否需要服务端平台验证权限
     *      appId: '', // 可选字段, 服务端平台保存的应用id
     *      authPath: '', // 可选字段, 服务端平台验证appId的接口路径（相对路径）
     *      signature: '', // 可选字段，超级签名，推荐本地保存超级签名放在init
     * }
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        // 1、服务端验证是否授权
        isAuth = false;
        // Verification runs only when isServerAuth is present and true and appId is given.
        // Otherwise isAuth keeps the false set just above, so a later init without these keys
        // drops an earlier authorisation.
        if (options.containsKey("isServerAuth") && options.getBooleanValue("isServerAuth")) {
            if (options.containsKey("appId")) {
                // The app's package name is sent together with the appId and the module name as
                // the body of the server check.
                String packageName = mWXSDKInstance.getContext().getPackageName();
                int appId = options.getIntValue("appId");

                JSONObject params = new JSONObject();
                params.put("appId", appId);
                params.put("packageName", packageName);
                params.put("module", "ugcupload");

                // Default relative path, used when authPath is not supplied.
                String authPath = "/app/ugcupload/auth";
                if (options.containsKey("authPath")) {
                    authPath = options.getString("authPath");
                }

                // The server's answer becomes the module's authorisation state for every later
                // call until the next init.
                isAuth = RYUGCUploadUtils.getInstance().checkAuth(authPath, params);
            }
        }

        // 2、实例化腾讯云短视频对象
        if (!options.containsKey("userId")) {
            // This returns before publish is created, so isAuth is already set but
            // every listener and publish call answers 110 until an init succeeds.
            callbackParam(callback, "userId参数为必填");
            return;
        }
        String userId = options.getString("userId");
        // Each init that reaches this line replaces any earlier uploader. Listeners attached to
        // the old one are not re-attached here, so set*Listener has to be called again after init.
        publish = new TXUGCPublish(mWXSDKInstance.getContext(), userId);

        // 3、初始化短视频服务
        String signature = "";
        // An explicit signature wins. Without one, a server signature is fetched only when
        // authorised; otherwise an empty string is passed to prepareUpload.
        if (options.containsKey("signature")) {
            signature = options.getString("signature");
        } else {
            if (isAuth) {
                // 服务端获取超级签名
                signature = RYUGCUploadUtils.getInstance().getSignature("/app/ugcupload/getSignature");
            }
        }
        // init reports success after this call whichever signature source was used, including the
        // empty one.
        TXUGCPublishOptCenter.getInstance().prepareUpload(signature);

        callbackSucc(callback);
    }

    /**
     * 销毁腾讯云短视频初始化实例
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    public void destroy(JSONObject options, UniJSCallback callback) {
        // Only the uploader is cleared. Callbacks and isAuth stay as they are until the next
        // init or the next remove call.
        publish = null;
        callbackSucc(callback);
    }

    /**
     * 监听短视频上传过程
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    public void setVideoListener(JSONObject options, UniJSCallback callback) {
        if (publish == null) {
            callbackParam(callback, "请先调用init初始化");
            return;
        }
        // Held in a field rather than captured by the listener, so removeVideoListener can silence
        // the listener later by clearing it.
        videoListenCallback = callback;
        publish.setListener(getVideoPublishListener());

        JSONObject result = new JSONObject();
        result.put("status", true);
        // invokeAndKeepAlive keeps the JS callback usable, because the same callback later
        // receives every progress and completion event.
        callback.invokeAndKeepAlive(result);
    }

    private TXUGCPublishTypeDef.ITXVideoPublishListener getVideoPublishListener() {
        return new TXUGCPublishTypeDef.ITXVideoPublishListener() {
            @Override
            public void onPublishProgress(long uploadBytes, long totalBytes) {
                // This guard is what lets removeVideoListener stop delivery while the listener
                // itself stays attached to the uploader.
                if (videoListenCallback == null) return;

                JSONObject result = new JSONObject();
                result.put("eventType", "onPublishProgress");
                // Byte counts are passed through unchanged. For example, 5242880 of 10485760 lets
                // the page show 50%.
                result.put("uploadBytes", uploadBytes);
                result.put("totalBytes", totalBytes);
                videoListenCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
                if (videoListenCallback == null) return;

                // The shared data model is used, so an upload that completes after destroy still
                // reports its result.
                JSONObject jsResult = RYUGCUploadDataModel.getInstance().jsVideoPublishResult(result);
                JSONObject jsData = new JSONObject();
                jsData.put("eventType", "onPublishComplete");
                jsData.put("result", jsResult);

                videoListenCallback.invokeAndKeepAlive(jsData);
            }
        };
    }

    @UniJSMethod(uiThread = false)
    public void removeVideoListener(JSONObject options, UniJSCallback callback) {
        if (videoListenCallback != null) {
            videoListenCallback = null;
        }

        callbackSucc(callback);
    }

    /**
     * 发布视频, 异步接口, 完成后通过监听回调
     *
     * @param options 发布所需参数
     *     signature 若设置，则优先级最高，高于isServerAuth|appId组合方式
     *     videoPath 视频路径 必填字段
     *
     *     coverPath 封面图片路径 可选字段
     *     fileName 上传的文件名 可选字段，通常不设置
     *     enableResume 是否支持断点续传 可选字段
     *     enableHttps 是否 enable https 协议上传 可选字段
     */
    @UniJSMethod(uiThread = false)
    public void publishVideo(JSONObject options, UniJSCallback callback) {
        if (publish == null) {
            callbackParam(callback, "请先调用init初始化");
            return;
        }
        if (!options.containsKey("videoPath")) {
            callbackParam(callback, "videoPath参数为必填");
            return;
        }
        String videoPath = options.getString("videoPath");
        String signature = "";
        // Signature precedence: first the option, then a server-fetched signature when isAuth is
        // true. Without either, the call ends with code 110 before anything is uploaded.
        if (options.containsKey("signature")) {
            signature = options.getString("signature");
        } else {
            if (isAuth) {
                // 服务端获取超级签名
                signature = RYUGCUploadUtils.getInstance().getSignature("/app/ugcupload/getSignature");
            } else {
                callbackParam(callback, "signature参数为必填");
                return;
            }
        }
        TXUGCPublishTypeDef.TXPublishParam publishParam = new TXUGCPublishTypeDef.TXPublishParam();
        publishParam.signature = signature;
        publishParam.videoPath = videoPath;

        // coverPath, fileName, enableResume and enableHttps are read only for authorised apps. For
        // other apps they are ignored and the param object's own defaults apply.
        if (isAuth) {
            if (options.containsKey("coverPath")) {
                publishParam.coverPath = options.getString("coverPath");
            }
            if (options.containsKey("fileName")) {
                publishParam.fileName = options.getString("fileName");
            }
            if (options.containsKey("enableResume")) {
                publishParam.enableResume = options.getBooleanValue("enableResume");
            }
            if (options.containsKey("enableHttps")) {
                publishParam.enableHttps = options.getBooleanValue("enableHttps");
            }
        }

        // A non-zero code means the uploader refused the task at once. The result of an accepted
        // upload arrives later through the video listener.
        int code = publish.publishVideo(publishParam);
        // Generic message for codes not matched below. For example, code -3 is returned with this
        // message, while -4 is returned with the invalid-signature message; the code itself is
        // passed through unchanged.
        String msg = "发布失败";
        if (code == 0) {
            callbackSucc(callback);
            return;
        } else {
            if (code == -1) {
                msg = "有未完成的上传任务";
            }
            if (code == -2) {
                msg = "参数值非法";
            }
            if (code == -4) {
                msg = "签名非法";
            }
            if (code == -5) {
                msg = "视频文件非法";
            }
        }
        callbackFail(callback, code, msg);
    }

    /**
     * 监听媒资老视频上传过程
     */
    @UniJSMethod(uiThread = false)
    public void setMediaListener(JSONObject options, UniJSCallback callback) {
        if (publish == null) {
            callbackParam(callback, "请先调用init初始化");
            return;
        }
        // Held in its own field so removeMediaListener can silence media events without touching
        // the video callback.
        mediaListenCallback = callback;
        publish.setListener(getMediaPublishListener());

        JSONObject result = new JSONObject();
        result.put("status", true);
        callback.invokeAndKeepAlive(result);
    }

    private TXUGCPublishTypeDef.ITXMediaPublishListener getMediaPublishListener() {
        return new TXUGCPublishTypeDef.ITXMediaPublishListener() {
            @Override
            public void onMediaPublishProgress(long uploadBytes, long totalBytes) {
                if (mediaListenCallback == null) return;

                JSONObject result = new JSONObject();
                result.put("eventType", "onMediaPublishProgress");
                result.put("uploadBytes", uploadBytes);
                result.put("totalBytes", totalBytes);
                mediaListenCallback.invokeAndKeepAlive(result);
            }

            @Override
            public void onMediaPublishComplete(TXUGCPublishTypeDef.TXMediaPublishResult result) {
                if (mediaListenCallback == null) return;

                // The shared data model turns the completion result into a JS object before it is
                // wrapped with its event type.
                JSONObject jsResult = RYUGCUploadDataModel.getInstance().jsMediaPublishResult(result);
                JSONObject jsData = new JSONObject();
                jsData.put("eventType", "onMediaPublishComplete");
                jsData.put("result", jsResult);

                mediaListenCallback.invokeAndKeepAlive(jsData);
            }
        };
    }

    @UniJSMethod(uiThread = false)
    public void removeMediaListener(JSONObject options, UniJSCallback callback) {
        if (mediaListenCallback != null) {
            mediaListenCallback = null;
        }

        callbackSucc(callback);
    }

    /**
     * 上传视频到媒资系统
     * @param options
     *     signature 若设置，则优先级最高，高于isServerAuth|appId组合方式
     *     mediaPath 媒体文件路径 必填字段
     * 
     *     fileName 上传视频上云时的文件名称 可选字段
     *     enableResume 是否支持断点续传 可选字段
     *     enableHttps 是否 enable https 协议上传 可选字段
     */
    @UniJSMethod(uiThread = false)
    public void publishMedia(JSONObject options, UniJSCallback callback) {
        if (publish == null) {
            callbackParam(callback, "请先调用init初始化");
            return;
        }
        if (!options.containsKey("mediaPath")) {
            callbackParam(callback, "mediaPath参数为必填");
            return;
        }
        String mediaPath = options.getString("mediaPath");
        String signature = "";
        if (options.containsKey("signature")) {
            signature = options.getString("signature");
        } else {
            if (isAuth) {
                // 服务端获取超级签名
                signature = RYUGCUploadUtils.getInstance().getSignature("/app/ugcupload/getSignature");
            } else {
                callbackParam(callback, "signature参数为必填");
                return;
            }
        }

        TXUGCPublishTypeDef.TXMediaPublishParam mediaParam = new TXUGCPublishTypeDef.TXMediaPublishParam();
        mediaParam.signature = signature;
        mediaParam.mediaPath = mediaPath;

        // As in publishVideo, the optional fields apply only to authorised apps; media uploads
        // take no cover path.
        if (isAuth) {
            if (options.containsKey("fileName")) {
                mediaParam.fileName = options.getString("fileName");
            }
            if (options.containsKey("enableResume")) {
                mediaParam.enableResume = options.getBooleanValue("enableResume");
            }
            if (options.containsKey("enableHttps")) {
                mediaParam.enableHttps = options.getBooleanValue("enableHttps");
            }
        }

        // Codes map to messages as in publishVideo, except that -5 names the media file instead of
        // the video file.
        int code = publish.publishMedia(mediaParam);
        String msg = "发布失败";
        if (code == 0) {
            callbackSucc(callback);
            return;
        } else {
            if (code == -1) {
                msg = "有未完成的上传任务";
            }
            if (code == -2) {
                msg = "参数值非法";
            }
            if (code == -4) {
                msg = "签名非法";
            }
            if (code == -5) {
                msg = "媒体文件非法";
            }
        }
        callbackFail(callback, code, msg);
    }

    /**
     * 取消发布
     */
    @UniJSMethod(uiThread = false)
    public void cancelPublish(JSONObject options, UniJSCallback callback) {
        // Cancelling is limited to authorised apps; other callers get code 110 and the uploader is
        // not touched.
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Any exception thrown by the uploader is reported with code 911 and its localized message
        // instead of success.
        try {
            publish.canclePublish();
        } catch (Exception e) {
            callbackFail(callback, e.getLocalizedMessage());
            return;
        }
        callbackSucc(callback);
    }

    // =========================插件错误和成功回调============================
    private void callbackParam(UniJSCallback callback, int code, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        callback.invoke(result);
    }

    private void callbackParam(UniJSCallback callback, String msg) {
        callbackParam(callback, 110, msg);
    }

    /**
     * keepAlive selects invokeAndKeepAlive, which lets the JS callback be called again, while
     * plain invoke is for one-shot replies. Both shorter overloads pass false.
     */
    private void callbackSucc(UniJSCallback callback, Boolean status, Boolean keepAlive) {
        JSONObject result = new JSONObject();
        result.put("status", status);
        if (keepAlive) {
            callback.invokeAndKeepAlive(result);
        } else {
            callback.invoke(result);
        }
    }

    private void callbackSucc(UniJSCallback callback, Boolean status) {
        callbackSucc(callback, status, false);
    }

    private void callbackSucc(UniJSCallback callback) {
        callbackSucc(callback, true, false);
    }

    /**
     * Builds the same {code, msg} payload as callbackParam; only the default code of the short
     * overload differs.
     */
    private void callbackFail(UniJSCallback callback, int code, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        callback.invoke(result);
    }

    private void callbackFail(UniJSCallback callback, String msg) {
        callbackFail(callback, 911, msg);
    }
}
