package kd.imc.bds.common.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.url.UrlService;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.ScannerConstant;

/**
 * 文件地址工具：文件服务中的地址（/path）转成页面可用的下载、预览地址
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
     * The address the file previewer shows a stored file from; "" for a blank path, a full (http) address as it is.
     */
    public static String getAttachmentPreviewUrl(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        return path.startsWith("http") ? path : UrlService.getAttachmentPreviewUrl(path);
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
     * (previewType 0), other files through the document preview (previewType 1), in a map the caller may
     * add to.
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String url) {
        Map<String, String> map = new HashMap<>(8);
        boolean image = FileContant.isImage(FileUtils.getFileType(url));
        map.put("url", image ? getDownloadUrl(url) : getAttachmentPreviewUrl(url));
        map.put("previewType", image ? "0" : "1");
        return map;
    }

    /**
     * With WPS preview set (rim_plugin_viewinvoice wpsView "1"), a non-image file is previewed through
     * WPS: the node shows its WPS address.
     */
    public static void withWpsAttachmentPreviewUrl(DraggableTreeConstant node, FileInfo fileInfo, String ext) {
        if ("1".equals(ImcConfigUtil.getValue("rim_plugin_viewinvoice", "wpsView")) && !ScannerConstant.IMG_EXT_LIST.contains(ext)
                && StringUtils.isNotBlank(fileInfo.getFileUrl())) {
            node.setDisplayFlag("showWps");
            node.setDocUrl(UrlService.getDomainContextUrl() + "/wps/preview.do?path=" + fileInfo.getFileUrl());
        }
    }
}
