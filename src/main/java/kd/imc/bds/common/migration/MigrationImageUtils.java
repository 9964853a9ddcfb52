package kd.imc.bds.common.migration;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.migration.bean.ConfigBean;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.FilePageUtil;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.TenantUtils;

/**
 * 影像迁移工具：旧影像服务器（道可维斯）的配置，迁移批次的执行标记与已处理条数缓存，迁移日志明细，
 * 迁移影像的单据与文件
 */
public class MigrationImageUtils {
    private static final String RUNNING_KEY = "bds_migration_running_";
    private static final String DEAL_NUM_KEY = "bds_migration_deal_num_";
    private static final int CACHE_SECONDS = 24 * 3600;

    /**
     * 旧影像服务器的配置：bds_config 的 dkws_url（服务地址）与 dkws_user_id（查看影像的用户）
     */
    public static ConfigBean getUrlConfig() {
        ConfigBean config = new ConfigBean();
        config.setUrl(ImcConfigUtil.getBdsConfigValue("dkws_url"));
        config.setUserId(ImcConfigUtil.getBdsConfigValue("dkws_user_id"));
        return config;
    }

    /**
     * 标记批次正在下载；已在下载时给 false
     */
    public static synchronized boolean markRunning(String uuid) {
        if (CacheHelper.get(RUNNING_KEY + uuid) != null) {
            return false;
        }
        CacheHelper.put(RUNNING_KEY + uuid, "1", CACHE_SECONDS);
        return true;
    }

    /**
     * 清除批次的下载标记
     */
    public static void remove(String uuid) {
        CacheHelper.remove(RUNNING_KEY + uuid);
    }

    /**
     * 批次已处理条数加一，给新的条数
     */
    public static long incDealNum(String uuid) {
        return CacheHelper.inc(DEAL_NUM_KEY + uuid, CACHE_SECONDS);
    }

    /**
     * 清除批次的已处理条数
     */
    public static void cleaDealNumCache(String uuid) {
        CacheHelper.remove(DEAL_NUM_KEY + uuid);
    }

    /**
     * Adds to the log the scan bills (number to org number) it does not hold yet, as items to download
     * (scan_bill_type "0"), and saves it.
     */
    public static void addLogItems(DynamicObject log, Map<String, String> scanBillOrgs) {
        DynamicObjectCollection items = log.getDynamicObjectCollection("bds_file_mig_log_item");
        Set<String> held = new HashSet<>();
        items.forEach(item -> held.add(item.getString("scan_bill_no")));
        for (Map.Entry<String, String> bill : scanBillOrgs.entrySet()) {
            if (held.add(bill.getKey())) {
                DynamicObject item = items.addNew();
                item.set("scan_bill_no", bill.getKey());
                item.set("org_no", bill.getValue());
                item.set("scan_bill_type", "0");
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * The image bill of a migrated scan bill: the stored one of the image number, else a new one of the
     * resource marked as migrated; the org of the org number (number or tax number) when it is found.
     */
    public static DynamicObject saveBill(String imageNo, String resource, String orgNo) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("bds_bill", "id,image_no,resource,migration,org",
                new QFilter[]{new QFilter("image_no", "=", imageNo)});
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
            bill.set("image_no", imageNo);
            bill.set("resource", resource);
            bill.set("migration", "1");
            bill.set("scan_time", new Date());
        }
        Long orgId = orgNo == null || orgNo.isEmpty() ? null : TenantUtils.getOrgByNumberOrTaxNo(orgNo, null);
        if (orgId != null) {
            bill.set("org", orgId);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * A file of a migrated bill: the content goes to the attachment file service and its pages are
     * counted; without content the file is kept with an empty URL, to be repaired and downloaded again.
     */
    public static DynamicObject saveFile(DynamicObject bill, String fileName, String fileType, String resource, byte[] content) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bds_file");
        String url = "";
        if (content != null) {
            String path = FileUploadUtils.getBdsFileDir(resource) + bill.getPkValue() + "/" + fileName;
            url = FileUploadUtils.uploadBytes(path, fileName, content);
            file.set("pagenum", FilePageUtil.getFilePageForUrl(url).getRight());
        }
        file.set("billid", bill.getPkValue());
        file.set("billno", bill.getString("image_no"));
        file.set("file_url", url);
        file.set("file_name", fileName);
        file.set("file_suffix", fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
        file.set("file_type", fileType);
        file.set("resource", resource);
        file.set("migration", "1");
        file.set("delete_status", "0");
        file.set("status", "submit");
        file.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{file});
        return file;
    }
}
