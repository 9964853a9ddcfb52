package kd.imc.bds.common.export;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

/**
 * 导出文件下载
 */
public class DownloadTaskService {
    /**
     * Downloads the exported file {URL, failure detail} on the target page, or tells the page why there
     * is none.
     */
    public static void openFileUrl(IFormView view, IFormView target, String[] result) {
        if (result != null && result.length > 0 && StringUtils.isNotEmpty(result[0])) {
            target.download(result[0]);
            return;
        }
        String detail = result != null && result.length > 1 ? result[1] : "";
        view.showTipNotification(ResManager.loadKDString("下载失败：%1$s", "DownloadTaskService_1", "imc-bds-formplugin", detail));
    }
}
