/*
 * Checks the match list form, `bds_match_list`. It opens from bill ids or an event code and shows
 * one card per bill in `expense_entryentity`. The invoices of the selected card appear in
 * `invoice_entryentity`, filtered by tab. Further tests open the edit, sign, detail, scanner and
 * preview forms from the list and read the data written after their confirms or close callbacks.
 * Each test reseeds the "match" example first.
 */
package kd.imc.bds.formplugin.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class MatchListPluginTest {
    @Before
    public void seed() throws Exception {
        Pages.resetExample("match");
    }

    /**
     * `keyValues` alternates parameter names and values, such as `"billIds", ids`.
     * `MatchDetailPluginTest` also uses this helper to reach the detail.
     */
    static HostView list(Object... keyValues) {
        return Pages.open("bds_match_list", keyValues);
    }

    private static String billInvoiceStatus(long id) {
        return DataStore.findById("bds_bill_invoice", id).getString("match_status");
    }

    @Test
    public void cardsPerBillAndTheClickedOnesInvoicesByTab() {
        // Cards follow the order of the ids given: card 0 is bill 61 with status "1", and card 1
        // is bill 63 with status "3".
        HostView view = list("billIds", Arrays.asList(61L, 63L));
        assertEquals("IMG-61", view.getModel().getValue("expense_num", 0));
        assertEquals("1", view.getModel().getValue("sacn_match_status", 0));
        assertEquals("3", view.getModel().getValue("sacn_match_status", 1));
        assertEquals(1, view.getModel().getValue("invoice_count", 0));
        assertEquals(1, view.getModel().getValue("attach_count", 0));

        // Selecting card 0 loads its four invoice rows. The `tab_not_sign` tab shows a file name
        // in the `invoice_no` column, and `tab_unmatch` narrows the grid to two rows.
        view.selectEntryRows("expense_entryentity", 0);
        assertEquals(4, view.getModel().getEntryRowCount("invoice_entryentity"));
        assertEquals("R71", view.getModel().getValue("serial_no", 0));
        view.selectTab("tabap", "tab_not_sign");
        assertEquals("合同.png", view.getModel().getValue("invoice_no", 0));
        view.selectTab("tabap", "tab_unmatch");
        assertEquals(2, view.getModel().getEntryRowCount("invoice_entryentity"));
    }

    /**
     * What the toolbar's refresh runs: the new page's cards are built again, not added twice.
     */
    @Test
    public void aRefreshBuildsTheCardsOnce() {
        HostView view = list("billIds", Arrays.asList(61L, 63L));
        // Two bills give two cards after the refresh, not four, so the refresh rebuilds the cards
        // instead of appending to them.
        view.invokeOperation("refresh");
        assertEquals(2, view.getModel().getEntryRowCount("expense_entryentity"));
    }

    @Test
    public void anEventCodeOpensItsBillsUntilItExpires() {
        // The event code wraps a comma-separated list of image numbers with a source, and opening
        // the list with it resolves both bills.
        JSONObject params = new JSONObject();
        params.put("scanBillNo", "IMG-61,IMG-63");
        params.put("resource", "REG_SDJ");
        HostView view = list("eventCode", EventCodeUtils.getEventCode(params));
        assertEquals(2, view.getModel().getEntryRowCount("expense_entryentity"));
        assertEquals(Boolean.FALSE, view.getControlState("flex_collect", "visible"));

        // A string that `EventCodeUtils` never issued is treated as an expired code.
        assertTrue(list("eventCode", "expired").hasRecord("error", "eventCode已过期，请重新获取"));
        ImcConfigUtil.setNewBdsConfig("scanUploadMatch", "0");
        // With `scanUploadMatch` set to "0", an empty id list gives a tip, and the toolbar is
        // hidden.
        view = list("billIds", Collections.emptyList());
        assertTrue(view.hasRecord("tip", "单据id参数为空"));
        assertEquals(Boolean.FALSE, view.getControlState("toolbarap", "visible"));
    }

    @Test
    public void anEditedInvoiceIsMatchedToItsBillAfterTheConfirm() {
        HostView view = list("billIds", Collections.singletonList(61L), "showMatchResult", true);
        view.selectEntryRows("expense_entryentity", 0);
        view.selectEntryRows("invoice_entryentity", 0);
        // The hyperlink on invoice row 0 opens the edit form with the serial number of the
        // collected invoice in that row.
        view.hyperLink("invoice_no", 0);
        assertEquals("101_0", Pages.lastShown(view).getCustomParam("serialNo"));

        Map<String, Object> edited = new HashMap<>();
        edited.put("invoiceIds", Collections.singletonList(201L));
        edited.put("fileIds", Collections.emptyList());
        // Stands in for the edit form closing: the callback id plus a map holding the edited
        // invoice ids and file ids.
        view.closed("bds_edit_invoice_callback", edited);
        // A confirm record is the confirm id, then the message, then a trailing " / ".
        assertTrue(view.hasRecord("confirm", "invoice_match_bill_confirm 发票已匹配到单据：IMG-61,是否关联该单据? / "));
        view.confirm("invoice_match_bill_confirm", MessageBoxResult.Yes);
        // After Yes, bill invoice 71 is matched to 101_0, and invoice 171 is set to sign status
        // "1".
        assertEquals("3", billInvoiceStatus(71L));
        assertEquals("101_0", DataStore.findById("bds_bill_invoice", 71L).getString("bds_serial_no"));
        assertEquals("1", DataStore.findById("rim_invoice", 171L).getString("sign_status"));
    }

    /**
     * manual_match leaves its counters in the page cache and asks for the bills of a multi-report file;
     * the chosen bills come back from the dialog and are signed.
     */
    @Test
    public void aMultiReportFileIsSignedToTheChosenBills() throws Exception {
        HostView view = list("billIds", Collections.singletonList(62L), "showMatchResult", true);
        // The auto match over these ids is flagged as a multi-report file, which is the case in
        // which the bill-choice dialog is shown.
        JSONArray matches = MatchService.autoMatchForScan(Collections.singletonList(111L), Arrays.asList(211L, 212L), false, false);
        assertTrue(MatchService.checkFileIsMultiReport(matches));
        // Primes the page-cache counters that `manual_match` would have left. The dialog's
        // callback reads them to build the final summary.
        view.getPageCache().put("bds_select_sign_bill_cache",
                "{\"canMatch\":[],\"total\":2,\"success\":0,\"successFile\":1,\"billid\":62}");
        FormShowParameter shown = new FormShowParameter();
        shown.setFormId("bds_select_sign_bill");
        shown.setCustomParam("data", matches.toJSONString());
        // The close callback targets the list's first plugin, so the chosen rows return through
        // its `bds_select_sign_bill_resubmit_callback`.
        shown.setCloseCallBack(new kd.bos.form.CloseCallBack(view.getPlugins().get(0), "bds_select_sign_bill_resubmit_callback"));
        HostView dialog = view.child(shown);
        dialog.openBehindGate();
        assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));

        // Rows 0 and 1 carry the same invoice, 10000002, and one invoice can be signed to only one
        // bill, so the dialog refuses them.
        dialog.selectEntryRows("entryentity", 0, 1);
        dialog.click("btnok");
        assertTrue(dialog.hasRecord("error", "发票10000002只能签收到一张单据"));
        // Rows 0 and 2 are accepted. The summary counts 2 selected and 2 signed, and invoice 211
        // ends up on bill 61, not on bill 62 whose card was open.
        dialog.selectEntryRows("entryentity", 0, 2);
        dialog.click("btnok");
        assertTrue(view.hasRecord("success", "共选中2条数据，签收成功 2 条，签收失败0条"));
        assertEquals("3", billInvoiceStatus(72L));
        assertEquals("3", billInvoiceStatus(71L));
        assertEquals("2", billInvoiceStatus(74L));
        assertEquals(61L, DataStore.findById("bds_invoice", 211L).getLong("billid"));
    }

    @Test
    public void deletingInMatchResultModeAfterTheConfirm() {
        HostView view = list("billIds", Collections.singletonList(61L), "showMatchResult", true);
        view.selectEntryRows("expense_entryentity", 0);
        assertEquals(Boolean.TRUE, view.getControlState("delete", "visible"));
        // Calls the confirm callback directly, with the JSON that the delete confirm carries: the
        // file ids, the invoice ids and the card row to reload.
        view.getPlugins().get(0).confirmCallBack(new MessageBoxClosedEvent(view, "invoice_delete_confirm", MessageBoxResult.Yes,
                "{\"fileIds\":[101],\"invoiceIds\":[201,202],\"billRow\":0}"));
        assertTrue(view.hasRecord("success", "删除成功"));
        assertNull(DataStore.findById("bds_file", 101L));
        // Deleting file 101 also removes every invoice that pointed to it. The reloaded card keeps
        // one invoice row.
        assertTrue(DataStore.rows("bds_invoice").stream().noneMatch(i -> i.getLong("fileid") == 101L));
        assertEquals(1, view.getModel().getEntryRowCount("invoice_entryentity"));
    }

    @Test
    public void cardsOpenTheDetailTheScannerAndThePreview() {
        HostView view = list("billIds", Arrays.asList(61L, 63L));
        // Card 1, bill 63, is refused for `collect`, while `flex_view_match` still opens the
        // detail for that card's bill.
        view.selectEntryRows("expense_entryentity", 1);
        view.op("collect");
        assertTrue(view.hasRecord("tip", "请选择匹配失败的单据"));
        view.click("flex_view_match");
        assertEquals("bds_match_detail", Pages.lastShown(view).getFormId());
        assertEquals(63L, (long) Pages.lastShown(view).getCustomParam("billId"));

        view.selectEntryRows("expense_entryentity", 0);
        // For card 0, `collect` opens the scanner with the bill's image number, and `view_invoice`
        // on invoice row 2 opens the file preview with `tableFlag` set.
        view.op("collect");
        assertEquals("bds_scanner", Pages.lastShown(view).getFormId());
        assertEquals("IMG-61", Pages.lastShown(view).getCustomParam("imageNo"));
        view.selectEntryRows("invoice_entryentity", 2);
        view.op("view_invoice");
        assertEquals("bds_file_show", Pages.lastShown(view).getFormId());
        assertEquals(Boolean.TRUE, Pages.lastShown(view).getCustomParam("tableFlag"));
    }
}
