package kd.imc.bds.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.url.UrlService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;

/**
 * 文件地址工具
 */
public class UrlServiceUtils {
    /**
     * The address a browser downloads a stored file from; a full (http) address or an empty one as it is.
     */
    public static String getDownloadUrl(String url) {
        if (url == null || url.isEmpty() || url.startsWith("http")) {
            return url;
        }
        return UrlService.getAttachmentFullUrl(url);
    }

    /**
     * The address the file previewer shows a stored file from; "" for none, a full (http) address as it is.
     */
    public static String getAttachmentPreviewUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        return url.startsWith("http") ? url : UrlService.getDomainContextUrl() + "/attachment/preview.do?path=" + url;
    }

    /**
     * How the image viewer takes the addresses it is given: "0" shown directly (bds_config viewImageByDownloadUrl),
     * "1" through the file previewer.
     */
    public static String getPreviewType() {
        return BdsConfigContant.viewImageByDownloadUrl() ? "0" : "1";
    }

    /**
     * The address with the session's access token, so that it opens without signing in.
     */
    public static String encryptAcessToken(String url, String sessionId) {
        return url + (url.contains("?") ? "&" : "?") + "access_token=" + sessionId;
    }

    /**
     * The address and preview type for the image viewer: pictures are shown from their download address
     * (type 0), other files through the document preview (type 1).
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String url) {
        Map<String, String> map = new HashMap<>(2);
        map.put("url", getDownloadUrl(url));
        map.put("previewType", FileContant.isImage(FileUtils.getFileType(url)) ? "0" : "1");
        return map;
    }
}
