package kd.imc.bds.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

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
     * With an address (the one the caller checked) the host's name is not looked up again, and a
     * redirect is not followed; with null it is looked up and redirects are followed.
     */
    public static Pair<String, byte[]> getFileContent(String url, InetAddress address) {
        HttpClientBuilder builder = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(30000).build());
        if (address != null) {
            builder.setDnsResolver(host -> new InetAddress[]{address}).disableRedirectHandling();
        }
        try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new IOException(response.getStatusLine().toString());
            }
            Header type = response.getEntity().getContentType();
            return Pair.of(type == null ? null : type.getValue(), EntityUtils.toByteArray(response.getEntity()));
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
