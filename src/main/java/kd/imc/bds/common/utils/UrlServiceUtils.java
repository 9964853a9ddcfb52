package kd.imc.bds.common.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.url.UrlService;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.constant.ScannerConstant;

/**
 * 文件地址工具：文件服务中的地址（/path）转成页面可用的下载、预览地址
 */
public class UrlServiceUtils {
    /**
     * The download address of a file of the attachment file service; null for a blank path.
     */
    public static String getDownloadUrl(String path) {
        return StringUtils.isBlank(path) ? null : UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    /**
     * The preview address of a file of the attachment file service; null for a blank path.
     */
    public static String getAttachmentPreviewUrl(String path) {
        return StringUtils.isBlank(path) ? null : UrlService.getAttachmentPreviewUrl(path);
    }

    /**
     * The preview address ("url") and the kind of preview ("type": image or file) of a file, in a map the
     * caller may add to.
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path) {
        Map<String, String> map = new HashMap<>(8);
        map.put("url", getAttachmentPreviewUrl(path));
        map.put("type", ScannerConstant.IMG_EXT_LIST.contains(FileUtils.getFileType(path).toLowerCase()) ? "image" : "file");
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
