package com.garviren.tencentugcupload;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 服务端平台请求: 验证授权, 获取超级签名
 */
public class RYUGCUploadUtils {
    /** The system property that holds the auth server's base address. */
    public static final String SERVER_PROPERTY = "ryugcupload.server";
    /**
     * The system property is read on every request, so a test can point it at another server per
     * run.
     */
    private static final String DEFAULT_SERVER = "http://localhost:18090";
    /**
     * Applies to connecting and to reading separately.
     */
    private static final int TIMEOUT_MS = 10000;

    private static final RYUGCUploadUtils INSTANCE = new RYUGCUploadUtils();

    public static RYUGCUploadUtils getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs the params as JSON to the auth server; it grants with HTTP 200 and {"code":0}. Any
     * failure is a refusal.
     */
    public boolean checkAuth(String path, JSONObject params) {
        try {
            JSONObject answer = request(path, params.toJSONString());
            // A 200 without "code", or with any other code, counts as a refusal.
            return answer != null && answer.containsKey("code") && answer.getIntValue("code") == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Fetches an upload signature from the auth server's {"signature":…}; "" on any failure. */
    public String getSignature(String path) {
        try {
            JSONObject answer = request(path, null);
            // A missing "signature" key gives the same answer as a failed request.
            String signature = answer == null ? null : answer.getString("signature");
            return signature == null ? "" : signature;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The answer's JSON, or null when the server did not answer 200. */
    private JSONObject request(String path, String body) throws IOException {
        // path is appended as is and needs a leading slash, e.g. "/app/ugcupload/auth".
        URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Without a body the request stays a GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any other status returns null without reading the answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
