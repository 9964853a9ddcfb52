package kd.imc.bds.common.export;

import com.alibaba.fastjson.JSONArray;

/**
 * 影像文件下载：选中的文件按影像编号分目录打成 zip，存入文件服务
 */
public interface IImageFileDownloadService {
    static IImageFileDownloadService getInstance() {
        return new ImageFileDownloadService(false);
    }

    /**
     * The service whose zip address is the full download address (fullUrl) or the file service's.
     */
    static ImageFileDownloadService syncImageFileDownloadService(boolean fullUrl) {
        return new ImageFileDownloadService(fullUrl);
    }

    /**
     * Zips the files ({url, imageNo, fileName}) under imageNo/fileName as name.zip; gives {URL of the zip, the
     * files that could not be read}, the URL empty when none could.
     */
    String[] downloadScanFile(JSONArray files, String name);
}
