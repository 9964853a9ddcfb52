package kd.imc.bds.common.export;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;

/**
 * 影像合并导出：影像文件（pdf 与图片）合并为 pdf，分组的 pdf 打成 zip，存入文件服务
 */
public interface IDownloadService {
    static IDownloadService newDownloadService() {
        return new DownloadService(false);
    }

    /**
     * The service whose file address is the full download address (fullUrl) or the file service's.
     */
    static DownloadService syncDownloadService(boolean fullUrl) {
        return new DownloadService(fullUrl);
    }

    /**
     * Merges the images (rows of the image view) into one pdf under the name; gives {URL of the pdf, failure
     * detail}, the URL empty when nothing could be merged.
     */
    String[] mergeToPdfAndUpload(JSONArray images, String fileName);

    /**
     * Merges each group's images into a pdf named after the group and zips those pdfs under the name; gives
     * {URL of the zip, failure detail}, the URL empty when no group had anything to merge.
     */
    String[] groupMergePdfAndZipAndUpload(Map<String, ?> groups, String zipName);
}
