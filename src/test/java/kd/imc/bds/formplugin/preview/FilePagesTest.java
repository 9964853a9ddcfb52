/*
 * Tests the image file pages (file list, preview, content page and file report) by driving them
 * through the host view harness over data that MobilePagesTest.seed resets before each test. Each
 * test opens a page with Pages.open, fires the events a user would (links, toolbar clicks,
 * selections, field changes and refreshes), then checks the forms the page showed, its control
 * states, and the records it logged, such as tips, errors, downloads and exports. Three helpers
 * read those results back: the entries of the last downloaded zip, the caption/value pairs on a
 * content page, and the file/image pairs in the report list.
 */
package kd.imc.bds.formplugin.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static kd.imc.bds.Pages.lastShown;
import static kd.imc.bds.Pages.open;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostView;
import kd.bos.mvc.list.ListView;
import kd.imc.bds.Pages;
import kd.bos.report.ReportList;
import kd.imc.bds.formplugin.mobile.MobilePagesTest;

public class FilePagesTest {
    @Before
    public void setUp() throws Exception {
        MobilePagesTest.seed();
    }

    /**
     * The names in the zip the page downloaded last.
     */
    private static List<String> downloadedZip(HostView view) throws Exception {
        // Keeps only the last "download: " record (reduce returns the later of each pair) and cuts
        // off that 10-character prefix before reading the zip; get() throws if the page never
        // downloaded anything.
        return Pages.zipNames(view.getRecords().stream().filter(r -> r.startsWith("download: ")).reduce((a, b) -> b).get().substring(10));
    }

    /**
     * The captions and values the content page shows for what the preview handed it.
     */
    private static List<String> content(HostView preview, FormShowParameter shown) {
        HostView content = preview.child(shown);
        // The content page is opened past its licence gate, so its own load runs as it would after
        // the check passes.
        content.openBehindGate();
        List<String> out = new ArrayList<>();
        // Reads textfield_0, textfield_1, … until a caption comes back null, so only a contiguous
        // run of filled fields is collected; each entry is "caption=value".
        for (int i = 0; content.getControlState("textfield_" + i, "caption") != null; i++) {
            out.add(content.getControlState("textfield_" + i, "caption") + "=" + content.getModel().getValue("textfield_" + i));
        }
        return out;
    }

    @Test
    public void fileListShowsSubmittedFilesAndZipsTheSelected() throws Exception {
        ListView list = (ListView) Pages.open("bds_file_list");
        // Only these four file rows appear in the list, in this order.
        assertEquals(Arrays.asList(811L, 812L, 813L, 816L), list.getShownRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
        list.link("file_num", 812L);
        // The file number link opens the preview as a modal, passing the file id and naming
        // bds_file_show as the callback.
        assertEquals("bds_file_show Modal \"影像文件预览\" {file_id=812} callback bds_file_show", lastShown(list).toString());

        list.itemClick("bar_out_file");
        // With nothing selected, the download button only tips and writes no zip.
        assertTrue(list.hasRecord("tip", "请选择要下载的文件。"));
        list.select(811L, 816L);
        list.itemClick("bar_out_file");
        // Zip entries are named "image number/file name", so files 811 and 816 land under their
        // two bills.
        assertEquals(Arrays.asList("IMG-801/封面.png", "IMG-802/专票.png"), downloadedZip(list));
    }

    @Test
    public void previewShowsEachInvoiceInATabWithRefreshedData() {
        HostView preview = open("bds_file_show", "file_id", 812L);
        JSONObject left = Pages.customData(preview, "file_show_custom");
        assertEquals(2, left.getJSONArray("list").size());
        // The second region string is "0,50,50,100"; file 812 also carries the showOther display
        // flag, unlike the image-only flag checked for file 816 further down.
        assertEquals("0,50,50,100", left.getJSONArray("list").getJSONObject(1).getString("region"));
        assertEquals("showOther", left.getString("displayFlag"));
        List<FormShowParameter> tabs = preview.getShownForms();
        // One tab is shown per invoice of the file, captioned by its position.
        assertEquals(Arrays.asList("1", "2"), tabs.stream().map(FormShowParameter::getCaption).collect(Collectors.toList()));
        // Tab order follows the invoices: a VAT special invoice with all nine fields first, then a
        // train ticket that shows only four.
        assertEquals(Arrays.asList("发票类型=增值税专用发票", "发票代码=044002", "发票号码=2002", "开票日期=2024-02-21", "金额=100.00",
                "税额=13.00", "价税合计=113.00", "销方名称=某某商贸有限公司", "购方名称=某某科技有限公司"), content(preview, tabs.get(0)));
        assertEquals(Arrays.asList("发票类型=火车票", "发票号码=G-77", "开票日期=2024-02-20", "价税合计=88.12"),
                content(preview, tabs.get(1)));
    }

    @Test
    public void previewMasksIdNumbersAndShowsAttachmentsInfo() {
        HostView preview = open("bds_file_show", "file_id", 816L);
        // An ID number on the invoice is masked, keeping the first six and last four digits.
        assertTrue(content(preview, lastShown(preview)).contains("购方身份证号码/组织机构代码=110101******1234"));
        assertEquals("showImage", Pages.customData(preview, "file_show_custom").getString("displayFlag"));

        preview = open("bds_file_show", "file_id", 813L);
        assertEquals(Arrays.asList("文件编号=F-813", "文件名称=合同.png", "文件类别=附件", "文件格式=png", "采集方式=接口采集",
                "采集时间=2024-03-02 10:00:00"), content(preview, lastShown(preview)));
        // File 813 is an attachment, so its content lists file facts instead of invoice fields and
        // the tab control is hidden.
        assertEquals(Boolean.FALSE, preview.getControlState("tabap", "visible"));

        preview = open("bds_file_show", "file_id", 999L);
        // A file id with no data gives an error record rather than an empty preview.
        assertTrue(preview.hasRecord("error", "文件数据存在问题，联系管理员处理"));
    }

    @Test
    public void billFileInvoiceIsQueriedFromTheInvoiceApplication() {
        // tableFlag true makes the preview read file 823 from the bill-file table, with its
        // invoice queried from the invoice application.
        HostView preview = open("bds_file_show", "file_id", 823L, "tableFlag", true);
        // Fields the queried invoice lacks show "-" for text and 0.00 for amounts.
        assertEquals(Arrays.asList("发票类型=电子发票(普通发票)", "发票代码=-", "发票号码=24440000000000000002", "开票日期=2024-03-05",
                "金额=0.00", "税额=0.00", "价税合计=52.50", "销方名称=-", "购方名称=-"), content(preview, lastShown(preview)));
    }

    @Test
    public void contentDownloadsItsFile() {
        // An empty content list ("[]") leaves textfield_0 hidden, but the download button still
        // builds the attachment URL from down_url.
        HostView content = open("bds_file_content", "file_content", "[]", "down_url", "/mobile/invoice.pdf");
        content.click("btn_down");
        assertTrue(content.hasRecord("url", "http://localhost:8080/ierp/attachment/download.do?path=/mobile/invoice.pdf"));
        assertEquals(Boolean.FALSE, content.getControlState("textfield_0", "visible"));

        content = open("bds_file_content");
        content.click("btn_down");
        // Without a down_url, the button only tips that the address is empty.
        assertTrue(content.hasRecord("tip", "当前文件的下载地址为空"));
    }

    private static List<Object> reportFiles(HostView report) {
        List<Object> out = new ArrayList<>();
        ReportList list = report.getControl("reportlistap");
        for (int i = 0; i < list.getRowCount(); i++) {
            // Each report row is read back as "file_num1/image_no".
            out.add(list.getReportModel().getRowData(i).get("file_num1") + "/" + list.getReportModel().getRowData(i).get("image_no"));
        }
        return out;
    }

    @Test
    public void reportJoinsFilesToBillsAndAddsBillFiles() {
        HostView report = Pages.open("bds_file_report");
        // Rows from the file table show their F- numbers; the last two rows, 821 and 823, are bill
        // files and follow them.
        assertEquals(Arrays.asList("F-811/IMG-801", "F-812/IMG-801", "F-813/IMG-801", "F-816/IMG-802", "821/IMG-801", "823/IMG-802"),
                reportFiles(report));
        // Filtering by the attach type leaves one row from each table.
        report.setValue("file_type", "attach");
        report.invokeOperation("refresh");
        assertEquals(Arrays.asList("F-813/IMG-801", "821/IMG-801"), reportFiles(report));
        // The type filter is cleared first, so the bill number search alone narrows the rows to
        // bill IMG-802.
        report.setValue("file_type", "");
        report.setValue("billno_search", "802");
        report.invokeOperation("refresh");
        assertEquals(Arrays.asList("F-816/IMG-802", "823/IMG-802"), reportFiles(report));
        report.setValue("image_status", "3");
        report.invokeOperation("refresh");
        // image_status 3 combines with the 802 search and drops bill file 823.
        assertEquals(Collections.singletonList("F-816/IMG-802"), reportFiles(report));
        report.setValue("billno_search", "801");
        report.invokeOperation("refresh");
        // Searching 801 while status 3 is still set matches nothing, so the filters combine rather
        // than replace each other.
        assertEquals(Collections.emptyList(), reportFiles(report));
    }

    @Test
    public void reportLinkOpensThePreviewOfEitherTable() {
        HostView report = Pages.open("bds_file_report");
        // Row 1 is F-812 from the file table, so tableFlag is false; row 4 is bill file 821, so
        // tableFlag is true.
        report.hyperLink("file_num1", 1);
        assertEquals("{tableFlag=false, file_id=812}", lastShown(report).getCustomParams().toString());
        report.hyperLink("file_num1", 4);
        assertEquals("{tableFlag=true, file_id=821}", lastShown(report).getCustomParams().toString());
    }

    @Test
    public void reportZipsSelectedFilesBehindTheLicence() throws Exception {
        HostView report = Pages.open("bds_file_report");
        // Rows 0 and 4 are F-811 and bill file 821; the zip gets one entry for each.
        report.selectEntryRows("reportlistap", 0, 4);
        report.itemClick("bar_out_file");
        // The plain toolbar click stops at the licence check; behindGate then runs exportFile as
        // if the check had passed.
        assertTrue(report.hasRecord("error", "影像系统许可无效或已过期，请联系管理员导入许可"));
        Pages.behindGate(report, "exportFile");
        assertEquals(Arrays.asList("IMG-801/封面.png", "IMG-801/回单.png"), downloadedZip(report));

        StringBuilder rows = new StringBuilder("{\"bds_file\": [");
        // Builds 201 submitted, undeleted file rows, one more than the 200-row limit.
        for (int i = 0; i < 201; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"file_num\": \"N-").append(i).append("\", \"status\": \"submit\", \"delete_status\": \"0\"}");
        }
        Pages.reset(rows.append("]}").toString());
        report.invokeOperation("refresh");
        // All 201 rows are selected, so the export is refused with the row-limit tip.
        report.selectEntryRows("reportlistap", java.util.stream.IntStream.range(0, 201).toArray());
        Pages.behindGate(report, "exportFile");
        assertTrue(report.hasRecord("tip", "请选择200行以内的数据"));
    }

    @Test
    public void exportMergesImageNumbersUnderASummaryHeader() {
        HostView report = Pages.open("bds_file_report");
        report.invokeOperation("export");
        // The export merges the bill_type and image_no columns over runs of the same image number.
        assertTrue(report.hasRecord("export merge", "[bill_type, image_no] by [image_no]"));
        // The summary header gives the time range, 2 image bills and 6 files, matching the 6 rows
        // written under the ten column captions.
        assertTrue(report.hasRecord("export", "[统计时间区间： 2024/03/01 09:00:00~2024/03/05 08:00:00 包含影像单据：2 包含文件：6"
                + "[文件编号, 文件名称, 文件类别, 影像编号, 单据类型, 采集方式, 采集时间, 创建人, 影像来源, 采集节点]] 6 rows"));
    }
}
