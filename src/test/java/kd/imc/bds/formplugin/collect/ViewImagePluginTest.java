/*
 * Tests the image view page over the "images" example seed, with small blank PNGs and one-page
 * PDFs uploaded under upload/ so the page's file paths can be read. The page opens by scan
 * numbers, bill ids or an event code, draws one panel per bill with groups of files, and keeps the
 * current selection in the page cache under SELECT. Tests browse files, switch between snapshot
 * and original, save view settings, download, merge-export, mark rescans and relabel files.
 * Actions held back by the licence gate run through behindGate.
 */
package kd.imc.bds.formplugin.collect;

import static kd.imc.bds.Pages.behindGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.Pages;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.formplugin.open.service.GetEventCodeOpenService;

public class ViewImagePluginTest {
    /**
     * Its value reads tab, panel and file serial: "1_,1001,501" is the image tab, panel 1001, file
     * 501.
     */
    private static final String SELECT = "VIEW_IMAGE_LIST_SELECT";

    @Before
    public void seed() throws Exception {
        Pages.resetExample("images");
        // Each name gets a 40 by 20 RGB PNG at upload/NAME.png.
        for (String name : new String[]{"cover", "invoice", "hotel", "contract", "note"}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
            upload(name + ".png", png.toByteArray());
        }
        // One PDF with one empty page is saved once and uploaded as both invoice.pdf and
        // hotel.pdf.
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            upload("invoice.pdf", out.toByteArray());
            upload("hotel.pdf", out.toByteArray());
        }
    }

    private static void upload(String name, byte[] bytes) {
        FileServiceFactory.getAttachmentFileService().upload("upload/" + name, new ByteArrayInputStream(bytes));
    }

    /**
     * Opens the view with one custom parameter.
     */
    static HostView open(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return Pages.open("bds_view_image", null, params);
    }

    static Object text(HostView view, String key) {
        return view.getControlState(key, "text");
    }

    @Test
    public void scanNumbersOpenOnePanelPerBillWithTheFirstImageShown() {
        // Two scan numbers give panels 1001 and 1002 in the order given. IMG-701's files fall in
        // four groups, with files 902 and 903 sharing one panel of serial 505. The label counts
        // IMG-701's four files. File 501 is selected first, its cover info is shown and the custom
        // control points at cover.png.
        HostView view = open("scanBillNo", "IMG-701,IMG-702");
        assertTrue(view.hasRecord("metas", "image_flex typeflexpanel_img1001「IMG-701」[groupflexpanel10011「封面(1张)」[typeflexpanel1_1_1001501],"
                + " groupflexpanel10012「电子发票(1张)」[typeflexpanel1_1_1001502_901], groupflexpanel10013「纸质发票(2张)」[typeflexpanel1_1_1001505_902,505_903],"
                + " groupflexpanel10014「附件(1张)」[typeflexpanel1_1_1001503]], typeflexpanel_img1002「IMG-702」[groupflexpanel10021「附件(1张)」[typeflexpanel1_1_1002504]]"));
        assertEquals(new BigDecimal("17.00"), view.getModel().getValue("total_tax_amount"));
        assertEquals(new BigDecimal("183.00"), view.getModel().getValue("invoice_total_amount"));
        assertEquals("3", text(view, "invoice_count"));
        assertEquals("2", text(view, "attach_count"));
        assertEquals("IMG-701影像文件:4（发票联2,抵扣联1,附件1）共4页，当前查看文件为第1，跳转至", text(view, "labelap"));
        assertEquals("1_,1001,501", view.getPageCache().get(SELECT));
        assertEquals("封面信息", text(view, "title_labelap"));
        assertEquals("IMG-701", text(view, "l_value_1"));
        assertTrue(view.getControlState("invoice_customcontrolap", "data").toString().contains("path=/upload/cover.png"));
    }

    @Test
    public void billIdsAndEventCodesOpenTooButNothingIsRefused() {
        // Opened alone by id, bill 702 gets panel 1001, so panel numbers follow position, not the
        // bill.
        HostView byId = open("billIds", Collections.singletonList(702L));
        assertTrue(byId.hasRecord("metas", "image_flex typeflexpanel_img1001「IMG-702」[groupflexpanel10011「附件(1张)」[typeflexpanel1_1_1001504]]"));
        JSONObject params = new JSONObject();
        params.put("scanBillNo", "IMG-702");
        // EventCodeUtils turns parameters holding a scan number into a code that the page accepts
        // as eventCode.
        HostView byCode = open("eventCode", EventCodeUtils.getEventCode(params));
        assertEquals("IMG-702影像文件:1（发票联0,抵扣联0,附件1）共1页，当前查看文件为第1，跳转至", text(byCode, "labelap"));

        // Without any parameter the page answers with an error; IMG-703 has no files, which gives
        // a different error.
        HostView none = Pages.open("bds_view_image");
        assertTrue(none.hasRecord("error", "请传入影像单据ID或影像编号"));
        assertTrue(open("scanBillNo", "IMG-703").hasRecord("error", "请先采集影像再操作"));
    }

    /**
     * A code that the open API gave in one Host run opens the view of its bill in a later one.
     */
    @Test
    public void anEventCodeOfAnEarlierHostRunOpensItsBill() throws Exception {
        // Runs Host in a second JVM with this class path and bds.files, asking
        // GetEventCodeOpenService for a code; stderr is merged into the output read below.
        Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbds.files=" + System.getProperty("bds.files"), "-cp", System.getProperty("java.class.path"), "kd.bos.host.Host",
                GetEventCodeOpenService.class.getName(), "api:{\"scanBillNo\":\"IMG-702\",\"resource\":\"collect\"}").redirectErrorStream(true).start();
        String out = new String(FileUtils.getByte(run.getInputStream()), StandardCharsets.UTF_8);
        // Takes the code from the printed "eventCode" field; when it is missing, the assertion
        // message is the whole output.
        Matcher code = Pattern.compile("\"eventCode\":\"(\\w+)\"").matcher(out);
        assertTrue(out, code.find());
        assertEquals("IMG-702影像文件:1（发票联0,抵扣联0,附件1）共1页，当前查看文件为第1，跳转至", text(open("eventCode", code.group(1)), "labelap"));
    }

    @Test
    public void browsingShowsTheChosenImage() {
        HostView view = open("scanBillNo", "IMG-701");
        // Clicking 502_901 makes it the current file and shows its invoice info and the
        // check-image button.
        view.click("typeflexpanel1_1_1001502_901");
        assertEquals("502_901", view.getModel().getValue("v_serial_no"));
        assertEquals("发票信息", text(view, "title_labelap"));
        assertEquals("数电普票", text(view, "l_value_1"));
        assertEquals("酒店", text(view, "e_value_1"));
        assertEquals(Boolean.TRUE, view.getControlState("v_check_imageap", "visible"));

        // next moves to the paper invoice panel, which shows the mixed flex with two detail rows.
        // Two keyboard nexts then pass file 503 and hit the end, which gives the success record.
        view.customEvent("invoice_customcontrolap", "imageIndex", "{\"type\":\"next\"}");
        assertEquals(Boolean.TRUE, view.getControlState("flex_mixture", "visible"));
        assertEquals(2, view.getModel().getEntryEntity("detail_entryentity").size());
        assertEquals("00220003", view.getModel().getValue("f_value_3", 1));
        view.customEvent("invoice_customcontrolap", "keyboardOpera", "{\"type\":\"next\"}");
        view.customEvent("invoice_customcontrolap", "keyboardOpera", "{\"type\":\"next\"}");
        assertTrue(view.hasRecord("success", "已经到底"));

        // The search box takes a page number: text is refused, 9 is past the four pages, and 1
        // goes back to file 501.
        view.search("searchap", "abc");
        assertTrue(view.hasRecord("tip", "页码格式有误"));
        view.search("searchap", "9");
        assertTrue(view.hasRecord("tip", "页码范围有误"));
        view.search("searchap", "1");
        assertEquals("501", view.getModel().getValue("v_serial_no"));

        // Switching tabs changes the cache's tab prefix. A file clicked on the list tab does not
        // replace the image tab's selection, which is 501 again on return.
        view.selectTab("tabap", "list_tab");
        assertEquals("2_,1001,501", view.getPageCache().get(SELECT));
        view.click("typeflexpanel1_2_1001503");
        view.selectTab("tabap", "image_tab");
        assertEquals("1_,1001,501", view.getPageCache().get(SELECT));
    }

    @Test
    public void originalAndSnapshotSwitch() {
        HostView view = open("scanBillNo", "IMG-701");
        // The snapshot shows invoice.png; the original button swaps in invoice.pdf and shows the
        // snapshot button.
        view.click("typeflexpanel1_1_1001502_901");
        assertTrue(view.getControlState("invoice_customcontrolap", "data").toString().contains("/upload/invoice.png"));
        view.click("view_original_file_v");
        assertTrue(view.getControlState("invoice_customcontrolap", "data").toString().contains("/upload/invoice.pdf"));
        assertEquals(Boolean.TRUE, view.getControlState("view_snapshot_file_v", "visible"));

        // Row 1 of the original links, on the shared 505 panel, shows hotel.pdf twice; split
        // length minus one counts the times the path occurs.
        view.click("typeflexpanel1_1_1001505_902,505_903");
        view.hyperLink("view_original_file", 1);
        String data = view.getControlState("invoice_customcontrolap", "data").toString();
        assertEquals(2, data.split("/upload/hotel.pdf").length - 1);
        assertEquals(Boolean.TRUE, view.getControlState("view_snapshot_file[1]", "visible"));
    }

    @Test
    public void viewSettingsAreSavedAndRedrawThePage() {
        HostView view = open("scanBillNo", "IMG-701");
        view.selectTab("tabap", "image_tab");
        // The dialog saves image_info 0 and original_info 1 to bds_view_config and closes itself.
        HostView dialog = Pages.open("bds_view_config_edit");
        dialog.setValue("image_info_group", "0");
        dialog.setValue("original_info_group", "1");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("0", DataStore.rows("bds_view_config").get(0).getString("image_info"));

        // Handing the dialog's return data to the view redraws it: invoice info hidden, summary
        // shown, and the snapshot button visible because originals now show first. Reopening the
        // dialog loads the saved 0.
        view.closed("view_config", dialog.getReturnData());
        assertEquals(Boolean.FALSE, view.getControlState("invoice_flex", "visible"));
        assertEquals(Boolean.TRUE, view.getControlState("summary_flex", "visible"));
        assertEquals(Boolean.TRUE, view.getControlState("view_snapshot_file_v", "visible"));
        assertEquals("0", Pages.open("bds_view_config_edit").getModel().getValue("image_info_group"));
    }

    @Test
    public void downloadsOfTheImageTheBillAndTheBatch() throws Exception {
        HostView view = open("scanBillNo", "IMG-701,IMG-702");
        // downOneFile gives the URL of the current file, cover.png; the bill and batch downloads
        // add one /export/ record each.
        behindGate(view, "downOneFile");
        assertTrue(view.hasRecord("url", "http://localhost:8080/ierp/attachment/download.do?path=/upload/cover.png"));
        behindGate(view, "downBillFile");
        behindGate(view, "downBatchFile");
        assertEquals(2, view.getRecords().stream().filter(r -> r.startsWith("download: /export/")).count());

        // IMG-703 has no files, so downOneFile finds nothing and downBillFile asks for a choice.
        HostView empty = open("scanBillNo", "IMG-703");
        behindGate(empty, "downOneFile");
        behindGate(empty, "downBillFile");
        assertTrue(empty.hasRecord("tip", "下载失败，未查询到当前影像文件"));
        assertTrue(empty.hasRecord("tip", "请选择需要下载的影像"));

        // Once label 91 has a permit row, the batch download is refused, also when an empty bill
        // comes first, and viewing file 502_901 shows the no-permission title.
        DataStore.loadSeed("{\"bds_label_permit\": [{\"id\": 95, \"user\": 2, \"label\": [{\"fbasedataid\": 91}]}]}");
        HostView denied = open("scanBillNo", "IMG-701");
        behindGate(denied, "downBatchFile");
        assertTrue(denied.hasRecord("tip", "存在无权限下载的影像文件，请联系管理员，授予对应标签权限"));
        HostView deniedAfterAnEmptyBill = open("scanBillNo", "IMG-703,IMG-701");
        behindGate(deniedAfterAnEmptyBill, "downBatchFile");
        assertTrue(deniedAfterAnEmptyBill.hasRecord("tip", "存在无权限下载的影像文件，请联系管理员，授予对应标签权限"));
        denied.click("typeflexpanel1_1_1001502_901");
        assertEquals("您无权查看该影像文件内容，请联系管理员，授予对应权限", text(denied, "title_labelap"));
    }

    @Test
    public void mergeExportMakesOnePdfOrAZipOfGroups() throws Exception {
        HostView view = open("scanBillNo", "IMG-701");
        // merge_image_export opens the choice dialog. act opens it as a child, sets option 5 and
        // confirms; the last record holds the download path.
        view.op("merge_image_export");
        assertEquals("bds_select_merge_export", Pages.lastShown(view).getFormId());
        Pages.act(view, "child", "set:radiogroupfield=5", "click:btnok");
        String pdf = view.getRecords().get(view.getRecords().size() - 1).substring("download: ".length());
        // Option 5 gives one PDF named by the image number, with four pages.
        assertTrue(pdf.endsWith("/按影像单据导出-IMG-701.pdf"));
        try (PDDocument merged = Loader.loadPDF(FileUtils.getByte(FileServiceFactory.getAttachmentFileService().getInputStream(pdf)))) {
            assertEquals(4, merged.getNumberOfPages());
        }

        // Option 4 gives a zip holding one PDF per file group.
        Pages.act(view, "child", "set:radiogroupfield=4", "click:btnok");
        String zip = view.getRecords().get(view.getRecords().size() - 1).substring("download: ".length());
        assertEquals(new HashSet<>(Arrays.asList("封面.pdf", "电子.pdf", "纸质.pdf", "纸电待定.pdf")), new HashSet<>(Pages.zipNames(zip)));
    }

    @Test
    public void addImageFollowsTheBillStatusAndSignResultOpensTheMatchList() {
        // On the image tab, add_image opens the supplement page with billId 701 and
        // view_sign_result opens the match list with [701].
        HostView view = open("scanBillNo", "IMG-701");
        view.selectTab("tabap", "image_tab");
        view.op("add_image");
        view.op("view_sign_result");
        assertEquals("bds_supplement", view.getShownForms().get(0).getFormId());
        assertEquals(701L, (long) view.getShownForms().get(0).<Long>getCustomParam("billId"));
        assertEquals(Collections.singletonList(701L), view.getShownForms().get(1).getCustomParam("billIds"));

        // Status 2 is refused with a tip naming that status; 99, unknown to the page, gives a
        // status-problem tip.
        billStatus("2");
        view.op("add_image");
        assertTrue(view.hasRecord("tip", "只有提交ERP成功、审核通过和已入账的单据才能操作补改，当前影像状态为已提交不能操作补改。"));
        billStatus("99");
        view.op("add_image");
        assertTrue(view.hasRecord("tip", "影像状态有问题。"));
    }

    /**
     * Saves the bill with the new status so the page's next read sees it.
     */
    private static void billStatus(String status) {
        DynamicObject bill = DataStore.findById("bds_bill", 701L);
        bill.set("image_status", status);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    public void rescanIsMarkedOnceAndCancelled() {
        HostView view = open("scanBillNo", "IMG-701");
        // Marking the current file 501 sets rescan_status 1 and swaps its icon. A second mark is
        // refused, and cancel clears the field to "".
        view.op("mark_rescan");
        assertEquals("1", DataStore.findById("bds_file", 501L).getString("rescan_status"));
        assertTrue(view.hasRecord("success", "操作成功"));
        assertEquals("/kingdee/imc/images/pc/icons/label/fpy_xts.png", view.getControlState("typeimage3_1_1001501", "url"));
        view.op("mark_rescan");
        assertTrue(view.hasRecord("tip", "当前状态为需退扫，请勿重复指定退扫"));
        view.op("cancel_mark_rescan");
        assertEquals("", DataStore.findById("bds_file", 501L).getString("rescan_status"));

        // File 503 was collected by receive sync, so it cannot be marked.
        view.click("typeflexpanel1_1_1001503");
        view.op("mark_rescan");
        assertTrue(view.hasRecord("tip", "该影像的采集方式为收票同步，不支持退扫。"));

        // Bill 704 opened by id is marked once and refused the second time as well.
        HostView overseas = open("billIds", Collections.singletonList(704L));
        overseas.op("mark_rescan");
        overseas.op("mark_rescan");
        assertTrue(overseas.hasRecord("tip", "当前状态为需退扫，请勿重复指定退扫"));
    }

    @Test
    public void labelsOfTheFileAreReplacedFromThePicker() throws Exception {
        HostView view = open("scanBillNo", "IMG-701");
        // set_label opens the label list; closing it with [92] replaces file 502's labels with 92
        // and updates the panel's label text.
        view.click("typeflexpanel1_1_1001502_901");
        view.op("set_label");
        assertEquals("bds_label_list", view.getShownForms().get(0).getFormId());
        Pages.act(view, "closed:bds_label=[92]");
        assertTrue(view.hasRecord("success", "标签修改成功"));
        assertEquals(92L, DataStore.findById("bds_file", 502L).getDynamicObjectCollection("label").get(0).getLong("fbasedataid"));
        assertEquals("标签：归档", text(view, "typelabel_filelabel_2_1001502_901"));

        // IMG-703 has no file to label, so set_label answers with a tip.
        HostView empty = open("scanBillNo", "IMG-703");
        empty.op("set_label");
        assertTrue(empty.hasRecord("tip", "请先选择影像文件"));
    }

    @Test
    public void testPageOpensTheViewOfTheScanNumber() {
        // The scan number is trimmed: whitespace alone is refused, and " IMG-701\n" opens the view
        // URL with scanBillNo=IMG-701.
        HostView view = Pages.open("bds_view_image_test");
        view.setValue("scanbillno", " \n ");
        view.itemClick("view_image");
        assertTrue(view.hasRecord("tip", "影像编码不能为空"));
        view.setValue("scanbillno", " IMG-701\n");
        view.itemClick("view_image");
        assertTrue(view.hasRecord("url", "http://localhost:8080/ierp/index.html?formId=bds_view_image&scanBillNo=IMG-701"));
    }
}
