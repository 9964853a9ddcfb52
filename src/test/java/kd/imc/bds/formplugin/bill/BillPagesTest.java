/*
 * Tests the smaller bill pages (detail with its progress steps, the apply_rule repair, the collect
 * test page and the rescan list) over five seeded bills and a scan spot config 60 that lists user
 * 1. Every test opens fresh pages on a freshly seeded store.
 */
package kd.imc.bds.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.mvc.list.ListView;
import kd.imc.bds.Pages;

public class BillPagesTest {
    @Before
    public void seed() {
        // The bills differ in sign_flag, all_e_flag, scan_spot and status, so the repair and the
        // rescan list treat each one differently; spot 61 has no config row.
        Pages.reset("{\"bds_bill\": [{\"id\": 1, \"billno\": \"BX-1\", \"image_no\": \"IMG-1\", \"image_status\": \"3\", \"handle_status\": \"6\","
                + " \"sign_flag\": \"1\", \"all_e_flag\": \"0\", \"scan_spot\": 0},"
                + "{\"id\": 2, \"image_no\": \"IMG-2\", \"image_status\": \"5\", \"sign_flag\": \"0\", \"all_e_flag\": \"3\", \"scan_spot\": 60},"
                + "{\"id\": 3, \"image_no\": \"IMG-3\", \"image_status\": \"3\", \"sign_flag\": \"0\", \"all_e_flag\": \"0\", \"scan_spot\": 61},"
                + "{\"id\": 4, \"image_no\": \"IMG-4\", \"image_status\": \"10\", \"scan_spot\": 0},"
                + "{\"id\": 5, \"image_no\": \"IMG-5\", \"sign_flag\": \"0\", \"all_e_flag\": \"2\", \"apply_rule\": \"match\"}],"
                + "\"bds_scan_spot_config\": [{\"id\": 60, \"org\": [{\"bos_user_id\": 1}]}]}");
    }

    @Test
    public void detailShowsTheBillAndItsProgress() {
        // Bill 1, with status 3 and handle_status 6, shows 40% progress, a passed colour on flex2
        // and a red mark on step 3. Without a billId the page gives a tip and 0%.
        HostView view = Pages.open("bds_bill_detail", null, Collections.singletonMap("billId", 1L));
        assertEquals("IMG-1", view.getModel().getValue("image_no"));
        assertEquals("#DCFAE4", view.getControlState("flex2", "bc"));
        assertEquals("#fb2323", view.getControlState("vectorap3", "fc"));
        assertEquals("影像处理进度：40%", view.getControlState("label_process", "text"));

        HostView empty = Pages.open("bds_bill_detail");
        assertTrue(empty.hasRecord("tip", "单据不能为空"));
        assertEquals("影像处理进度：0%", empty.getControlState("label_process", "text"));
    }

    @Test
    public void detailAfterAFailedPushLeavesStepFiveNotPassed() {
        // Bill 6 at 11 with handle_status 8 reaches 80%: step four's panel gets the passed colour
        // and step five's mark stays hidden.
        DataStore.loadSeed("{\"bds_bill\": [{\"id\": 6, \"image_status\": \"11\", \"handle_status\": \"8\"}]}");
        HostView view = Pages.open("bds_bill_detail", null, Collections.singletonMap("billId", 6L));
        assertEquals("影像处理进度：80%", view.getControlState("label_process", "text"));
        assertEquals("#DCFAE4", view.getControlState("flex4", "bc"));
        assertEquals(Boolean.FALSE, view.getControlState("vectorap5", "visible"));
    }

    @Test
    public void updateRecomputesTheApplyRule() {
        HostView view = Pages.open("bds_bill_update");
        // The button rewrites apply_rule on every bill; in id order they read match, sync, basis,
        // basis, match.
        view.click("update_bill_button");
        assertEquals(Arrays.asList("match", "sync", "basis", "basis", "match"),
                DataStore.rows("bds_bill").stream().map(b -> b.getString("apply_rule")).collect(Collectors.toList()));
        assertTrue(view.hasRecord("tip", "历史数据修复成功"));
    }

    @Test
    public void collectTestOpensTheNamedPage() {
        HostView view = Pages.open("bds_image_collect_test");
        // With no json the click shows nothing. With json it opens bds_scanner with the json's
        // billId, and once page_field is set it opens the named page instead.
        view.click("buttonap");
        assertTrue(view.getShownForms().isEmpty());
        view.setValue("json", "{\"billId\": 5}");
        view.click("buttonap");
        view.setValue("page_field", "bds_supplement");
        view.click("buttonap");
        FormShowParameter scanner = view.getShownForms().get(0);
        assertEquals("bds_scanner", scanner.getFormId());
        // fastjson reads 5 as an Integer, so the value is compared with an int.
        assertEquals(5, scanner.getCustomParams().get("billId"));
        assertEquals("bds_supplement", view.getShownForms().get(1).getFormId());
    }

    @Test
    public void rescanListShowsTheUsersRescannableBills() {
        // Only bills 1 and 2 are listed, in id order.
        ListView list = (ListView) Pages.open("bds_rescan_bill_list");
        assertEquals(Arrays.asList(1L, 2L), list.getShownRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));

        list.link("image_no", 1L);
        FormShowParameter rescan = list.getShownForms().get(0);
        assertEquals("bds_scanner", rescan.getFormId());
        assertEquals("影像重扫", rescan.getCaption());
        assertEquals(1L, rescan.getCustomParams().get("billId"));
        // Bill 4 is refused with a tip naming its image number and its status, and no second form
        // is shown.
        list.link("image_no", 4L);
        assertTrue(list.hasRecord("tip", "IMG-4当前单据状态提交ERP成功不支持重扫"));
        assertEquals(1, list.getShownForms().size());
    }
}
