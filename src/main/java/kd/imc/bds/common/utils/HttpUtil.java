package kd.imc.bds.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.KDBizException;

/**
 * HTTP 工具
 */
public class HttpUtil {
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Gets the URL (with the query text param after "?", when not empty) and gives the response body.
     */
    public static String doGet(String url, String param) {
        String target = param == null || param.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + param;
        try {
            return new String(download(target), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("请求" + target + "失败：" + e.getMessage());
        }
    }

    /**
     * Posts the form fields (url-encoded) and gives the response body.
     */
    public static String doPostForm(String url, java.util.Map<String, String> params) throws IOException {
        return new String(download(post(url, null, "application/x-www-form-urlencoded;charset=UTF-8", formText(params))),
                StandardCharsets.UTF_8);
    }

    /**
     * Opens a POST to the URL with the headers (may be null) and sends the body of the content type.
     */
    private static HttpURLConnection post(String url, java.util.Map<String, String> headers, String contentType, String body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    private static String formText(java.util.Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : params.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(java.net.URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    /**
     * The content at the URL.
     */
    public static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        return download(conn);
    }

    private static byte[] download(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return FileUtils.getByte(in);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Posts the JSON text and gives the response body.
     */
    public static String doPostJson(String url, String json) throws IOException {
        return doPostJson(url, null, null, json);
    }

    /**
     * Posts the JSON text with the headers and the query parameters (each may be null) and gives the
     * response body.
     */
    public static String doPostJson(String url, java.util.Map<String, String> headers, java.util.Map<String, String> params,
            String json) throws IOException {
        String query = params == null || params.isEmpty() ? "" : (url.contains("?") ? "&" : "?") + formText(params);
        HttpURLConnection conn = post(url + query, headers, "application/json;charset=UTF-8", json);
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
