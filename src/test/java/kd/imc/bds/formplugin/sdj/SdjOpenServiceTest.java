/*
 * Calls the acquisition machine's open service through Host.api, one JSON body per request. In
 * each body, operateType picks the operation, and the token is looked up in the cache to find the
 * machine and resource. Every test starts from the same example data and a cached token T1. Any
 * outside server a test starts is stopped afterwards. Each test checks the returned ApiResult
 * (error code, message or data) and the rows the operation left in DataStore.
 */
package kd.imc.bds.formplugin.sdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.outside.ErpImagePlatform;
import kd.bos.host.outside.SmsGateway;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.formplugin.open.service.SdjOpenService;

/**
 * The acquisition machine's API on examples/open.json: behind the token that accessToken gives only to a
 * licensed machine, the tests hold one for machine M-1 collecting for the resource ERP.
 */
public class SdjOpenServiceTest {
    @Before
    public void seed() throws Exception {
        Pages.resetExample("open");
        // Every request built by sdj carries token T1, so this cache entry is what lets those
        // requests pass the machine check; an unknown token such as T2 is refused.
        CacheHelper.put("sdjTokenDetail_T1", "{\"machineCode\":\"M-1\",\"resource\":\"ERP\"}", 60);
    }

    @After
    public void stopServers() {
        // Stopping in an @After method releases both servers even when a test's assertion fails.
        ErpImagePlatform.INSTANCE.stop();
        SmsGateway.INSTANCE.stop();
    }

    private static ApiResult sdj(String operateType, String data) {
        // Builds {"operateType":..,"token":"T1","data":{..}}; the data argument is spliced between
        // braces as raw JSON members, e.g. "\"scanBillNo\":\"IMG-11\"", with no escaping of
        // quotes.
        return Host.api(SdjOpenService.class.getName(), "{\"operateType\":\"" + operateType + "\",\"token\":\"T1\",\"data\":{" + data + "}}");
    }

    private static DynamicObject box(String boxNo) {
        // Finds a receive box by its number, or null when no row has it.
        return DataStore.rows("bds_receive_box").stream().filter(b -> boxNo.equals(b.getString("receive_box_no"))).findFirst().orElse(null);
    }

    private static String boxCounts() {
        // Bound bill counts of A01 and A02 joined by a space; e.g. "2 1" means two bills on A01
        // and one on A02.
        return box("A01").getString("bind_bill_num") + " " + box("A02").getString("bind_bill_num");
    }

    @Test
    public void onlyALicensedMachineGetsAToken() {
        String request = "{\"operateType\":\"accessToken\",\"data\":{\"machineCode\":\"M-1\",\"resource\":\"ERP\"}}";
        // accessToken is refused for M-1 because no machine licence exists; a request without a
        // token and one with the unknown token T2 get different messages before any operation
        // runs.
        assertEquals("获取token失败，收单机许可授权不存在", Host.api(SdjOpenService.class.getName(), request).getMessage());
        assertEquals("token为空", Host.api(SdjOpenService.class.getName(), "{\"operateType\":\"match\",\"data\":{}}").getMessage());
        assertEquals("收单机鉴权失败", Host.api(SdjOpenService.class.getName(), "{\"operateType\":\"match\",\"token\":\"T2\",\"data\":{}}").getMessage());
    }

    @Test
    public void machineCollectsACoverThenSubmitsMatchesAndReads() throws Exception {
        ErpImagePlatform.INSTANCE.start();
        // The cover "image" is the UTF-8 text qrcode=IMG-11, Base64-encoded as the base64 field
        // requires.
        String cover = Base64.getEncoder().encodeToString("qrcode=IMG-11".getBytes(StandardCharsets.UTF_8));
        JSONObject file = (JSONObject) sdj("fileCollect", "\"scanBillNo\":\"IMG-11\",\"isCover\":\"1\",\"fileSuffix\":\"jpg\",\"base64\":\"" + cover + "\"").getData();
        assertEquals("cover", file.getString("fileType"));
        DynamicObject stored = DataStore.rows("bds_file").stream().filter(f -> file.getString("fileNo").equals(f.getString("file_hash"))).findFirst().get();
        // The stored file is found by file_hash equal to the returned fileNo; its pageid joins the
        // resource and bill number as ERP_IMG-11.
        assertEquals("ERP_IMG-11 IMG-11 5", stored.getString("pageid") + " " + stored.getString("billno") + " " + stored.getString("deal_status"));
        // After the cover is collected, file 22 of bill IMG-11 is no longer in the store.
        assertNull(DataStore.findById("bds_file", 22L));

        assertEquals("0000", sdj("match", "\"scanBillNo\":\"IMG-11\"").getErrorCode());
        // After match succeeds, matchResult reads 3.
        assertEquals("3", ((JSONObject) sdj("matchResult", "\"scanBillNo\":\"IMG-11\"").getData()).getString("matchResult"));
        assertEquals("0000", sdj("billSubmit", "\"scanBillNo\":\"IMG-11\"").getErrorCode());
        // Submitting IMG-11 sets bill 11's image_status to 16, while submitting IMG-14 returns
        // code 2006.
        assertEquals("16", DataStore.findById("bds_bill", 11L).getString("image_status"));
        assertEquals("2006", sdj("billSubmit", "\"scanBillNo\":\"IMG-14\"").getErrorCode());
    }

    @Test
    public void machineDeletesThePagesFilesButNotSignedInvoices() {
        // File h23 of IMG-12 belongs to a signed invoice, so the delete is refused as a whole.
        assertEquals("已签收票据不支持删除", sdj("delScan", "\"scanBillNo\":\"IMG-12\",\"fileNos\":[\"h23\"]").getMessage());
        // Without fileNos, every file of IMG-11 is deleted; the data lists ids 21 and 22, and
        // invoice 31 is gone with them.
        assertEquals("[21,22]", ((JSONObject) sdj("delScan", "\"scanBillNo\":\"IMG-11\"").getData()).getJSONArray("deletedFileIds").toJSONString());
        assertNull(DataStore.findById("bds_invoice", 31L));
    }

    @Test
    public void machineOperationsNeedNoOperatorAndNameTheMachine() throws Exception {
        // sendMsg below needs the SMS gateway running to record what was sent.
        SmsGateway.INSTANCE.start();
        assertEquals("0000", sdj("backScan", "\"scanBillNo\":\"IMG-12\"").getErrorCode());
        // After backScan, queryBillStatus reports image status 3 for IMG-12.
        assertEquals("3", ((JSONObject) sdj("queryBillStatus", "\"scanBillNo\":\"IMG-12\"").getData()).getString("imageStatus"));
        // Removes the cached send limit entry first, so the send below does not depend on a value
        // cached earlier.
        CacheHelper.remove("send_msg_remain_limit_cache_key");
        assertEquals("0000", sdj("sendMsg", "\"msgType\":\"2\",\"recPhone\":\"13800000002\",\"recName\":\"李四\",\"waitFetchCount\":\"3\"").getErrorCode());
        // The message content joins recName, the machine code taken from the token and
        // waitFetchCount with '|', so the machine is named even though no operator is given.
        assertEquals("李四|M-1|3", SmsGateway.INSTANCE.getReceived().get(0).getJSONObject("request").getString("content"));
    }

    @Test
    public void boxesAreSyncedWithTheMachine() {
        // Syncing the unknown box A03 creates it with the status and location sent, the machine
        // serial from the token, and zero bound bills.
        assertEquals("0000", sdj("synReceiveBox", "\"boxNo\":\"A03\",\"boxStatus\":\"1\",\"boxLocation\":\"1F\"").getErrorCode());
        assertEquals("1 1F M-1 0", box("A03").getString("receive_box_status") + " " + box("A03").getString("box_location") + " "
                + box("A03").getString("machine_serial_no") + " " + box("A03").getString("bind_bill_num"));
        sdj("synReceiveBox", "\"boxNo\":\"A01\",\"boxStatus\":\"2\"");
        // Syncing the existing box A01 changes its status but keeps its bound bill count of 1.
        assertEquals("2 1", box("A01").getString("receive_box_status") + " " + box("A01").getString("bind_bill_num"));
        // A sync without boxStatus is refused.
        assertEquals("boxStatus为空", sdj("synReceiveBox", "\"boxNo\":\"A01\"").getMessage());
    }

    @Test
    public void billsAreBoundToKnownBoxesAndUnbound() {
        // The box list accepts both ';' and the full-width '；' as separators, and the repeated A01
        // is counted once: A01 goes from 1 to 2 and A02 from 0 to 1.
        assertEquals("0000", sdj("bindBillBox", "\"scanBillNo\":\"IMG-11\",\"boxNo\":\"A01;A02；A01\"").getErrorCode());
        assertEquals("2 1", boxCounts());
        DynamicObject bound = DataStore.rows("bds_receive_bill").get(1);
        // The second receive bill row is the one created by this binding: status 3, machine from
        // the token, org 100.
        assertEquals("IMG-11 3 M-1 100", bound.getString("image_no") + " " + bound.getString("image_status") + " "
                + bound.getString("machine_serial_no") + " " + bound.getString("org"));
        // A bill that is already bound cannot be bound to another box.
        assertTrue(sdj("bindBillBox", "\"scanBillNo\":\"IMG-11\",\"boxNo\":\"A02\"").getMessage().startsWith("该影像已绑定盒号"));
        // The unsynced box A09 fails the whole request, and the unchanged counts show that A01 was
        // not bound either.
        assertEquals("请先同步盒号为A09的收单盒", sdj("bindBillBox", "\"scanBillNo\":\"IMG-14\",\"boxNo\":\"A01;A09\"").getMessage());
        assertEquals("2 1", boxCounts());
        // A request with neither a box number nor a position inside the device is refused.
        assertEquals("请传入绑定的收单盒号或收单机设备内位置", sdj("bindBillBox", "\"scanBillNo\":\"IMG-14\"").getMessage());

        assertEquals("0000", sdj("unbindBillBox", "\"scanBillNo\":\"IMG-12\",\"boxNo\":\"A01\"").getErrorCode());
        // Unbinding IMG-12 from A01 lowers A01 from 2 to 1; repeating the unbind finds nothing
        // left to unbind.
        assertEquals("1 1", boxCounts());
        assertEquals("没有需要解绑的数据，无需解绑", sdj("unbindBillBox", "\"scanBillNo\":\"IMG-12\",\"boxNo\":\"A01\"").getMessage());
    }

    @Test
    public void invoiceTypeAndNumbersAreCorrected() {
        // The invoiceType sent as 10 is stored as 1, together with the code, number and date
        // given; invoice_json_tag gains region 1.
        assertEquals("0000", sdj("modifyInvoice", "\"scanBillNo\":\"IMG-12\",\"serialNo\":\"S34\",\"invoiceType\":\"10\","
                + "\"invoiceCode\":\"G1\",\"invoiceNo\":\"E123\",\"invoiceDate\":\"2024-03-05\"").getErrorCode());
        DynamicObject invoice = DataStore.findById("bds_invoice", 34L);
        assertEquals("1 G1 E123 2024-03-05", invoice.getString("invoice_type") + " " + invoice.getString("invoice_code") + " "
                + invoice.getString("invoice_no") + " " + DateUtils.format(invoice.getDate("invoice_date")));
        assertEquals("1", JSONObject.parseObject(invoice.getString("invoice_json_tag")).getString("region"));
        // Invoice S32 is already matched, so it cannot be modified.
        assertEquals("已经匹配成功的发票，不允许修改", sdj("modifyInvoice", "\"scanBillNo\":\"IMG-12\",\"serialNo\":\"S32\",\"invoiceType\":\"1\"").getMessage());
        // A modify request without invoiceType is refused.
        assertEquals("发票类型为空", sdj("modifyInvoice", "\"scanBillNo\":\"IMG-12\",\"serialNo\":\"S34\"").getMessage());
    }

    @Test
    public void trainTicketAndAirItineraryFieldsAreModified() {
        String invoice = "\"scanBillNo\":\"IMG-12\",\"serialNo\":\"S34\",";
        // For type 111, the stored type is 11, trainNum goes into invoice_code and sequenceNo into
        // invoice_no.
        assertEquals("0000", sdj("modifyInvoice", invoice + "\"invoiceType\":\"111\",\"trainNum\":\"G1234\",\"sequenceNo\":\"E66001122\"").getErrorCode());
        DynamicObject train = DataStore.findById("bds_invoice", 34L);
        assertEquals("11 G1234 E66001122", train.getString("invoice_type") + " " + train.getString("invoice_code") + " " + train.getString("invoice_no"));
        assertEquals("0000", sdj("modifyInvoice", invoice + "\"invoiceType\":\"112\",\"electronicTicketNum\":\"7810000000001\"").getErrorCode());
        DynamicObject air = DataStore.findById("bds_invoice", 34L);
        // For type 112, the stored type is 12 with an empty invoice_code (hence the two spaces)
        // and electronicTicketNum as invoice_no.
        assertEquals("12  7810000000001", air.getString("invoice_type") + " " + air.getString("invoice_code") + " " + air.getString("invoice_no"));
    }
}
