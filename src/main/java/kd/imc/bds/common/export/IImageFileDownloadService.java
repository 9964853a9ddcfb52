package kd.imc.bds.common.export;

import com.alibaba.fastjson.JSONArray;

/**
 * 影像文件打包下载：所选文件按影像编号分目录打成一个 zip，存入文件服务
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
     * Zips the files (url, imageNo, fileName) under the name; gives {URL of the zip, failure detail}, the URL
     * empty when it failed.
     */
    String[] downloadScanFile(JSONArray files, String name);
}
