/*
 * Exercises the bill signing list against a seeded store. Every test starts from the same five
 * bills, with the ERP image platform running and an extra OR filter naming IMG-3, a bill of org
 * 200 that the user has no org permission for. Tests drive the list through selection, toolbar
 * clicks, hyperlinks and operations, then read the stored statuses, the log rows and the forms the
 * list showed. Actions that the licence gate would stop are run through Pages.behindGate, which
 * calls the plug-in method directly.
 */
package kd.imc.bds.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.DataStore;
import kd.bos.host.outside.ErpImagePlatform;
import kd.bos.mvc.list.ListView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class BillListPluginTest {
    private ListView list;

    @Before
    public void openList() throws Exception {
        // User 1 is permitted only on org 100, so bill 3 (org 200) can reach the list only through
        // the OR filter set below. Bills 1 and 2 both store handle_status 7, and bill 2 alone
        // carries a need_sign_count.
        Pages.reset("{\"perm_user_org\": [{\"user\": 1, \"org\": 100}], \"bds_bill\": ["
                + "{\"id\": 1, \"image_no\": \"IMG-1\", \"org\": 100, \"image_status\": \"11\", \"expense_id\": \"EX-1\", \"handle_status\": \"7\"},"
                + "{\"id\": 2, \"image_no\": \"TEMP-2\", \"org\": 100, \"image_status\": \"2\", \"handle_status\": \"7\", \"need_sign_count\": 3},"
                + "{\"id\": 3, \"image_no\": \"IMG-3\", \"org\": 200, \"image_status\": \"12\", \"collect_from\": \"0\"},"
                + "{\"id\": 4, \"image_no\": \"IMG-4\", \"org\": 100, \"image_status\": \"1\"},"
                + "{\"id\": 5, \"image_no\": \"IMG-5\", \"org\": 100, \"image_status\": \"15\"}]}");
        // Pushes need the platform running; it is stopped after each test, so every test starts it
        // again.
        ErpImagePlatform.INSTANCE.start();
        // Set before the list opens, so the first load already includes IMG-3; setting it again
        // and refreshing changes the rows, as the first test shows.
        ImcConfigUtil.setNewBdsConfig("addBillListOrQFilter", "IMG-3");
        list = (ListView) Pages.open("bds_bill_sign_list");
    }

    @After
    public void stopErp() {
        ErpImagePlatform.INSTANCE.stop();
    }

    /**
     * Reads the stored row rather than the list row, so it sees what an operation saved.
     */
    private String status(long billId) {
        return DataStore.findById("bds_bill", billId).getString("image_status");
    }

    @Test
    public void listShowsPermittedOrgsAndTheExtraImages() {
        // Rows come in id order, 1 through 5, bill 3 included. Row 2 shows handle_status 5 and "-"
        // as wait_sign_count, although its stored values are 7 and no wait count; row 1 keeps its
        // stored 7.
        List<Map<String, Object>> rows = list.getShownRows();
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), rows.stream().map(r -> r.get("id")).collect(Collectors.toList()));
        assertEquals("7", rows.get(0).get("handle_status"));
        assertEquals("5", rows.get(1).get("handle_status"));
        assertEquals(3L, rows.get(1).get("need_sign_count"));
        assertEquals("-", rows.get(1).get("wait_sign_count"));

        // Clearing the OR value and refreshing drops bill 3, leaving the four bills of org 100.
        // The manual_sign_bill button is hidden on this list.
        ImcConfigUtil.setNewBdsConfig("addBillListOrQFilter", "");
        list.invokeOperation("refresh");
        assertEquals(4, list.getShownRows().size());
        assertEquals(Boolean.FALSE, list.getControlState("manual_sign_bill", "visible"));
    }

    @Test
    public void pushErpSavesTheAnsweredStatusWithALog() throws Exception {
        // itemClick passes through the licence gate, which answers with an error here and leaves
        // bill 1 at 11; behindGate then runs repushErp itself.
        list.select(1L, 5L);
        list.itemClick("push_erp");
        assertTrue(list.hasRecord("error", "影像系统许可无效或已过期，请联系管理员导入许可"));
        assertEquals("11", status(1L));

        // Of bills 1 and 5, bill 1 (which has an expense id) moves from 11 to 10 and bill 5 stays
        // at 15. The message counts one success and one failure and names IMG-5. A push_erp_hand
        // log keeps bill 1's previous and current status.
        Pages.behindGate(list, "repushErp");
        assertEquals("10", status(1L));
        assertEquals("15", status(5L));
        assertTrue(list.hasRecord("message", "推送ERP：成功1条，失败1条 / 影像:IMG-5提交ERP失败,请查看日志\r\n"));
        assertTrue(DataStore.rows("bds_bill_log").stream().anyMatch(l -> l.getLong("billid") == 1L
                && "11".equals(l.getString("prev_status")) && "10".equals(l.getString("current_status"))
                && "push_erp_hand".equals(l.getString("operate_type"))));

        // Bill 3 has status 12 and collect_from 0; repushErp answers with a tip naming the
        // statuses and sources it accepts, and the stored status stays 12.
        list.select(3L);
        Pages.behindGate(list, "repushErp");
        assertTrue(list.hasRecord("tip", "仅状态为【提交ERP失败、影像已就绪】且已知业务系统来源的影像单据才能提交ERP"));
        assertEquals("12", status(3L));
    }

    @Test
    public void imageNoOpensThePageOfTheStatus() {
        // The image_no link picks a page by the bill: bill 1 opens bds_view_image, bill 2 opens it
        // with showMatchResult, and bill 4 opens bds_scanner with its image number.
        list.link("image_no", 1L);
        assertEquals("bds_view_image", Pages.lastShown(list).getFormId());
        list.link("image_no", 2L);
        assertEquals(Boolean.TRUE, Pages.lastShown(list).getCustomParam("showMatchResult"));
        list.link("image_no", 4L);
        assertEquals("bds_scanner", Pages.lastShown(list).getFormId());
        assertEquals("IMG-4", Pages.lastShown(list).getCustomParam("imageNo"));

        // Once show_sign_status lists 11, bill 1 opens the manual sign page; once
        // show_supplement_status also lists 11, the page it opens carries isAddScan "1".
        ImcConfigUtil.setNewBdsConfig("show_sign_status", "11,15");
        list.link("image_no", 1L);
        assertEquals("bds_manual_sign_bills", Pages.lastShown(list).getFormId());
        ImcConfigUtil.setNewBdsConfig("show_supplement_status", "11");
        list.link("image_no", 1L);
        assertEquals("1", Pages.lastShown(list).getCustomParam("isAddScan"));
    }

    @Test
    public void operationsOpenTheirPages() throws Exception {
        // detail opens the bds_bill_log list filtered by the selected bill's id.
        list.select(1L);
        list.op("detail");
        assertTrue(Pages.lastShown(list).toString().endsWith("list of bds_bill_log filter billid = 1"));

        // Bill 1 at 11 is refused. After its stored row is set to 10 the supplement page opens,
        // while two selected bills are refused whatever their status.
        list.op("image_suppplement");
        assertTrue(list.hasRecord("tip", "只有提交ERP成功、审核通过和已入账的单据才能操作补改，当前影像状态为提交ERP失败不能操作补改。"));
        DataStore.rows("bds_bill").get(0).set("image_status", "10");
        list.op("image_suppplement");
        assertEquals("bds_supplement", Pages.lastShown(list).getFormId());
        list.select(1L, 2L);
        list.op("image_suppplement");
        assertTrue(list.hasRecord("tip", "一次只能对一笔单据进行编辑修改，系统检测到你勾选多笔单据，请重新选择再操作。"));

        // showImages passes the ids of every selected bill, in selection order.
        Pages.behindGate(list, "showImages");
        assertEquals(Arrays.asList(1L, 2L), Pages.lastShown(list).getCustomParam("billIds"));
    }

    @Test
    public void manualSignFollowsTheBillsScheme() {
        // Scheme 70 covers org 100 with sign_way 1, so bill 5 is refused. With sign_way 2 the
        // scheme check passes and bill 5 is refused for its status instead, while bill 2 opens the
        // manual sign page.
        DataStore.loadSeed("{\"bds_scheme_config\": [{\"id\": 70, \"sign_way\": \"1\", \"org_list\": [{\"fbasedataid\": 100}]}]}");
        list.select(5L);
        list.op("manual_sign_bill");
        assertTrue(list.hasRecord("tip", "该影像单据的影像方案配置为系统签收，不能人工签收操作。"));

        DataStore.rows("bds_scheme_config").get(0).set("sign_way", "2");
        list.op("manual_sign_bill");
        assertTrue(list.hasRecord("tip", "当前影像状态为重新提交ERP失败不能人工签收操作。"));
        list.select(2L);
        list.op("manual_sign_bill");
        assertEquals("bds_manual_sign_bills", Pages.lastShown(list).getFormId());
    }

    @Test
    public void exportZipsTheFilesOfTheSelectedBills() throws Exception {
        // upload returns the URL that the bds_file row then ties to bill 1 as a.txt.
        String url = FileServiceFactory.getAttachmentFileService().upload("test/a.txt", new ByteArrayInputStream("A".getBytes()));
        DataStore.loadSeed("{\"bds_file\": [{\"billid\": 1, \"file_url\": \"" + url + "\", \"file_name\": \"a.txt\", \"delete_status\": \"0\"}]}");
        // With nothing selected, exportFile asks for a selection; bill 4 alone has no files, which
        // gives its own tip.
        Pages.behindGate(list, "exportFile");
        assertTrue(list.hasRecord("tip", "你还没有勾选要操作的记录，请先勾选"));
        list.select(4L);
        Pages.behindGate(list, "exportFile");
        assertTrue(list.hasRecord("tip", "下载失败：所选单据没有影像文件"));

        // For bills 1 and 4 the zip holds only bill 1's file, in a folder named by its image
        // number: IMG-1/a.txt. The zip URL follows the 10-character "download: " prefix of its
        // record.
        list.select(1L, 4L);
        Pages.behindGate(list, "exportFile");
        String zip = list.getRecords().stream().filter(r -> r.startsWith("download: ")).findFirst().get().substring(10);
        assertEquals(Collections.singletonList("IMG-1/a.txt"), Pages.zipNames(zip));
    }

    @Test
    public void syncExpenseTakesTheNewestErpPush() throws Exception {
        // The single push log for IMG-4 carries the expense id, bill number and resource as JSON
        // text in content_tag; IMG-3 has no log.
        DataStore.loadSeed("{\"bds_erppush_log\": [{\"image_no\": \"IMG-4\", \"createtime\": \"2026-01-01\","
                + " \"content_tag\": \"{\\\"fscanBillNo\\\":\\\"IMG-4\\\",\\\"fbillId\\\":\\\"EX-4\\\",\\\"billNo\\\":\\\"BX-4\\\",\\\"resource\\\":\\\"er\\\"}\"}]}");
        // Bill 4 takes EX-4 and resource er from the log. Bill 3 finds no log, so IMG-3 is named
        // in a failure tip while IMG-4 is named as synced.
        list.select(4L, 3L);
        Pages.behindGate(list, "syncExpense");
        assertEquals("EX-4", DataStore.findById("bds_bill", 4L).getString("expense_id"));
        assertEquals("er", DataStore.findById("bds_bill", 4L).getString("call_back_resource"));
        assertTrue(list.hasRecord("success", "同步完成[\"IMG-4\"]"));
        assertTrue(list.hasRecord("tip", "同步失败,未同步到单据信息[\"IMG-3\"]"));
    }

    @Test
    public void configuredFilterNarrowsTheList() {
        // The setting maps this list's form id to conditions that all apply: status in 1 or 2 and
        // org 100 keep bills 2 and 4. Bill 3 stays out even though the IMG-3 OR value is still
        // set.
        ImcConfigUtil.setNewBdsConfig("bill_list_filter_val",
                "{\"bds_bill_sign_list\": [{\"property\": \"image_status\", \"cp\": \"in\", \"value\": [\"1\", \"2\"]},"
                        + " {\"property\": \"org\", \"cp\": \"=\", \"value\": 100}]}");
        list.invokeOperation("refresh");
        assertEquals(Arrays.asList(2L, 4L), list.getShownRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }
}
