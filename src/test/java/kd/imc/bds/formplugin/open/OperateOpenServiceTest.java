/*
 * Sends each operation of the operate API as an operateType plus a data object through the host,
 * on the open example data. It checks bill rows, operation logs and the requests received by the
 * local scan-machine, ERP image and SMS servers. Each test starts only the servers it needs, and
 * all three are stopped after every test. The helpers build the request, read several bill fields
 * as one space-joined string, and take the body of the last request a server received.
 */
package kd.imc.bds.formplugin.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.outside.ErpImagePlatform;
import kd.bos.host.outside.SdjServer;
import kd.bos.host.outside.SmsGateway;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.formplugin.open.service.OperateOpenService;

/**
 * The operations of the open operate API on examples/open.json.
 */
public class OperateOpenServiceTest {
    @Before
    public void seed() throws Exception {
        Pages.resetExample("open");
    }

    @After
    public void stopServers() {
        SdjServer.INSTANCE.stop();
        ErpImagePlatform.INSTANCE.stop();
        SmsGateway.INSTANCE.stop();
    }

    static ApiResult operate(String operateType, String data) {
        // Wraps the caller's fields in a data object, so callers pass only the inner key-value
        // text; an empty string gives an empty data object.
        return Host.api(OperateOpenService.class.getName(), "{\"operateType\":\"" + operateType + "\",\"data\":{" + data + "}}");
    }

    private static String bill(long id, String fields) {
        StringBuilder out = new StringBuilder();
        for (String field : fields.split(",")) {
            // Looks the bill up again for each field, so the bill id must exist or the lookup
            // yields a null row and getString throws.
            out.append(out.length() == 0 ? "" : " ").append(DataStore.findById("bds_bill", id).getString(field));
        }
        return out.toString();
    }

    private static JSONObject lastRequest(List<JSONObject> received) {
        // Uses the latest message so that earlier calls in the same test don't matter; an empty
        // list throws.
        return received.get(received.size() - 1).getJSONObject("request");
    }

    @Test
    public void backScanRejectsTheBillAndTellsTheMachine() throws Exception {
        SdjServer.INSTANCE.start();
        // Rejecting IMG-12 sets image_status 3, stores the remark and rescan flag 1, and sends
        // billStatus 2 to the scan machine with the remark as the reason. The call is logged with
        // its 0000 result.
        ApiResult result = operate("backScan", "\"scanBillNo\":\"IMG-12\",\"operateUser\":\"u1\",\"operateRemark\":\"缺页\"");
        assertEquals("0000", result.getErrorCode());
        assertEquals("3 缺页 1", bill(12L, "image_status,backscan_remark,rescan_status"));
        JSONObject notice = lastRequest(SdjServer.INSTANCE.getReceived());
        assertEquals("IMG-12 2 缺页", notice.getString("billCode") + " " + notice.getString("billStatus") + " " + notice.getString("reason"));
        assertTrue(DataStore.rows("bds_api_operate_log").stream().anyMatch(l -> "backScan".equals(l.getString("operate_type"))
                && l.getString("result").contains("0000")));

        // Leaving out operateUser is refused, and the message names that field.
        assertEquals("operateUser为空", operate("backScan", "\"scanBillNo\":\"IMG-12\",\"operateRemark\":\"\"").getMessage());
    }

    @Test
    public void needAddWaitsForAnAddedScanWhereTheStatusAllows() throws Exception {
        ErpImagePlatform.INSTANCE.start();
        // backType needAdd with needFlag 1 moves the bill and its file 23 to status 19 and pushes
        // that status to the ERP platform; the same request for IMG-11 gets 0003.
        String request = "\"scanBillNo\":\"IMG-12\",\"operateUser\":\"u1\",\"operateRemark\":\"\",\"backType\":\"needAdd\",\"needFlag\":\"1\"";
        assertEquals("0000", operate("backScan", request).getErrorCode());
        assertEquals("19", bill(12L, "image_status"));
        assertEquals("19", DataStore.findById("bds_file", 23L).getString("image_status"));
        assertEquals("19", lastRequest(ErpImagePlatform.INSTANCE.getReceived()).getString("imageStatus"));

        assertEquals("0003", operate("backScan", request.replace("IMG-12", "IMG-11")).getErrorCode());
    }

    @Test
    public void cancelBackScanResubmitsARejectedBillAndPushesIt() throws Exception {
        ErpImagePlatform.INSTANCE.start();
        // Cancelling the rejection of IMG-11 sets image_status 4 and handle_status 6, writes a
        // cancel2 log and pushes the bill to the platform; the same call for IMG-12 gives 2012.
        assertEquals("0000", operate("cancelBackScan", "\"scanBillNo\":\"IMG-11\",\"operateUser\":\"u1\",\"operateRemark\":\"\"").getErrorCode());
        assertEquals("4 6", bill(11L, "image_status,handle_status"));
        assertTrue(DataStore.rows("bds_bill_log").stream().anyMatch(l -> "cancel2".equals(l.getString("operate_type"))));
        assertEquals("IMG-11", lastRequest(ErpImagePlatform.INSTANCE.getReceived()).getString("imageNo"));

        assertEquals("2012", operate("cancelBackScan", "\"scanBillNo\":\"IMG-12\",\"operateUser\":\"u1\",\"operateRemark\":\"\"").getErrorCode());
    }

    @Test
    public void delScanDeletesTheBillWithItsRows() {
        // Deleting IMG-12 returns the ids of its removed files, 23 and 26, and removes the bill
        // and invoice 32. A second delete of the same number finds nothing and gives 2005.
        ApiResult result = operate("delScan", "\"scanBillNo\":\"IMG-12\",\"operateUser\":\"u1\",\"operateRemark\":\"\"");
        assertEquals("[23,26]", ((JSONObject) result.getData()).getJSONArray("deletedFileIds").toJSONString());
        assertNull(DataStore.findById("bds_bill", 12L));
        assertNull(DataStore.findById("bds_invoice", 32L));
        assertEquals("2005", operate("delScan", "\"scanBillNo\":\"IMG-12\",\"operateUser\":\"u1\",\"operateRemark\":\"\"").getErrorCode());
    }

    @Test
    public void scanUrlsCarryAnEventCodeOfTheRequest() {
        // The unknown IMG-99 is left out, so only two images are listed. The PC URL is a login
        // page that carries the index page, URL-encoded, as its redirect.
        JSONObject pc = (JSONObject) operate("getPCScanUrl", "\"scanBillNo\":\"IMG-11,IMG-12,IMG-99\",\"resource\":\"ERP\"").getData();
        assertTrue(pc.getString("url").startsWith("http://localhost:8080/ierp/login.html?redirect=http%3A%2F%2Flocalhost%3A8080%2Fierp%2Findex.html"));
        assertEquals(2, pc.getJSONArray("imageList").size());
        // With needLogin 0, the mobile URL opens the mobile image list directly and carries the
        // event code.
        String mobile = ((JSONObject) operate("getMobScanUrl", "\"scanBillNo\":\"IMG-11\",\"resource\":\"ERP\",\"needLogin\":\"0\"").getData()).getString("url");
        assertTrue(mobile.startsWith("http://localhost:8080/ierp/mobile.html?form=bds_mobile_image_list&eventCode="));
        assertEquals("scanBillNo为空", operate("getMobScanUrl", "\"resource\":\"ERP\"").getMessage());
    }

    @Test
    public void billStatusNamesTheCreatorAndTheRejecter() {
        // The status answer combines the bill's status and type with the organisation name, the
        // creator and phone, and the rejecter and rejection remark.
        JSONObject status = (JSONObject) operate("queryBillStatus", "\"scanBillNo\":\"IMG-11\",\"resource\":\"ERP\"").getData();
        assertEquals("3 BX 总部 张三 13800000001 李四 发票不清晰", status.getString("imageStatus") + " " + status.getString("billType") + " "
                + status.getString("orgName") + " " + status.getString("creator") + " " + status.getString("creatorPhone") + " "
                + status.getString("returnApproverName") + " " + status.getString("backscanRemark"));
        assertEquals("resource为空", operate("queryBillStatus", "\"scanBillNo\":\"IMG-11\"").getMessage());
    }

    @Test
    public void sendMsgFillsTheTemplateWithinTheDailyQuota() throws Exception {
        SmsGateway.INSTANCE.start();
        // With a limit of 1 and the remaining-quota cache cleared, exactly one message goes
        // through; the second is refused as too frequent. The template content is the name,
        // machine number and box code joined by '|'.
        ImcConfigUtil.setNewBdsConfig("sendMsgLimit", "1");
        CacheHelper.remove("send_msg_remain_limit_cache_key");
        String request = "\"msgType\":\"1\",\"recPhone\":\"13800000001\",\"recName\":\"张三\",\"machineNo\":\"M-1\",\"docBoxCode\":\"A01\"";
        assertEquals("0000", operate("sendMsg", request).getErrorCode());
        JSONObject sms = lastRequest(SmsGateway.INSTANCE.getReceived());
        assertEquals("13800000001 22316 张三|M-1|A01", sms.getString("phone") + " " + sms.getString("smscode") + " " + sms.getString("content"));
        assertEquals("短信接口服务请求频繁", operate("sendMsg", request).getMessage());
        // A request without a phone is refused, and the message names recPhone.
        assertEquals("recPhone为空", operate("sendMsg", "\"msgType\":\"1\"").getMessage());
    }

    @Test
    public void theOperationIsRequired() {
        // An empty operateType and an unknown one such as match are refused with different
        // messages.
        assertEquals("operateType为空", operate("", "").getMessage());
        assertEquals("operateType参数错误", operate("match", "").getMessage());
    }
}
