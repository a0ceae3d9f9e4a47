package app.chat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

/**
 * Publishes a story from a gallery photo: POST {base}/v1/media, then POST {base}/v1/stories
 * {userId, mediaId, text, displayName}; calls back with a Result2.
 */
public final class CloudUploadTask extends Lambda implements Function0 {
    public final String path;
    public final String baseUrl;
    public final NearStore store;
    public final Function1 callback;

    public CloudUploadTask(String path, String baseUrl, NearStore store, Function1 callback) {
        super(0);
        this.path = path;
        this.baseUrl = baseUrl;
        this.store = store;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        try {
            File file = new File(this.path);
            byte[] media = request("POST", this.baseUrl + "/v1/media?name=" + URLEncoder.encode(file.getName(), "UTF-8"),
                    "image/jpeg", Files.readAllBytes(file.toPath()));
            String mediaId = new JSONObject(new String(media, StandardCharsets.UTF_8)).getString("mediaId");
            NearProfile profile = this.store.loadProfile();
            JSONObject body = new JSONObject().put("userId", profile.userId).put("mediaId", mediaId).put("text", "")
                    .put("displayName", profile.displayName);
            request("POST", this.baseUrl + "/v1/stories", "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
            this.callback.invoke(new Result2(true, "Story publiée (24 h)", 1));
        } catch (Exception e) {
            this.callback.invoke(new Result2(false, "Story non publiée : " + e.getMessage(), 0));
        }
        return Unit.INSTANCE;
    }

    private byte[] request(String method, String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("X-Near-Device-Token", this.store.getOrCreateDeviceToken());
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(30000);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new java.io.IOException("HTTP " + code);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(buffer);
        }
        conn.disconnect();
        return buffer.toByteArray();
    }
}
