/*
 * Checks the manual sign page over the match example data while a local ERP image platform runs.
 * The page shows one card per bill in the upper entry and the chosen bill's files in the lower
 * entry. Signing chosen files, after a confirmation, updates the bill invoice, the bill file and
 * the linked invoice and adds manual file rows; cancelling a signed file removes what signing
 * made. Submitting a bill to the ERP is refused until all its files are signed. The paper or
 * electronic type can be changed only on an attachment still undecided. Some steps are invoked by
 * name through Pages.behindGate.
 */
package kd.imc.bds.formplugin.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.host.outside.ErpImagePlatform;
import kd.imc.bds.Pages;

public class ManualSignBillPluginTest {
    @Before
    public void seed() throws Exception {
        Pages.resetExample("match");
        // Started before each test and stopped after it, so that ERP submission has a platform to
        // reach.
        ErpImagePlatform.INSTANCE.start();
    }

    @After
    public void stopErp() {
        ErpImagePlatform.INSTANCE.stop();
    }

    /**
     * The page of bills 61 and 64, bill 61's files shown.
     */
    private static HostView page() {
        HostView view = Pages.open("bds_manual_sign_bills", null, Collections.singletonMap("billIds", "61,64"));
        view.selectEntryRows("entryentity", 0);
        return view;
    }

    /**
     * Selects the given file rows of the shown card, clicks sign, then answers Yes to the
     * confirmation so that signing runs.
     */
    private static void sign(HostView view, int... rows) {
        view.selectEntryRows("entryentity1", rows);
        view.itemClick("confrim_sign_bill");
        view.confirm("manual_sign_image_confirm", MessageBoxResult.Yes);
    }

    /**
     * Counts the file rows with manual_create set to 1; signing adds such rows.
     */
    private static long manualFiles() {
        return DataStore.rows("bds_file").stream().filter(f -> "1".equals(f.getString("manual_create"))).count();
    }

    @Test
    public void theChosenFilesOfACardAreSigned() {
        HostView view = page();
        assertEquals("影像单据：IMG-61", view.getModel().getValue("textfield", 0));
        // Bill 61 has four files waiting to be signed.
        assertEquals("待签收：4", view.getModel().getValue("wait_sign", 0));
        // Searching a bill number selects that bill's card, and IMG-64 is row 1.
        view.search("searchap", "IMG-64");
        assertEquals("[1]", view.getControlState("entryentity", "selected"));
        view.search("searchap", "IMG-99");
        assertTrue(view.hasRecord("tip", "本次勾选查看结果的单据不包含输入的影像单据，如需查看请返回签收单据列表选择。"));
        // An empty billIds parameter makes the page show a tip that the bill id parameter is
        // empty.
        assertTrue(Pages.open("bds_manual_sign_bills", null, Collections.singletonMap("billIds", "")).hasRecord("tip", "单据id参数为空"));
        view.selectEntryRows("entryentity", 0);
        // No file row is chosen, so signing is refused with a tip.
        view.selectEntryRows("entryentity1");
        view.itemClick("confrim_sign_bill");
        assertTrue(view.hasRecord("tip", "请选择需要签收的影像文件"));

        sign(view, 0, 2);
        assertTrue(view.hasRecord("success", "共选中2条数据，签收成功2条，签收失败0条"));
        // Signing rows 0 and 2 sets bill invoice 71 to match status 3, bill file 82 to sign status
        // 2 and invoice 171 to sign status 1, and adds two manual files.
        assertEquals("3", DataStore.findById("bds_bill_invoice", 71L).getString("match_status"));
        assertEquals("2", DataStore.findById("bds_bill_file", 82L).getString("sign_status"));
        assertEquals("1", DataStore.findById("rim_invoice", 171L).getString("sign_status"));
        assertEquals(2, manualFiles());
        assertEquals("已签收：2", view.getModel().getValue("signed", 0));
    }

    @Test
    public void cancellingASignedInvoiceRemovesWhatSigningMade() throws Exception {
        HostView view = page();
        sign(view, 0);
        view.selectEntryRows("entryentity", 0);
        // File row 1 is not signed, so cancelling it is refused; row 0, signed above, can be
        // cancelled next.
        view.selectEntryRows("entryentity1", 1);
        Pages.behindGate(view, "cancelSignBill");
        assertTrue(view.hasRecord("tip", "只能取消“签收成功”状态的影像"));

        view.selectEntryRows("entryentity1", 0);
        Pages.behindGate(view, "cancelSignBill");
        view.confirm("cancel_sign_bill_confirm", MessageBoxResult.Yes);
        assertTrue(view.hasRecord("success", "共选中1条数据，取消签收成功1条，签收失败0条"));
        // Cancelling returns bill invoice 71 to status 2 and invoice 171 to 0, and removes the
        // file row and the manual invoice that signing created.
        assertEquals("2", DataStore.findById("bds_bill_invoice", 71L).getString("match_status"));
        assertEquals("0", DataStore.findById("rim_invoice", 171L).getString("sign_status"));
        assertTrue(DataStore.rows("bds_file").stream().noneMatch(f -> "/rim/81.png".equals(f.getString("file_url"))));
        assertTrue(DataStore.rows("bds_invoice").stream().noneMatch(i -> "1".equals(i.getString("manual_create"))));
    }

    @Test
    public void aBillIsSubmittedToTheErpOnceAllIsSigned() throws Exception {
        HostView view = page();
        Pages.behindGate(view, "sumbitErp");
        view.confirm("submit_erp_confirm", MessageBoxResult.Yes);
        // Nothing is signed yet, so submitting is refused.
        assertTrue(view.hasRecord("tip", "单据存在未签收的影像，不能提交erp"));

        // With all four files of bill 61 signed, submission succeeds and the bill's image status
        // becomes 10.
        sign(view, 0, 1, 2, 3);
        Pages.behindGate(view, "sumbitErp");
        view.confirm("submit_erp_confirm", MessageBoxResult.Yes);
        assertTrue(view.hasRecord("success", "提交erp完成"));
        assertEquals("10", DataStore.findById("bds_bill", 61L).getString("image_status"));
    }

    @Test
    public void onlyAnUndecidedAttachmentGetsPaperOrElectronic() throws Exception {
        HostView view = page();
        view.selectEntryRows("entryentity1", 0);
        // File row 0 of bill 61 is not an undecided attachment, so the change is refused.
        view.op("edit_ele_image");
        assertTrue(view.hasRecord("tip", "只能修改“纸电待定”附件的纸电类型"));
        // File row 1 of bill 64 is not an attachment at all.
        view.selectEntryRows("entryentity", 1);
        view.selectEntryRows("entryentity1", 1);
        view.op("edit_ele_image");
        assertTrue(view.hasRecord("tip", "只能修改附件的纸电类型"));

        view.selectEntryRows("entryentity", 0);
        view.selectEntryRows("entryentity1", 3);
        view.op("edit_ele_image");
        // Answering No sets ele_image to 1 for bill file 83, keeps it unsigned and leaves a file
        // row bound to it.
        view.confirm("edit_ele_image_confirm", MessageBoxResult.No);
        assertEquals("1", DataStore.findById("bds_bill_file", 83L).getString("ele_image"));
        assertEquals("0", DataStore.findById("bds_bill_file", 83L).getString("sign_status"));
        assertTrue(DataStore.rows("bds_file").stream().anyMatch(f -> f.getLong("bill_file_id") == 83L));

        // The image list opens with manualSign set to 1 and the chosen bill's id, 61.
        Pages.behindGate(view, "viewImageList");
        assertEquals("1", view.getShownForms().get(0).getCustomParam("manualSign"));
        assertEquals(Arrays.asList(61L), view.getShownForms().get(0).getCustomParam("billIds"));
    }
}
