/*
 * Keeps migration batches in step with the older image server. refreshFilterDate posts a date
 * range to the server and groups the returned scan bills by scan date. It adds each day's image
 * numbers and org codes to the batch whose uuid is that date, starting a new batch of type "0"
 * when none exists. refreshAllSuccess then sets type "2" on every batch not yet at "2" whose items
 * all have scan bill type "1".
 */
package kd.imc.bds.common.migration.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.migration.down.DownFileDKWSTask;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.XmlUtil;

/**
 * 旧影像服务器（道可维斯）扫描单据的查询与迁移批次状态
 */
public class QueryScanNoService {
    private static final QueryScanNoService INSTANCE = new QueryScanNoService();

    public static QueryScanNoService getInstance() {
        return INSTANCE;
    }

    /**
     * Marks as all downloaded (type "2") each batch whose items are all downloaded.
     */
    public void refreshAllSuccess() {
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject log : BusinessDataServiceHelper.load("bds_file_migration_log", "type,bds_file_mig_log_item.scan_bill_type",
                new QFilter[]{new QFilter("type", "!=", "2")})) {
            List<DynamicObject> items = log.getDynamicObjectCollection("bds_file_mig_log_item");
            // A batch without items is never marked, because allMatch alone would return true for
            // an empty list.
            if (!items.isEmpty() && items.stream().allMatch(item -> "1".equals(item.getString("scan_bill_type")))) {
                log.set("type", "2");
                done.add(log);
            }
        }
        // All changed batches are saved in one call; when none changed, an empty array is passed.
        SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
    }

    /**
     * Asks the older image server for the scan bills of the days (yyyy-MM-dd) and adds them to the batch
     * of their day (uuid), made when the day has none.
     */
    public void refreshFilterDate(String startDate, String endDate) {
        Map<String, String> range = new HashMap<>();
        range.put("startDate", startDate);
        range.put("endDate", endDate);
        JSONArray bills;
        try {
            String xml = HttpUtil.doPostForm(MigrationImageUtils.getUrlConfig().getUrl() + DownFileDKWSTask.SERVICE + "getImageNoList", range);
            // The reply is XML whose "string" element carries the JSON array text of the bills.
            // Only IOException is translated below, so a parse failure propagates as it is.
            bills = JSON.parseArray(XmlUtil.xml2Json(xml).getString("string"));
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("查询旧影像系统的扫描单据失败：%1$s", "QueryScanNoService_1", "imc-bds-formplugin", e.getMessage()));
        }
        Map<String, Map<String, String>> days = new LinkedHashMap<>();
        for (int i = 0; i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            // Days and bills keep the server's order. If two entries on the same scanDate share an
            // imageNo, only the orgNo of the later one is kept.
            days.computeIfAbsent(bill.getString("scanDate"), d -> new LinkedHashMap<>()).put(bill.getString("imageNo"), bill.getString("orgNo"));
        }
        for (Map.Entry<String, Map<String, String>> day : days.entrySet()) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle("bds_file_migration_log", "uuid,type,bds_file_mig_log_item",
                    new QFilter[]{new QFilter("uuid", "=", day.getKey())});
            if (log == null) {
                log = BusinessDataServiceHelper.newDynamicObject("bds_file_migration_log");
                log.set("uuid", day.getKey());
                log.set("type", "0");
            }
            MigrationImageUtils.addLogItems(log, day.getValue());
        }
    }
}
