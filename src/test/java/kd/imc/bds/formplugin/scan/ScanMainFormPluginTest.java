/*
 * Tests the scanner page that collects images for a bill: locking the bill, uploading and
 * recognising files, editing them from the draggable tree, and submitting them. Before each test
 * the data store is reset to bill 61 (IMG-001) with a bill invoice numbered 10000001, one label
 * and one classification, and bill 61's lock entry is removed from CacheHelper so every test
 * starts unlocked. A typical test uploads files, ticks the progress dialog until it finishes,
 * sends tree events through customEvent, and then checks the bds_file rows ordered by file_seq,
 * the bds_invoice rows, the tree data, and the tips and confirms the page recorded. Operations
 * behind the licence gate are run with behindGate.
 */
package kd.imc.bds.formplugin.scan;

import static kd.imc.bds.Pages.behindGate;
import static kd.imc.bds.Pages.file;
import static kd.imc.bds.formplugin.scan.ScanPages.finishProcess;
import static kd.imc.bds.formplugin.scan.ScanPages.invoice;
import static kd.imc.bds.formplugin.scan.ScanPages.scanner;
import static kd.imc.bds.formplugin.scan.ScanPages.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class ScanMainFormPluginTest {
    @Before
    public void seed() {
        Pages.reset("{\"bds_bill\": [{\"id\": 61, \"image_no\": \"IMG-001\", \"image_status\": \"1\", \"org\": 100000}],"
                + " \"bds_bill_invoice\": [{\"id\": 71, \"billid\": 61, \"invoice_code\": \"044001\", \"invoice_no\": \"10000001\"}],"
                + " \"bds_label\": [{\"id\": 91, \"name\": \"加急\"}], \"bds_cus_classify_config\": [{\"id\": 31, \"name\": \"合同\"}]}");
        // Removing the cache entry for "61" clears any lock a previous test left on that bill.
        CacheHelper.remove("61");
    }

    private static List<DynamicObject> files() {
        // Files come back in file_seq order, so index 0 is the first file collected, such as the
        // cover.
        return DataStore.rows("bds_file").stream().sorted((a, b) -> Long.compare(a.getLong("file_seq"), b.getLong("file_seq")))
                .collect(Collectors.toList());
    }

    private static void check(HostView view, Object... ids) {
        // Sends the ids as a JSON array through the tree's getCheckedId event, the same way the
        // page learns which files are ticked.
        view.customEvent("draggabletree", "getCheckedId", JSONArray.toJSONString(ids));
    }

    /**
     * A cover and an invoice uploaded and recognised on a new batch.
     */
    private static HostView uploaded() throws Exception {
        HostView view = scanner(null);
        // The cover's text carries qrcode=IMG-001, which binds the batch to bill IMG-001; the
        // second file reads as invoice 10000001.
        view.upload("toolbarap.bar_localimport", file("cover.txt", "qrcode=IMG-001"), file("inv1.txt", invoice("10000001")));
        finishProcess(view);
        return view;
    }

    @Test
    public void openDrawsTheTreeAndLocksTheBill() {
        HostView view = scanner(null);
        // A scanner opened without a bill sends an init message to the scanner control and draws
        // an empty tree.
        assertTrue(view.getControlState("custom_scanner", "data").toString().contains("\"method\":\"init\""));
        assertTrue(tree(view).getJSONArray("treeData").isEmpty());

        HostView first = scanner(Collections.singletonMap("billId", "61"));
        // Opening for bill 61 locks it by storing this page's id under the key "61".
        assertTrue(CacheHelper.get("61").contains(first.getPageId()));
        HostView second = scanner(Collections.singletonMap("billId", "61"));
        // A second page on the same bill asks whether to force-open and names the user holding the
        // lock.
        assertTrue(second.getRecords().stream().anyMatch(r -> r.startsWith("confirm: confirmBackForceOpen 影像单据编号【IMG-001】正在被【user1】编辑")));
        second.confirm("confirmBackForceOpen", MessageBoxResult.Yes);
        // Answering Yes moves the lock to the second page.
        assertTrue(CacheHelper.get("61").contains(second.getPageId()));
        first.customEvent("draggabletree", "getSelectedId", "1");
        // The first page finds out it lost the lock only on its next tree event, and must close
        // after confirming.
        assertTrue(first.getRecords().stream().anyMatch(r -> r.startsWith("confirm: confirmBackClosePage 您已被强制踢出")));
        first.confirm("confirmBackClosePage", MessageBoxResult.Yes);
        assertTrue(first.isClosed());
    }

    @Test
    public void userWithoutScanSpotIsRefused() {
        // With scan spots required and none assigned to the user, the page shows a message and
        // closes itself.
        ImcConfigUtil.setNewBdsConfig("appoint_scan_spot", "1");
        HostView view = scanner(null);
        assertTrue(view.hasRecord("message", "租户配置指定扫描点，你还没有指定扫描点，如需进行扫描操作，请先联系管理员进行扫描点配置后再操作"));
        assertTrue(view.isClosed());
    }

    @Test
    public void uploadedFilesAreStoredRecognisedAndShown() throws Exception {
        HostView view = uploaded();
        List<DynamicObject> files = files();
        // The cover is first by file_seq and takes the bill number from its QR code; the invoice
        // file reaches deal_status 3 after recognition.
        assertEquals("cover", files.get(0).getString("file_type"));
        assertEquals("IMG-001", files.get(0).getString("billno"));
        assertEquals("3", files.get(1).getString("deal_status"));
        assertEquals("10000001", DataStore.rows("bds_invoice").get(0).getString("invoice_no"));
        JSONObject root = tree(view).getJSONArray("treeData").getJSONObject(0);
        assertEquals("IMG-001", root.getString("title"));
        // The tree root is titled with the bill number, and its second child holds the invoice
        // nodes, titled 发票1, 发票2, ….
        assertEquals("发票1", root.getJSONArray("children").getJSONObject(1).getJSONArray("children").getJSONObject(0).getString("title"));

        check(view, files.get(0).getLong("id"), files.get(1).getLong("id"));
        view.upload("toolbarap.bar_insertupload", file("inv2.txt", invoice("10000002")));
        // Insert-upload needs exactly one checked file, so two checked ids are refused with a tip.
        assertTrue(view.hasRecord("tip", "只能选择一个文件进行操作"));
    }

    @Test
    public void aReplacementBringingOnlyRepeatsKeepsTheCheckedFile() throws Exception {
        HostView view = uploaded();
        long invoiceFile = files().get(1).getLong("id");
        check(view, invoiceFile);
        // The replacement file reads as the same invoice number as the checked file.
        view.upload("toolbarap.supplement_replace_upload", file("again.txt", invoice("10000001")));
        finishProcess(view);
        assertEquals(2, files().size());
        // With only a repeat to offer, the replacement adds no file and the checked file keeps its
        // id and place.
        assertEquals(invoiceFile, files().get(1).getLong("id"));
    }

    @Test
    public void scannedPagesAreMergedAndRepeatsTold() throws Exception {
        // With auto_merge_invoice on, a later page of the same invoice is joined to the first file
        // instead of becoming a file of its own.
        ImcConfigUtil.setNewBdsConfig("auto_merge_invoice", "1");
        HostView view = scanner(null);
        String page1 = file("p1.jpg", invoice("10000001"));
        // Three scan events: page 1, page 2 of the same invoice, and page 1 again as an exact
        // repeat.
        for (String url : new String[]{page1, file("p2.jpg", invoice("10000001") + "page=2"), page1}) {
            view.customEvent("custom_scanner", "scanner_success", "{\"data\": {\"url\": \"" + url + "\"}}");
        }
        view.customEvent("custom_scanner", "scanner_uploadFinish", "{\"data\": {\"imagesNum\": 3}}");
        finishProcess(view);
        List<DynamicObject> files = files();
        assertEquals(2, files.size());
        // Page 2 becomes a child of page 1 through file_parentid, and the repeat is dropped,
        // leaving 2 files and 1 invoice.
        assertEquals(files.get(0).getLong("id"), files.get(1).getLong("file_parentid"));
        assertEquals(1, DataStore.rows("bds_invoice").size());
        // The dropped repeat is reported as one image file that already exists.
        assertTrue(view.hasRecord("tip", "1个影像文件已经存在"));
    }

    @Test
    public void labelsAndInvoiceEditsFromTheTree() throws Exception {
        HostView view = uploaded();
        long invoiceFile = files().get(1).getLong("id");
        view.customEvent("draggabletree", "onAddLabel", "");
        Pages.act(view, "closed:bds_label=[]");
        // Adding a label with no selected tree node ends in a tip once the label dialog closes.
        assertTrue(view.hasRecord("tip", "找不到选中的文件信息"));
        view.customEvent("draggabletree", "getSelectedId", String.valueOf(invoiceFile));
        view.customEvent("draggabletree", "onAddLabel", "");
        Pages.act(view, "closed:bds_label=[91]");
        // Once the invoice file is selected, label 91 from the closed dialog is stored in its
        // label collection.
        assertEquals(91L, DataStore.findById("bds_file", invoiceFile).getDynamicObjectCollection("label").get(0).getLong("fbasedataid"));

        view.customEvent("draggabletree", "onEditInvoice", "{\"serialNo\": \"s1\", \"fileid\": " + invoiceFile + "}");
        // The edit event opens bds_edit_invoice for the file.
        assertEquals("bds_edit_invoice", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
        Map<String, Object> edited = new HashMap<>();
        edited.put("fileIds", Collections.singletonList(invoiceFile));
        edited.put("invoiceIds", Collections.singletonList(DataStore.rows("bds_invoice").get(0).getLong("id")));
        view.closed("bds_edit_invoice_callback", edited);
        // The callback carries the edited file and invoice ids; confirming the match sets
        // match_status 3 and binds the file to bill 61, whose bill invoice has the same number
        // 10000001.
        view.confirm("invoice_match_bill_confirm", MessageBoxResult.Yes);
        assertEquals("3", DataStore.rows("bds_invoice").get(0).getString("match_status"));
        assertEquals(61L, DataStore.findById("bds_file", invoiceFile).getLong("billid"));
    }

    @Test
    public void dragsReorderRenameAndRefuseCrossLevels() throws Exception {
        HostView view = uploaded();
        view.upload("toolbarap.bar_localimport", file("inv2.txt", invoice("10000002")));
        finishProcess(view);
        JSONArray treeData = tree(view).getJSONArray("treeData");
        JSONArray invoices = treeData.getJSONObject(0).getJSONArray("children").getJSONObject(1).getJSONArray("children");
        // Moving the first invoice node to the end of its list makes the second invoice the first
        // one.
        invoices.add(invoices.remove(0));
        view.customEvent("draggabletree", "getNewTreeData", "{\"type\": \"changeOrder\", \"treeData\": " + treeData + "}");
        // A changeOrder event rewrites file_seq from the tree order, so the moved node now sorts
        // just after the cover.
        assertEquals(invoices.getJSONObject(0).getLong("id"), (Long) files().get(1).getLong("id"));

        treeData.getJSONObject(0).put("title", "IMG-002");
        view.customEvent("draggabletree", "getNewTreeData", "{\"type\": \"changeTitle\", \"treeData\": " + treeData + "}");
        // A changeTitle on the root renames the bill number stored on the cover file.
        assertEquals("IMG-002", files().get(0).getString("billno"));

        treeData.getJSONObject(0).put("itemType", "file");
        view.customEvent("draggabletree", "getNewTreeData", "{\"type\": \"changeOrder\", \"treeData\": " + treeData + "}");
        // Marking the root node as a file puts the nodes on different levels, so the reorder is
        // refused.
        assertTrue(view.hasRecord("tip", "不可跨级拖动，请选择相同层级拖动。"));
    }

    @Test
    public void checkedFilesTakeATypeOrAClassification() throws Exception {
        HostView view = uploaded();
        behindGate(view, "updateFile", "attach");
        // With nothing checked, the type change only tips.
        assertTrue(view.hasRecord("tip", "请勾选要操作的文件。"));
        long invoiceFile = files().get(1).getLong("id");
        check(view, invoiceFile);
        behindGate(view, "updateFile", "attach");
        assertTrue(view.hasRecord("success", "设置附件成功"));
        // Setting a checked file as an attachment changes its deal_status to 5.
        assertEquals("5", DataStore.findById("bds_file", invoiceFile).getString("deal_status"));

        behindGate(view, "setOtherClassify");
        Pages.act(view, "closed:other_classify_callback=[31]");
        // The classification chosen in the dialog (id 31) is stored on the file by its name.
        assertEquals("合同", DataStore.findById("bds_file", invoiceFile).getString("other_attach"));

        behindGate(view, "setGlobleInvoice");
        assertEquals("1", DataStore.findById("bds_file", invoiceFile).getString("recognition_type"));
        // Setting it as a global invoice switches it back to the invoice type with
        // recognition_type 1.
        assertEquals("invoice", DataStore.findById("bds_file", invoiceFile).getString("file_type"));
    }

    @Test
    public void anOverseasInvoiceIsReadOnceSetAsAGlobalInvoice() throws Exception {
        HostView view = scanner(null);
        // invoiceType 22 leaves the upload at deal_status 4, not the 3 a recognised domestic
        // invoice gets.
        view.upload("toolbarap.bar_localimport", file("oversea.txt", "invoiceType=22\ninvoiceNo=INV-9\n"));
        finishProcess(view);
        long file = files().get(0).getLong("id");
        assertEquals("4", DataStore.findById("bds_file", file).getString("deal_status"));
        check(view, file);
        behindGate(view, "setGlobleInvoice");
        assertEquals("3", DataStore.findById("bds_file", file).getString("deal_status"));
        // Setting it as a global invoice reads it again, moving it to deal_status 3 and storing
        // invoice INV-9.
        assertTrue(DataStore.rows("bds_invoice").stream().anyMatch(i -> "INV-9".equals(i.getString("invoice_no"))));
    }

    @Test
    public void mergeSplitAndDelete() throws Exception {
        HostView view = uploaded();
        view.upload("toolbarap.bar_localimport", file("inv2.txt", invoice("10000002")));
        finishProcess(view);
        long first = files().get(1).getLong("id");
        long second = files().get(2).getLong("id");
        check(view, first);
        view.op("image_merge");
        // Merging needs at least two checked files.
        assertTrue(view.hasRecord("tip", "合并的文件少于2个"));
        check(view, first, second);
        view.op("image_merge");
        view.confirm("confirmBackMergeFile", MessageBoxResult.Yes);
        assertTrue(view.hasRecord("success", "合并成功"));
        // After confirming, the second file hangs under the first through file_parentid.
        assertEquals(first, DataStore.findById("bds_file", second).getLong("file_parentid"));
        check(view, second);
        view.op("image_divid");
        view.confirm("confirmBackDividFile", MessageBoxResult.Yes);
        assertTrue(view.hasRecord("success", "拆分成功"));
        // Splitting the checked child resets its parent to 0.
        assertEquals(0L, DataStore.findById("bds_file", second).getLong("file_parentid"));

        behindGate(view, "delete");
        view.confirm("deleteConfirmBackKey", MessageBoxResult.Yes);
        assertTrue(view.hasRecord("success", "删除成功"));
        // Deleting the still-checked second file leaves 2 of the 3 files.
        assertEquals(2, files().size());
        behindGate(view, "delete");
        // Nothing is checked after the delete, so a second delete only tips.
        assertTrue(view.hasRecord("tip", "请勾选要删除的文件。"));
    }

    @Test
    public void submitBindsTheFilesAndOpensTheResult() throws Exception {
        HostView empty = scanner(null);
        empty.op("submit");
        // A scanner with nothing collected refuses to submit.
        assertTrue(empty.hasRecord("tip", "请采集后重试 。"));

        HostView view = scanner(Collections.singletonMap("billId", "61"));
        view.upload("toolbarap.bar_localimport", file("cover.txt", "qrcode=IMG-001"), file("inv1.txt", invoice("10000001")));
        finishProcess(view);
        view.op("submit");
        // Submit sets the bill's image status to 2, binds every file to bill 61 and releases the
        // lock.
        assertEquals("2", DataStore.findById("bds_bill", 61L).getString("image_status"));
        assertTrue(files().stream().allMatch(f -> f.getLong("billid") == 61L));
        assertEquals(null, CacheHelper.get("61"));
        FormShowParameter result = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("bds_scan_finish", result.getFormId());
        // The finish page gets the bill ids as the string "[61]" and counts one invoice.
        assertEquals("[61]", result.getCustomParam("billId"));
        assertEquals(1L, (long) result.getCustomParam("invoiceCount"));
    }

    @Test
    public void switchesAreSavedAndTheLockRenewed() {
        HostView view = scanner(Collections.singletonMap("billId", "61"));
        view.setValue("checkboxfield", true);
        DynamicObject config = DataStore.rows("bds_view_config").get(0);
        // Ticking the checkbox saves the scanner settings row at once, with duplex on and sharpen
        // off.
        assertEquals("1", config.getString("duplex_scanner"));
        assertEquals("0", config.getString("sharpen_image"));

        view.f7("scan_spot");
        assertEquals("bds_switch_scan_spot", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
        view.closed("bds_switch_scan_spot", 22L);
        // The scan spot F7 opens the switch page, and its returned id 22 fills the field.
        assertEquals(22L, ((DynamicObject) view.getModel().getValue("scan_spot")).getLong("id"));

        CacheHelper.remove("61");
        // Each tick of the lock progress bar writes the page's id back under the bill key,
        // renewing a lock that was removed.
        view.progress("progressbarap_freshlock");
        assertTrue(CacheHelper.get("61").contains(view.getPageId()));
    }
}
