package kd.imc.bds.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.FileContant;

/**
 * 文件工具
 */
public class FileUtils {
    private static final Log LOGGER = LogFactory.getLog(FileUtils.class);

    /**
     * All bytes of the stream; null for a null stream.
     */
    public static byte[] getByte(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The extension (lower case) of a file name or address, query left out; "" when it has none.
     */
    public static String getFileType(String url) {
        if (url == null) {
            return "";
        }
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
    }

    /**
     * The extension of the file an address points at.
     */
    public static String getFileTypeByUrl(String url) {
        return getFileType(url);
    }

    /**
     * Whether a file is a picture: by its format code (2), else by the extension of the first of suffix,
     * name and address that is given.
     */
    public static boolean isImage(String suffix, String fileName, String url, String fileType) {
        if ("2".equals(fileType)) {
            return true;
        }
        for (String text : new String[]{suffix, fileName, url}) {
            if (text != null && !text.isEmpty()) {
                return FileContant.isImage(text.contains(".") ? getFileType(text) : text);
            }
        }
        return false;
    }

    /**
     * The content of an attachment of the attachment file service.
     */
    public static InputStream getAttachStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    /**
     * All bytes of an attachment of the attachment file service.
     */
    public static byte[] getAttachBytes(String url) throws IOException {
        try (InputStream in = getAttachStream(url)) {
            return getByte(in);
        }
    }

    /**
     * The SHA-256 (hex) of a file of the attachment file service, null when the file cannot be read.
     */
    public static String getSHA256(String url) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(getAttachBytes(url));
            return String.format("%064x", new java.math.BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The size in bytes of a file of the attachment file service; 0 when it cannot be read.
     */
    public static long getAttachSize(String url) {
        try {
            return getAttachBytes(url).length;
        } catch (IOException | RuntimeException e) {
            return 0L;
        }
    }

    /**
     * Removes an uploaded attachment from the attachment file service.
     */
    public static void deleteAttach(String url) {
        FileServiceFactory.getAttachmentFileService().delete(url);
    }

    /**
     * The content type and the content of the file at an http(s) address; null when it cannot be had.
     */
    public static Pair<String, byte[]> getFileContent(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream()) {
                return Pair.of(conn.getContentType(), getByte(in));
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            LOGGER.error("下载文件失败：" + url, e);
            return null;
        }
    }

    /**
     * The folder of the attachment file service that files made from others (converted copies) go to.
     */
    public static String getFileDir() {
        return "bds/convert/";
    }
}
