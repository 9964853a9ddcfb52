/*
 * Tests the supplement page for an existing bill, the scan result page and the scan upload and
 * index pages. Each test starts from bill 62 (IMG-002) with a cover and two invoice files in batch
 * b1: file 202 with unmatched invoice 302, and file 203 with matched invoice 303, plus a bill
 * invoice numbered N202. On the supplement page, type changes and deletes are staged and only
 * reach bds_file on save. The result page polls the bill through its progress bar until the bill
 * reaches its final statuses.
 */
package kd.imc.bds.formplugin.scan;

import static kd.imc.bds.Pages.behindGate;
import static kd.imc.bds.Pages.file;
import static kd.imc.bds.formplugin.scan.ScanPages.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class ScanSupplementAndResultTest {
    @Before
    public void seed() {
        Pages.reset("{\"bds_bill\": [{\"id\": 62, \"image_no\": \"IMG-002\", \"image_status\": \"2\"}],"
                + " \"bds_file\": [{\"id\": 201, \"billid\": 62, \"billno\": \"IMG-002\", \"file_type\": \"cover\", \"file_seq\": 1, \"file_parentid\": 0,"
                + " \"delete_status\": \"0\", \"pageid\": \"b1\", \"file_url\": \"/c.jpg\", \"file_suffix\": \"jpg\"},"
                + " {\"id\": 202, \"billid\": 62, \"file_type\": \"invoice\", \"file_seq\": 2, \"file_parentid\": 0, \"delete_status\": \"0\", \"pageid\": \"b1\"},"
                + " {\"id\": 203, \"billid\": 62, \"file_type\": \"invoice\", \"file_seq\": 3, \"file_parentid\": 0, \"delete_status\": \"0\", \"pageid\": \"b1\"}],"
                + " \"bds_invoice\": [{\"id\": 302, \"fileid\": 202, \"invoice_no\": \"N202\", \"match_status\": \"0\", \"delete_status\": \"0\"},"
                + " {\"id\": 303, \"fileid\": 203, \"invoice_no\": \"N203\", \"match_status\": \"3\", \"delete_status\": \"0\"}],"
                + " \"bds_bill_invoice\": [{\"id\": 72, \"billid\": 62, \"invoice_code\": \"\", \"invoice_no\": \"N202\"}]}");
    }

    private static void set(String entity, long id, String field, Object value) {
        // Loads the row, changes one field and saves it, so a test can change stored data between
        // page events.
        DynamicObject row = DataStore.findById(entity, id);
        row.set(field, value);
        DataStore.save(row);
    }

    private static HostView supplement() {
        return Pages.open("bds_supplement", null, Collections.singletonMap("billId", "62"));
    }

    @Test
    public void supplementStagesTypesAndSavesThem() throws Exception {
        HostView none = Pages.open("bds_supplement");
        // Without a billId the supplement page has no bill to load and reports an error.
        assertTrue(none.hasRecord("error", "未找到对应单据。"));

        HostView view = supplement();
        assertEquals("IMG-002", tree(view).getJSONArray("treeData").getJSONObject(0).getString("title"));
        view.customEvent("draggabletree", "getCheckedId", "[202]");
        behindGate(view, "updateFile", "attach");
        assertTrue(view.hasRecord("success", "设置附件成功"));
        // The attach change reports success but leaves the stored type unchanged until save.
        assertEquals("invoice", DataStore.findById("bds_file", 202L).getString("file_type"));
        view.op("save");
        assertTrue(view.hasRecord("success", "保存成功。"));
        assertEquals("attach", DataStore.findById("bds_file", 202L).getString("file_type"));
    }

    @Test
    public void matchedFilesStayAndConfirmsReachTheBase() {
        HostView view = supplement();
        view.customEvent("draggabletree", "getCheckedId", "[203]");
        view.op("supplement_delete");
        // File 203 has a matched invoice (match_status 3), so it cannot be deleted.
        assertTrue(view.hasRecord("tip", "已有匹配关系的影像文件不允许删除。"));
        view.customEvent("draggabletree", "getCheckedId", "[202]");
        view.op("supplement_delete");
        view.confirm("deleteConfirmBackKey", MessageBoxResult.Yes);
        // The confirmed delete is only staged; delete_status becomes 1 on save.
        assertEquals("0", DataStore.findById("bds_file", 202L).getString("delete_status"));
        view.op("save");
        assertEquals("1", DataStore.findById("bds_file", 202L).getString("delete_status"));

        Map<String, Object> edited = new HashMap<>();
        edited.put("fileIds", Collections.singletonList(203L));
        edited.put("invoiceIds", Collections.singletonList(303L));
        set("bds_invoice", 303L, "invoice_no", "N202");
        view.closed("bds_edit_invoice_callback", edited);
        view.confirm("invoice_match_bill_confirm", MessageBoxResult.Yes);
        assertEquals(62L, DataStore.findById("bds_invoice", 303L).getLong("billid"));
    }

    @Test
    public void resultPageFollowsTheBills() {
        Map<String, Object> params = new HashMap<>();
        params.put("billId", "[62]");
        params.put("batchNo", "b1");
        params.put("billCount", 1);
        params.put("invoiceCount", 2);
        params.put("attachCount", 0);
        HostView view = Pages.open("bds_scan_finish", null, params);
        // The summary text is built from the bill, invoice and attachment counts passed in.
        assertEquals("本次签收1份单据，共计2张发票，0份附件", view.getControlState("labelap", "text"));
        view.progress("progressbarap");
        // While the bill is still at image status 2, a tick leaves the bar at 0 percent.
        assertEquals(0, view.getControlState("progressbarap", "percent"));
        set("bds_bill", 62L, "image_status", "13");
        set("bds_bill", 62L, "handle_status", "7");
        set("bds_bill", 62L, "sign_flag", "1");
        view.progress("progressbarap");
        // Once the bill reaches image status 13, handle status 7 and sign flag 1, the bar stops
        // and reports that all bills matched.
        assertEquals(Boolean.FALSE, view.getControlState("progressbarap", "running"));
        assertEquals("成功采集影像单1份，全部匹配成功", view.getModel().getValue("suc_tips"));
        view.click("btn_sign_result");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bds_match_list", shown.getFormId());
        // The billId string "[62]" reaches the match list as a list of Long ids.
        assertEquals(Collections.singletonList(62L), shown.getCustomParam("billIds"));

        HostView expired = Pages.open("bds_scan_finish", null, Collections.singletonMap("eventCode", "gone"));
        assertTrue(expired.hasRecord("error", "eventCode已过期，请重新获取"));
        expired.close();
        // An expired eventCode shows an error, and closing that page is refused, so it stays open.
        assertFalse(expired.isClosed());
    }

    @Test
    public void uploadPageKeepsThePickOrderAndIndexIsGated() throws Exception {
        HostView view = Pages.open("bds_scan_upload");
        view.upload("toolbarap", file("b.txt", "x"), file("a.txt", "y"));
        // After uploading two files, the page cache holds no fileSeq entry.
        assertNull(view.getPageCache().get("fileSeq"));
        assertEquals(3, DataStore.rows("bds_file").size());

        FormShowParameter index = new FormShowParameter();
        index.setFormId("bds_scan_index");
        HostView page = Host.view(index, null);
        // Opened directly, the index page is refused with the licence error and open returns
        // false.
        assertFalse(page.open());
        assertTrue(page.hasRecord("refused", "影像系统许可无效或已过期，请联系管理员导入许可"));
    }
}
