/*
 * Drives the match detail form of bill 61 through its plugin and checks both the grids and the
 * stored rows. `detail()` opens the match list on bill 61, runs `handle_match` and returns the
 * child view. `matchedFirst()` then pairs row 0 of the bill grid `entryentity` with row 0 of the
 * collected grid `entryentity1`. Each test starts from the "match" example seed with the ERP image
 * platform running. The tests cover matching, release, delete and edit refusals, and the ERP push.
 */
package kd.imc.bds.formplugin.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.host.outside.ErpImagePlatform;
import kd.imc.bds.Pages;

public class MatchDetailPluginTest {
    /**
     * Reseeds before the platform starts, so every test sees the same bills, invoices and files,
     * whatever an earlier test wrote.
     */
    @Before
    public void seed() throws Exception {
        Pages.resetExample("match");
        ErpImagePlatform.INSTANCE.start();
    }

    /**
     * Stops the platform after each test, so the next test's `start()` in `seed()` begins from a
     * stopped platform.
     */
    @After
    public void stopErp() {
        ErpImagePlatform.INSTANCE.stop();
    }

    /**
     * The detail of bill 61, opened from its card in the match list.
     */
    private static HostView detail() {
        // Reuses the list helper of `MatchListPluginTest`, so the detail is reached the way a user
        // would reach it, from the bill's card.
        HostView list = MatchListPluginTest.list("billIds", Collections.singletonList(61L));
        list.op("handle_match");
        // `handle_match` shows the detail as a child of the list, and `Pages.child` hands that
        // child back.
        return Pages.child(list);
    }

    private static DynamicObject billInvoice(long id) {
        return DataStore.findById("bds_bill_invoice", id);
    }

    /**
     * Matches the bill's first invoice (R71) with the first collected one (101_0).
     */
    private static HostView matchedFirst() {
        // The bill grid and the collected grid are selected separately, and `match` needs one row
        // in each.
        HostView view = detail();
        view.selectEntryRows("entryentity", 0);
        view.selectEntryRows("entryentity1", 0);
        view.op("match");
        return view;
    }

    @Test
    public void twoSelectedRowsAreMatched() {
        HostView view = detail();
        assertEquals("R72", view.getModel().getValue("serial_no", 1));
        assertEquals("101_1", view.getModel().getValue("match_serial_no", 1));
        // Only the collected grid is selected here, with no rows, so `match` has nothing to pair
        // and records the tip instead of matching.
        view.selectEntryRows("entryentity1");
        view.op("match");
        assertTrue(view.hasRecord("tip", "请先选中需要匹配的发票信息行"));

        view.selectEntryRows("entryentity", 0);
        view.selectEntryRows("entryentity1", 0);
        view.op("match");
        assertTrue(view.hasRecord("success", "匹配成功"));
        // Both sides move to status "3" after the match, and the bill invoice 71 records the
        // serial number of the collected invoice it was paired with.
        assertEquals("3", billInvoice(71L).getString("match_status"));
        assertEquals("101_0", billInvoice(71L).getString("bds_serial_no"));
        assertEquals("3", DataStore.findById("bds_invoice", 201L).getString("match_status"));
        // R72 was row 1 before the match and is now row 0, because the matched R71 has left the
        // unmatched view.
        assertEquals("R72", view.getModel().getValue("serial_no", 0));
    }

    @Test
    public void onceBothInvoicesAreMatchedMatchAsksForRows() {
        HostView view = matchedFirst();
        // Pairs the remaining rows. The second `match` finds nothing left to pair, so it gives the
        // same tip as an empty selection.
        view.selectEntryRows("entryentity", 0);
        view.selectEntryRows("entryentity1", 0);
        view.op("match");
        view.op("match");
        assertTrue(view.hasRecord("tip", "请先选中需要匹配的发票信息行"));
    }

    @Test
    public void aMatchIsReleasedFromTheMatchedView() {
        HostView view = matchedFirst();
        // Radio value "1" switches the grids to the matched view, where the pair made by
        // `matchedFirst()` is row 0 on both sides.
        view.setValue("radiogroup", "1");
        assertEquals("R71", view.getModel().getValue("serial_no", 0));
        assertEquals("101_0", view.getModel().getValue("match_serial_no", 0));
        view.op("release_match");
        assertTrue(view.hasRecord("success", "解除匹配成功"));
        // Release moves bill invoice 71 from "3" back to "2" and clears its serial number to an
        // empty string.
        assertEquals("2", billInvoice(71L).getString("match_status"));
        assertEquals("", billInvoice(71L).getString("bds_serial_no"));
    }

    @Test
    public void onlyAnUnmatchedCollectedInvoiceIsDeletedOrEdited() throws Exception {
        HostView view = matchedFirst();
        // In the unmatched view, collected row 0 is now invoice 202, because 201 was matched. The
        // confirmed delete therefore removes 202.
        view.selectEntryRows("entryentity1", 0);
        Pages.behindGate(view, "showDeleteInvoiceConfirm");
        view.confirm("confirmDelInvoice", MessageBoxResult.Yes);
        assertTrue(view.hasRecord("success", "删除发票成功"));
        assertNull(DataStore.findById("bds_invoice", 202L));

        view.setValue("radiogroup", "1");
        // In the matched view, collected row 0 is the matched invoice 201, so both the edit and
        // the delete are refused with an error.
        view.selectEntryRows("entryentity1", 0);
        Pages.behindGate(view, "showEditInvoiceView");
        assertTrue(view.hasRecord("error", "已匹配的发票，不能编辑"));
        Pages.behindGate(view, "showDeleteInvoiceConfirm");
        view.confirm("confirmDelInvoice", MessageBoxResult.Yes);
        assertTrue(view.hasRecord("error", "删除失败，已匹配的发票，不能删除"));
    }

    @Test
    public void theLastInvoiceEditedIsMatchedAndTheBillPushedToTheErp() throws Exception {
        HostView view = matchedFirst();
        // Only one of the bill's two invoices is matched, so the push is refused.
        view.op("erp_push");
        assertTrue(view.hasRecord("tip", "单据未完全匹配成功，不能提交erp"));

        Pages.behindGate(view, "showEditInvoiceView");
        HostView edit = Pages.child(view);
        // Editing the open collected invoice to this number makes it match bill invoice 72. With
        // both invoices matched, bill 61's `handle_status` becomes "7".
        edit.setValue("invoice_no", "10000002");
        edit.click("btnok");
        assertEquals("3", billInvoice(72L).getString("match_status"));
        assertEquals("7", DataStore.findById("bds_bill", 61L).getString("handle_status"));

        // Confirming the push sets `image_status` to "10", logs `push_erp`, closes the detail and
        // leaves a refresh record on the list.
        view.confirm("confirmPush", MessageBoxResult.Yes);
        assertEquals("10", DataStore.findById("bds_bill", 61L).getString("image_status"));
        assertEquals("push_erp", DataStore.rows("bds_bill_log").get(0).getString("operate_type"));
        assertTrue(view.isClosed());
        assertTrue(((HostView) view.getParentView()).hasRecord("operation", "refresh"));
    }
}
