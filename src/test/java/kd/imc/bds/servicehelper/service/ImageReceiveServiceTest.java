/*
 * Calls ImageReceiveService through DispatchServiceHelper with a Map parsed from JSON, and reads
 * the JSONObject reply (errcode, description, data). Before each test, three bills with different
 * image_status values, two files and two config rows are seeded. The SdjServer and
 * ErpImagePlatform receivers are also started, with their received lists cleared. Tests then check
 * the status changes in DataStore and the outgoing requests those receivers recorded.
 */
package kd.imc.bds.servicehelper.service;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.outside.ErpImagePlatform;
import kd.bos.host.outside.SdjServer;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class ImageReceiveServiceTest {
    @Before
    public void seed() throws Exception {
        Pages.reset("{\"bds_bill\": [{\"id\": 1, \"image_no\": \"IMG-1\", \"image_status\": \"2\", \"entityid\": \"er_trip\", \"expense_id\": \"EX-1\"},"
                + "{\"id\": 2, \"image_no\": \"IMG-2\", \"image_status\": \"10\", \"expense_id\": \"EX-2\"},"
                + "{\"id\": 3, \"image_no\": \"IMG-3\", \"image_status\": \"1\"}],"
                + "\"bds_file\": [{\"id\": 11, \"billid\": 1, \"delete_status\": \"0\"}, {\"id\": 12, \"billid\": 2, \"delete_status\": \"0\"}],"
                + "\"invsm_param_configuration\": [{\"config_type\": \"bds_config\", \"config_key\": \"bds_config_rescan_del_scan_image_type\", \"config_value\": \"er_daily,er_trip\"},"
                + "{\"config_type\": \"bds_config\", \"config_key\": \"bds_config_getH5ViewPageUrlFormId\", \"config_value\": \"1\"}]}");
        SdjServer.INSTANCE.start();
        ErpImagePlatform.INSTANCE.start();
        // Clearing after start makes get(0) in each test the first request that test caused.
        SdjServer.INSTANCE.getReceived().clear();
        ErpImagePlatform.INSTANCE.getReceived().clear();
    }

    @After
    public void stop() {
        SdjServer.INSTANCE.stop();
        ErpImagePlatform.INSTANCE.stop();
    }

    static JSONObject call(String method, String json) {
        // The JSON text becomes the service's Map argument, and the reply is cast to JSONObject.
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bds", "ImageReceiveService", method, JSON.parseObject(json, Map.class));
    }

    private static String field(String entity, long id, String field) {
        return DataStore.findById(entity, id).getString(field);
    }

    @Test
    public void urlsCarryTheCallersParameters() {
        // The scan home URL passes the caller's user on as a query parameter after
        // formId=bds_scanner.
        assertEquals("http://localhost:8080/ierp/index.html?formId=bds_scanner&user=u1",
                call("getScanHomeUrl", "{\"user\":\"u1\"}").getJSONObject("data").getString("url"));
        assertEquals("http://localhost:8080/ierp/index.html?formId=bds_view_image&scanBillNo=IMG-1",
                call("viewPhoto", "{\"scanBillNo\":\"IMG-1\"}").getJSONObject("data").getString("url"));
        JSONObject h5 = call("getH5ViewPageUrl", "{\"scanBillNo\":\"IMG-1\"}").getJSONObject("data");
        // The H5 URL uses mobile.html with form=... and also returns the form id on its own.
        assertEquals("http://localhost:8080/ierp/mobile.html?form=bds_mobile_image_list&scanBillNo=IMG-1", h5.getString("url"));
        assertEquals("bds_mobile_image_list", h5.getString("formId"));
        // Without scanBillNo, the reply is errcode 4001 with a description naming the missing
        // parameter.
        JSONObject missing = call("viewPhoto", "{\"user\":\"u1\"}");
        assertEquals("4001", missing.getString("errcode"));
        assertEquals("scanBillNo参数不能为空", missing.getString("description"));
    }

    @Test
    public void rescanRejectsTheBillAndNotifiesTheMachineUntilCancelled() {
        // IMG-1 has status 2 and entity er_trip, which is in the seeded rescan list: rescan sets
        // status 3, stores the reason in backscan_remark, marks file 11 deleted and sends the
        // machine server a notice of billCode, billStatus 2 and reason.
        assertEquals("0000", call("rescan", "{\"scanBillNo\":\"IMG-1\",\"rejectReason\":\"发票模糊\"}").getString("errcode"));
        assertEquals("3", field("bds_bill", 1, "image_status"));
        assertEquals("发票模糊", field("bds_bill", 1, "backscan_remark"));
        assertEquals("1", field("bds_file", 11, "delete_status"));
        JSONObject notice = SdjServer.INSTANCE.getReceived().get(0).getJSONObject("request");
        assertEquals("IMG-1/2/发票模糊", notice.getString("billCode") + "/" + notice.getString("billStatus") + "/" + notice.getString("reason"));

        assertEquals("0000", call("cancelRescan", "{\"scanBillNo\":\"IMG-1\"}").getString("errcode"));
        assertEquals("2", field("bds_bill", 1, "image_status"));
        // Cancelling sets status back to 2; a second cancel returns 0002, as does a rescan of the
        // unknown IMG-9.
        assertEquals("0002", call("cancelRescan", "{\"scanBillNo\":\"IMG-1\"}").getString("errcode"));
        assertEquals("0002", call("rescan", "{\"scanBillNo\":\"IMG-9\"}").getString("errcode"));
    }

    @Test
    public void aFailedRescanIsRolledBack() {
        // An unparsable delete filter config makes rescan return 0001; the status staying at 2
        // with no log rows shows the bill update and its log are undone together.
        ImcConfigUtil.setNewBdsConfig("delscanimagefile_filter_val", "[broken");
        assertEquals("0001", call("rescan", "{\"scanBillNo\":\"IMG-1\"}").getString("errcode"));
        assertEquals("2", field("bds_bill", 1, "image_status"));
        assertEquals(0, DataStore.rows("bds_bill_log").size());
    }

    @Test
    public void statusChangesFollowTheBillsStatus() {
        assertEquals("0000", call("auditImage", "{\"scanBillNo\":\"IMG-2\"}").getString("errcode"));
        assertEquals("18", field("bds_bill", 2, "image_status"));
        // Auditing IMG-2 (status 10) sets 18 and sends the machine billStatus 1; auditing IMG-1
        // (status 2) leaves it at 2.
        assertEquals("1", SdjServer.INSTANCE.getReceived().get(0).getJSONObject("request").getString("billStatus"));
        call("auditImage", "{\"scanBillNo\":\"IMG-1\"}");
        assertEquals("2", field("bds_bill", 1, "image_status"));

        assertEquals("0000", call("needAddImage", "{\"scanBillNo\":\"IMG-2\"}").getString("errcode"));
        assertEquals("19", field("bds_bill", 2, "image_status"));
        assertEquals("19", field("bds_file", 12, "image_status"));
        // needAddImage sets 19 on both the bill and its file, then sends ERP first a /notReady
        // request and then one carrying imageStatus 19.
        assertEquals("/notReady", ErpImagePlatform.INSTANCE.getReceived().get(0).getString("path"));
        assertEquals("19", ErpImagePlatform.INSTANCE.getReceived().get(1).getJSONObject("request").getString("imageStatus"));
        // IMG-3 (status 1) is refused with 0003 and a description that names the bill and its
        // current status.
        JSONObject refused = call("needAddImage", "{\"scanBillNo\":\"IMG-3\"}");
        assertEquals("0003", refused.getString("errcode"));
        assertEquals("影像编号IMG-3状态为待收单,不能更新状态成待补扫", refused.getString("description"));
        // With needFlag 0, IMG-1 stays at status 2.
        call("needAddImage", "{\"scanBillNo\":\"IMG-1\",\"needFlag\":\"0\"}");
        assertEquals("2", field("bds_bill", 1, "image_status"));

        assertEquals("0000", call("destroyImage", "{\"scanBillNo\":\"IMG-1\"}").getString("errcode"));
        // destroyImage sets status 0; calls with an empty map get 4001.
        assertEquals("0", field("bds_bill", 1, "image_status"));
        assertEquals("4001", call("erpBillEnablePost", "{}").getString("errcode"));
        assertEquals("4001", call("auditImage", "{}").getString("errcode"));
    }

    @Test
    public void pushImageInfoCreatesOrRenewsTheBillOfATypeKept() {
        String push = "{\"fscanBillNo\":\"IMG-7\",\"fbillId\":\"700\",\"fbillTypeCode\":\"er_trip\",\"fapplyOrganizationCode\":\"100\","
                + "\"fapplyErpUserName\":\"7\",\"fapplyUserName\":\"张三\"}";
        // Pushing the unknown IMG-7 succeeds but adds no bill while needSavePushExpenseType is
        // unset.
        assertEquals("0000", call("pushImageInfo", push).getString("errcode"));
        assertEquals(3, DataStore.rows("bds_bill").size());

        ImcConfigUtil.setNewBdsConfig("needSavePushExpenseType", "er_trip");
        assertEquals("0000", call("pushImageInfo", push).getString("errcode"));
        DynamicObject bill = DataStore.rows("bds_bill").get(3);
        // Once er_trip is configured, a fourth bill is created at status 1: fbillId goes to
        // expense_id, fbillTypeCode to entityid, fapplyOrganizationCode to org, fapplyErpUserName
        // to creator and fapplyUserName to submit_user_name.
        assertEquals("IMG-7/1/700/er_trip/100/7/张三", String.join("/", bill.getString("image_no"), bill.getString("image_status"),
                bill.getString("expense_id"), bill.getString("entityid"), bill.getString("org"), bill.getString("creator"), bill.getString("submit_user_name")));
        // After destroyImage sets IMG-7 to 0, pushing again reuses the same row and sets it back
        // to 1; the count stays at 4.
        call("destroyImage", "{\"scanBillNo\":\"IMG-7\"}");
        call("pushImageInfo", push);
        assertEquals("1", field("bds_bill", bill.getLong("id"), "image_status"));
        assertEquals(4, DataStore.rows("bds_bill").size());
        // A push without fbillId is refused with a description.
        assertEquals("billId参数不能为空", call("pushImageInfo", "{\"fscanBillNo\":\"IMG-8\",\"fbillTypeCode\":\"er_trip\"}").getString("description"));

        // With invoice_platform set to aws, pushing IMG-2 overwrites bill 2's expense_id with
        // EX-22 and writes an erppush log row for IMG-2.
        ImcConfigUtil.setNewBdsConfig("invoice_platform", "aws");
        call("pushImageInfo", "{\"fscanBillNo\":\"IMG-2\",\"fbillId\":\"EX-22\",\"billNo\":\"BX-2\"}");
        assertEquals("EX-22", field("bds_bill", 2, "expense_id"));
        assertEquals("IMG-2", DataStore.rows("bds_erppush_log").get(0).getString("image_no"));
    }
}
