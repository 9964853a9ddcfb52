/*
 * Collects the undeleted files of the given bills and hands them, grouped by each bill's image
 * number, to ImageFileDownloadService for zipping. The fullUrl flag set at construction is passed
 * through unchanged and decides the form of the zip address. The one-argument getFileZip returns
 * only the address; the two-argument one also returns the failure text.
 */
package kd.imc.bds.common.expense;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.export.ImageFileDownloadService;
import kd.imc.bds.common.utils.DateUtils;

/**
 * 影像导出：单据的影像文件（bds_file，未删除）按影像编号分目录打成一个 zip，存入文件服务
 */
public class ImageExportService implements IImageExportService {
    private final boolean fullUrl;

    public ImageExportService() {
        this(false);
    }

    /**
     * fullUrl: the zip's address is its full download address, for callers outside this system.
     */
    public ImageExportService(boolean fullUrl) {
        this.fullUrl = fullUrl;
    }

    /**
     * The address of the zip of the bills' files under a dated name; empty when there is none.
     */
    public String getFileZip(List<FileDownBean> bills) {
        return getFileZip(bills, null)[0];
    }

    @Override
    public String[] getFileZip(List<FileDownBean> bills, String name) {
        List<Long> billIds = new ArrayList<>(bills.size());
        bills.forEach(bean -> billIds.add(bean.getBillId()));
        Map<Long, String> imageNos = new HashMap<>();
        // Maps bill id to image number, so a file whose bill is not found gets a null imageNo.
        for (DynamicObject bill : QueryServiceHelper.query("bds_bill", "id,image_no", new QFilter[]{new QFilter("id", "in", billIds)})) {
            imageNos.put(bill.getLong("id"), bill.getString("image_no"));
        }
        List<DynamicObject> files = QueryServiceHelper.query("bds_file", "billid,file_url,file_name",
                new QFilter[]{new QFilter("billid", "in", billIds), new QFilter("delete_status", "=", "0")});
        // When there are no files at all, even if the bills exist, the result is an empty address
        // with a message instead of an empty zip.
        if (files.isEmpty()) {
            return new String[]{"", ResManager.loadKDString("所选单据没有影像文件", "ImageExportService_1", "imc-bds-formplugin")};
        }
        // The default name is the localized label plus a 14-digit timestamp down to the second; a
        // given name is used as it is.
        String zipName = name == null ? ResManager.loadKDString("影像文件", "ImageExportService_2", "imc-bds-formplugin")
                + DateUtils.format(new Date(), "yyyyMMddHHmmss") : name;
        JSONArray list = new JSONArray();
        for (DynamicObject file : files) {
            // Each item carries the file's address, the image number used as its folder, and its
            // stored name.
            JSONObject item = new JSONObject();
            item.put("url", file.getString("file_url"));
            item.put("imageNo", imageNos.get(file.getLong("billid")));
            item.put("fileName", file.getString("file_name"));
            list.add(item);
        }
        return new ImageFileDownloadService(fullUrl).downloadScanFile(list, zipName);
    }
}
