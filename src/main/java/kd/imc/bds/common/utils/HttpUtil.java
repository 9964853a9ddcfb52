package kd.imc.bds.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 工具
 */
public class HttpUtil {
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Posts the JSON text and gives the response body.
     */
    public static String doPostJson(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            String body = in == null ? "" : new String(FileUtils.getByte(in), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url + ": " + body);
            }
            return body;
        } finally {
            conn.disconnect();
        }
    }
}
