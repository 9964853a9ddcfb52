package kd.imc.bds.common.expense;

import java.util.List;

import kd.imc.bds.common.expense.bean.FileDownBean;

/**
 * 影像导出：单据的影像文件打包下载
 */
public interface IImageExportService {
    static IImageExportService getInstance() {
        return new ImageExportService();
    }

    /**
     * The service whose zip address is the full download address (fullUrl) or the file service's.
     */
    static ImageExportService syncIImageExportService(boolean fullUrl) {
        return new ImageExportService(fullUrl);
    }

    /**
     * Zips the files of the bills under the name (a dated default when null); gives {URL of the zip,
     * failure detail}, the URL empty when it failed.
     */
    String[] getFileZip(List<FileDownBean> bills, String name);
}
