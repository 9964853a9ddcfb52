/*
 * Calls each open API service by class name through the host, as a registered API is called, on
 * the open example data, and checks both the API answers and the stored rows. Local servers for
 * match notices, file downloads and the ERP image platform are started only by the tests that need
 * them, and all three are stopped after every test. The helpers wrap a call, assert success code
 * 0000 before unwrapping data, and find rows by id or image number. The tests cover event codes,
 * file collection, matching and match results, image queries, scan-bill submission, ERP bill push
 * and the push test page.
 */
package kd.imc.bds.formplugin.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.outside.ErpImagePlatform;
import kd.bos.host.outside.FileServer;
import kd.bos.host.outside.MatchNotifyServer;
import kd.imc.bds.Pages;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.formplugin.open.service.ErpBillPushOpenService;
import kd.imc.bds.formplugin.open.service.FileCollectOpenService;
import kd.imc.bds.formplugin.open.service.GetEventCodeOpenService;
import kd.imc.bds.formplugin.open.service.MatchOpenService;
import kd.imc.bds.formplugin.open.service.MatchResultOpenService;
import kd.imc.bds.formplugin.open.service.QueryImageOpenService;
import kd.imc.bds.formplugin.open.service.ScanBillSubmitOpenService;

/**
 * The open APIs on examples/open.json, called as the host calls a registered API.
 */
public class OpenApisTest {
    @Before
    public void seed() throws Exception {
        Pages.resetExample("open");
    }

    @After
    public void stopServers() {
        // Every test runs this teardown whichever servers it started, so no server carries over
        // into the next test.
        MatchNotifyServer.INSTANCE.stop();
        FileServer.INSTANCE.stop();
        ErpImagePlatform.INSTANCE.stop();
    }

    private static ApiResult api(Class<?> plugin, String request) {
        return Host.api(plugin.getName(), request);
    }

    private static JSONObject data(ApiResult result) {
        // The API's message is used as the assertion text, so a failed call reports its own error
        // rather than just the code mismatch.
        assertEquals(result.getMessage(), "0000", result.getErrorCode());
        return (JSONObject) result.getData();
    }

    private static DynamicObject row(String entity, Object id) {
        return DataStore.findById(entity, id);
    }

    private static DynamicObject bill(String imageNo) {
        // Returns the first bill with that image number, or null. The argument is the receiver of
        // equals, so rows with a null image_no do not throw.
        return DataStore.rows("bds_bill").stream().filter(b -> imageNo.equals(b.getString("image_no"))).findFirst().orElse(null);
    }

    private static ApiResult collect(String file) {
        // Every collect call is for scan bill IMG-20 from ERP with bill type BX, and callers add
        // only the file fields. The stored file then has pageid ERP_IMG-20, which is how the tests
        // find it.
        return api(FileCollectOpenService.class, "{\"scanBillNo\":\"IMG-20\",\"resource\":\"ERP\",\"billType\":\"BX\"," + file + "}");
    }

    @Test
    public void eventCodeCarriesTheRequest() {
        String code = data(api(GetEventCodeOpenService.class, "{\"scanBillNo\":\"IMG-11\",\"resource\":\"ERP\"}")).getString("eventCode");
        // The returned event code decodes back to the request, so the scan bill number round-trips
        // through it; without resource the call is refused.
        assertEquals("IMG-11", EventCodeUtils.getParam4EventCode(code).getString("scanBillNo"));
        assertEquals("resource为空", api(GetEventCodeOpenService.class, "{\"scanBillNo\":\"IMG-11\"}").getMessage());
    }

    @Test
    public void base64FileIsStoredHashedAndRecognised() throws Exception {
        byte[] invoice = Files.readAllBytes(Paths.get("examples/invoice-1.txt"));
        JSONObject stored = data(collect("\"needRecognition\":\"1\",\"fileSuffix\":\"txt\",\"base64\":\"" + Base64.getEncoder().encodeToString(invoice) + "\""));
        // The file number is the SHA-256 hex of the raw bytes. With needRecognition 1 the file is
        // classified as an invoice, and an invoice row numbered 10000001 is linked to it by
        // fileid.
        assertEquals(DigestUtils.sha256Hex(invoice), stored.getString("fileNo"));
        assertEquals("invoice", stored.getString("fileType"));
        DynamicObject file = DataStore.rows("bds_file").stream().filter(f -> "ERP_IMG-20".equals(f.getString("pageid"))).findFirst().get();
        assertEquals(stored.getString("srcPath"), file.getString("file_url"));
        // The collected file is not yet bound to a bill: billid is 0, with deal_status 3 and
        // status waiting.
        assertEquals("3 waiting 0", file.getString("deal_status") + " " + file.getString("status") + " " + file.getLong("billid"));
        assertTrue(DataStore.rows("bds_invoice").stream().anyMatch(i -> i.getLong("fileid") == file.getLong("id")
                && "10000001".equals(i.getString("invoice_no"))));
    }

    @Test
    public void downloadUrlIsFetchedUnlessTheSsrfCheckRefusesIt() throws Exception {
        // The file server serves the examples directory, so the URL resolves to
        // examples/cover-1.txt.
        System.setProperty("bds.file.server.dir", "examples");
        String url = FileServer.INSTANCE.start() + "/cover-1.txt";
        assertEquals("cover", data(collect("\"fileType\":\"cover\",\"fileSuffix\":\"txt\",\"fileDownUrl\":\"" + url + "\"")).getString("fileType"));
        DynamicObject file = DataStore.rows("bds_file").stream().filter(f -> "ERP_IMG-20".equals(f.getString("pageid"))).findFirst().get();
        // The stored copy is read back from its file_url to prove that the downloaded content was
        // saved. A cover gets deal_status 5, and its billno is set to the scan number.
        assertEquals("IMG-20 5 qrcode=IMG-001", file.getString("billno") + " " + file.getString("deal_status") + " "
                + new String(FileUtils.getByte(FileUtils.getAttachStream(file.getString("file_url"))), StandardCharsets.UTF_8).trim());

        // With the SSRF check switched on, the same local URL is refused.
        ImcConfigUtil.setNewBdsConfig("ssrf_check_open", "1");
        assertEquals("失败信息：文件下载地址不合法", collect("\"fileSuffix\":\"txt\",\"fileDownUrl\":\"" + url + "\"").getMessage());
    }

    @Test
    public void pdfWithADottedSuffixGetsItsSnapshot() throws Exception {
        // A blank one-page PDF built in memory is enough to produce a snapshot.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        data(collect("\"fileSuffix\":\".pdf\",\"base64\":\"" + Base64.getEncoder().encodeToString(pdf.toByteArray()) + "\""));
        DynamicObject file = DataStore.rows("bds_file").stream().filter(f -> "ERP_IMG-20".equals(f.getString("pageid"))).findFirst().get();
        // The ".pdf" suffix is stored as pdf. The PDF URL equals the file URL and the snapshot URL
        // ends in _s.jpg. With no fileType given, the file is typed attach.
        assertEquals(file.getString("file_url"), file.getString("pdf_url"));
        assertTrue(file.getString("snapshot_url").endsWith("_s.jpg"));
        assertEquals("pdf attach", file.getString("file_suffix") + " " + file.getString("file_type"));
    }

    @Test
    public void collectRefusesWhatItCannotStore() {
        // Three refusals: neither base64 nor a download URL, a suffix outside the allowed list,
        // and bill type XX, which has no maintained type.
        assertEquals("文件base64和文件下载地址至少一项不为空。", collect("\"fileSuffix\":\"txt\"").getMessage());
        assertTrue(collect("\"fileSuffix\":\"exe\",\"base64\":\"AA==\"").getMessage().startsWith("fileSuffix不在【"));
        assertEquals("未维护单据类型。", api(FileCollectOpenService.class,
                "{\"scanBillNo\":\"IMG-20\",\"resource\":\"ERP\",\"billType\":\"XX\",\"fileSuffix\":\"txt\",\"base64\":\"AA==\"}").getMessage());
    }

    @Test
    public void matchBindsThePageResubmitsMatchesAndNotifies() throws Exception {
        MatchNotifyServer.INSTANCE.start();
        // Matching IMG-11 gives file 22 sequence 31 and file 21 sequence 61, binds file 21 to bill
        // 11 with status submit, and moves the bill to image_status 4 and handle_status 7. It also
        // sets bill invoice 41 to match_status 3 against scan S31, logs a submit from previous
        // status 3, and sends the scan number to the notify server.
        data(api(MatchOpenService.class, "{\"scanBillNo\":\"IMG-11\",\"resource\":\"ERP\"}"));
        assertEquals("31 61", row("bds_file", 22L).getString("file_seq") + " " + row("bds_file", 21L).getString("file_seq"));
        assertEquals("11 submit", row("bds_file", 21L).getLong("billid") + " " + row("bds_file", 21L).getString("status"));
        assertEquals("4 7", row("bds_bill", 11L).getString("image_status") + " " + row("bds_bill", 11L).getString("handle_status"));
        assertEquals("3 S31", row("bds_bill_invoice", 41L).getString("match_status") + " " + row("bds_bill_invoice", 41L).getString("bds_serial_no"));
        assertTrue(DataStore.rows("bds_bill_log").stream().anyMatch(l -> "3".equals(l.getString("prev_status"))
                && "submit".equals(l.getString("operate_type"))));
        assertEquals("IMG-11", MatchNotifyServer.INSTANCE.getReceived().get(0).getJSONObject("request").getString("scanBillNo"));

        assertEquals("影像来源不能为空", api(MatchOpenService.class, "{\"scanBillNo\":\"IMG-11\"}").getMessage());
        // A request without a source is refused, and IMG-13 is refused as a voided bill.
        assertEquals("影像编号IMG-13的单据已作废", api(MatchOpenService.class, "{\"scanBillNo\":\"IMG-13\",\"resource\":\"ERP\"}").getMessage());
    }

    @Test
    public void matchResultListsTheBillsInvoicesAndTheScans() {
        api(MatchOpenService.class, "{\"scanBillNo\":\"IMG-11\",\"resource\":\"ERP\"}");
        // The match is run first so the result reflects the bound invoice: match result 3 with one
        // paper invoice and no electronic ones or errors.
        JSONObject result = data(api(MatchResultOpenService.class, "{\"scanBillNo\":\"IMG-11\"}"));
        assertEquals("张三 3 1 0 0", result.getString("creatorName") + " " + result.getString("matchResult") + " "
                + result.getString("paperNum") + " " + result.getString("electricNum") + " " + result.getString("errorNum"));
        JSONObject detail = result.getJSONArray("details").getJSONObject(0);
        assertEquals("E41 S31 h21 3", detail.getString("serialNo") + " " + detail.getString("bdsSerialNo") + " "
                + detail.getString("scanFileNo") + " " + detail.getString("matchStatus"));
        // The scans are listed with S31 first, typed invoice, followed by a cover.
        JSONArray scans = result.getJSONArray("unMatchScan");
        assertEquals("S31 invoice, cover", scans.getJSONObject(0).getString("serialNo") + " " + scans.getJSONObject(0).getString("fileType")
                + ", " + scans.getJSONObject(1).getString("fileType"));
        // S31 is stored as 4 (增值税专用发票), the invoice platform's 1.
        assertEquals("1 增值税专用发票", scans.getJSONObject(0).getString("invoiceType") + " " + scans.getJSONObject(0).getString("invoiceTypeName"));
        // An unknown image number gives error code 2005.
        assertEquals("2005", api(MatchResultOpenService.class, "{\"scanBillNo\":\"IMG-99\"}").getErrorCode());
        DynamicObject electronic = DataStore.findById("bds_bill_invoice", 41L);
        // Changing invoice 41's stored type to 1 moves it from the paper count to the electronic
        // count, so the stored type decides which counter it adds to.
        electronic.set("invoice_type", "1");
        DataStore.save(electronic);
        result = data(api(MatchResultOpenService.class, "{\"scanBillNo\":\"IMG-11\"}"));
        assertEquals("0 1", result.getString("paperNum") + " " + result.getString("electricNum"));
    }

    @Test
    public void queryImageFindsTheBillByItsNumber() {
        // A bill number alone finds IMG-12 and its one electronic invoice. Giving neither an image
        // number nor a bill number is refused.
        JSONObject images = data(api(QueryImageOpenService.class, "{\"billNo\":\"BX-12\"}")).getJSONObject("data");
        assertEquals("IMG-12 1", images.getString("imageNo") + " " + images.getJSONArray("electronicInvoice").size());
        assertEquals("影像编码和单据编号不能都为空。", api(QueryImageOpenService.class, "{\"resource\":\"ERP\"}").getMessage());
    }

    @Test
    public void submitCreatesTheBillKeepsTheListedFilesAndDeletesTheRest() {
        // Submitting the new image IMG-14 with only h24 listed creates a bill with image_status
        // 12, collect_from 3, bill type 7 and entity BX. It binds file 24 and invoice 33 to that
        // bill and deletes file 25.
        assertEquals("12", data(api(ScanBillSubmitOpenService.class, "{\"scanBillNo\":\"IMG-14\",\"resource\":\"ERP\","
                + "\"billType\":\"BX\",\"fileList\":[{\"fileNo\":\"h24\"}]}")).getString("imageStatus"));
        DynamicObject bill = bill("IMG-14");
        assertEquals("12 3 7 BX", bill.getString("image_status") + " " + bill.getString("collect_from") + " "
                + bill.getString("bill_type_id") + " " + bill.getString("entityid"));
        assertEquals(bill.getLong("id"), row("bds_file", 24L).getLong("billid"));
        assertEquals(bill.getLong("id"), row("bds_invoice", 33L).getLong("billid"));
        assertEquals(null, row("bds_file", 25L));
    }

    @Test
    public void submitToTheErpSavesItsAnswerAndRemovesCoversAsSet() throws Exception {
        // With billOpenSubmitRemoveCover set to "3,19" and isSubmitErp 1, IMG-11 is stored at
        // status 10, is sent to the ERP platform, and file 22, listed by its srcPath, gets
        // delete_status 1.
        ErpImagePlatform.INSTANCE.start();
        ImcConfigUtil.setNewBdsConfig("billOpenSubmitRemoveCover", "3,19");
        assertEquals("10", data(api(ScanBillSubmitOpenService.class, "{\"scanBillNo\":\"IMG-11\",\"resource\":\"ERP\",\"billType\":\"BX\","
                + "\"isSubmitErp\":\"1\",\"fileList\":[{\"fileNo\":\"h21\"},{\"srcPath\":\"/open/22.txt\"}]}")).getString("imageStatus"));
        assertEquals("10", row("bds_bill", 11L).getString("image_status"));
        assertEquals("1", row("bds_file", 22L).getString("delete_status"));
        assertEquals("IMG-11", ErpImagePlatform.INSTANCE.getReceived().get(0).getJSONObject("request").getString("imageNo"));

        // A call without an image code is refused, and listing the unknown file number h99 gives
        // 2008.
        assertEquals("影像编码不能为空。", api(ScanBillSubmitOpenService.class, "{\"resource\":\"ERP\"}").getMessage());
        assertEquals("2008", api(ScanBillSubmitOpenService.class, "{\"scanBillNo\":\"IMG-11\",\"resource\":\"ERP\",\"billType\":\"BX\","
                + "\"fileList\":[{\"fileNo\":\"h99\"}]}").getErrorCode());
    }

    @Test
    public void aStoredBillIsSupplementedOnlyOnceTheErpHasIt() {
        // A supplement for IMG-11 is refused with 2009 and leaves its status at 3, while the same
        // call for IMG-12 succeeds.
        assertEquals("2009", api(ScanBillSubmitOpenService.class, "{\"scanBillNo\":\"IMG-11\",\"resource\":\"ERP\",\"billType\":\"BX\","
                + "\"isSupplement\":\"1\",\"fileList\":[{\"fileNo\":\"h21\"}]}").getErrorCode());
        assertEquals("3", row("bds_bill", 11L).getString("image_status"));
        data(api(ScanBillSubmitOpenService.class, "{\"scanBillNo\":\"IMG-12\",\"resource\":\"ERP\",\"billType\":\"BX\","
                + "\"isSupplement\":\"1\",\"fileList\":[{\"fileNo\":\"h23\"}]}"));
    }

    @Test
    public void erpPushSavesTheBillAndLogsThePushToResendIt() {
        ImcConfigUtil.setNewBdsConfig("canSaveBillErpPush", "1");
        // With canSaveBillErpPush on, the push creates bill IMG-30 with the fields mapped from the
        // request, such as the ERP bill id as expense_id and org code ORG-1 as org 100. It then
        // logs the push under the ERP bill id.
        data(api(ErpBillPushOpenService.class, "{\"fscanBillNo\":\"IMG-30\",\"fbillId\":\"EX-30\",\"resource\":\"er\","
                + "\"fbillTypeCode\":\"BX\",\"fapplyOrganizationCode\":\"ORG-1\",\"billNo\":\"BX-30\"}"));
        DynamicObject bill = bill("IMG-30");
        assertEquals("1 7 1 EX-30 7 100 BX-30 er", bill.getString("image_status") + " " + bill.getString("handle_status") + " "
                + bill.getString("collect_from") + " " + bill.getString("expense_id") + " " + bill.getString("bill_type_id") + " "
                + bill.getString("org_id") + " " + bill.getString("billno") + " " + bill.getString("call_back_resource"));
        assertEquals("EX-30", DataStore.rows("bds_erppush_log").get(0).getString("bdsbillid"));

        // A resend by fbillId with opType 1 gives 1001 until reSync_image is set. After that it
        // succeeds and adds a second log row.
        assertEquals("1001", api(ErpBillPushOpenService.class, "{\"opType\":\"1\",\"fbillId\":\"EX-30\"}").getErrorCode());
        ImcConfigUtil.setNewBdsConfig("reSync_image", "1");
        data(api(ErpBillPushOpenService.class, "{\"opType\":\"1\",\"fbillId\":\"EX-30\"}"));
        assertEquals(2, DataStore.rows("bds_erppush_log").size());
        assertEquals("scanBillNo为空", api(ErpBillPushOpenService.class, "{\"fbillId\":\"EX-30\",\"resource\":\"er\"}").getMessage());
    }

    @Test
    public void pushButtonShowsTheInvoiceApplicationsAnswer() {
        HostView page = Pages.open("bds_push_erp_test");
        page.setValue("client_id", "C1");
        page.setValue("billid", "EX-12");
        page.click("push");
        // The page's records serve as the assertion message. The answer must appear as a message
        // record containing a syncCount of 2.
        assertTrue(page.getRecords().toString(), page.getRecords().stream().anyMatch(r -> r.startsWith("message: ") && r.contains("\"syncCount\":2")));
    }
}
