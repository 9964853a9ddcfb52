package kd.imc.bds.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.url.UrlService;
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
