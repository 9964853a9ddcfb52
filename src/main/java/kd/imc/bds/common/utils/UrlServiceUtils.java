package kd.imc.bds.common.utils;

import kd.bos.url.UrlService;

/**
 * 地址工具
 */
public class UrlServiceUtils {
    /**
     * 附件的预览地址；空地址给空串
     */
    public static String getAttachmentPreviewUrl(String url) {
        return url == null || url.isEmpty() ? "" : UrlService.getAttachmentPreviewUrl(url);
    }
}
