/*
 * Drives four log lists that replay ERP work onto bills: the commit log, the ERP push log, the
 * expense files and the task log. Every test starts from the same bills and log rows, with the ERP
 * image platform running, then checks what each toolbar action saved.
 */
package kd.imc.bds.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.host.outside.ErpImagePlatform;
import kd.imc.bds.Pages;

public class ErpLogListsTest {
    @Before
    public void seed() throws Exception {
        // Log rows reach bills by image number or expense id. Commit log 12 names IMG-9, which has
        // no bill, and task 43's param_tag is not valid JSON; the other tags use single quotes,
        // which fastjson parses.
        Pages.reset("{\"bds_bill\": [{\"id\": 1, \"image_no\": \"IMG-1\", \"image_status\": \"11\", \"expense_id\": \"EX-1\"},"
                + "{\"id\": 2, \"image_no\": \"IMG-2\", \"image_status\": \"15\"},"
                + "{\"id\": 7, \"image_no\": \"IMG-7\", \"image_status\": \"12\", \"expense_id\": \"EX-7\"}],"
                + "\"bds_commit_erp_log\": [{\"id\": 11, \"image_no\": \"IMG-1\"}, {\"id\": 12, \"image_no\": \"IMG-9\"}, {\"id\": 13, \"image_no\": \"IMG-2\"}],"
                + "\"bds_erppush_log\": [{\"id\": 21, \"image_no\": \"IMG-2\", \"content_tag\": \"{'fscanBillNo':'IMG-2','fbillId':'EX-2','billNo':'BX-2'}\"}],"
                + "\"bds_expense_file\": [{\"id\": 31, \"json_tag\": \"{'billId':'EX-3','billNo':'BX-3','imageNo':'IMG-3',"
                + "'attachList':[{'filePath':'/f/x.pdf','fileName':'x.pdf'}]}\"}],"
                + "\"bds_task_log\": [{\"id\": 41, \"tag\": \"save\", \"expense_id\": 7, \"deal_status\": \"1\","
                + " \"param_tag\": \"{'expenseId':'EX-7','expenseNum':'BX-7','attachList':[{'filePath':'/f/y.pdf','fileName':'y.pdf'}]}\"},"
                + "{\"id\": 42, \"tag\": \"delete\", \"expense_id\": 1, \"param_tag\": \"{'expenseId':'EX-1'}\"},"
                + "{\"id\": 43, \"tag\": \"save\", \"expense_id\": 8, \"param_tag\": \"{broken\"}]}");
        // Commit and task runs push through the platform, so it runs for each test and stops
        // after.
        ErpImagePlatform.INSTANCE.start();
    }

    @After
    public void stopErp() {
        ErpImagePlatform.INSTANCE.stop();
    }

    private static DynamicObject row(String entity, long id) {
        return DataStore.findById(entity, id);
    }

    @Test
    public void commitPushesTheSelectedImagesWithLogs() {
        HostView list = Pages.open("bds_commit_erp_log");
        // Without a selection, commit only gives a tip.
        list.itemClick("bar_commit");
        assertTrue(list.hasRecord("tip", "请勾选要提交的影像"));

        // Of the three rows, only IMG-1 (with an expense id) moves from 11 to 10, IMG-2 stays at
        // 15 and IMG-9 has no bill. That gives one success and two failures, and two commitErpLog
        // rows are written.
        list.select(11L, 12L, 13L);
        list.itemClick("bar_commit");
        assertEquals("10", row("bds_bill", 1L).getString("image_status"));
        assertEquals("15", row("bds_bill", 2L).getString("image_status"));
        assertTrue(list.hasRecord("message", "推送ERP：成功1条，失败2条"));
        assertEquals(2, DataStore.rows("bds_bill_log").stream().filter(l -> "commitErpLog".equals(l.getString("operate_type"))).count());

        // Committing IMG-2 alone fails with a tip.
        list.select(13L);
        list.itemClick("bar_commit");
        assertTrue(list.hasRecord("tip", "提交erp失败"));
    }

    @Test
    public void repushResyncsTheErpContent() {
        HostView list = Pages.open("bds_erppush_log");
        // Without a selection the tip names the action.
        list.itemClick("bar_repush");
        assertTrue(list.hasRecord("tip", "【影像同步】"));
        // Log 21's content_tag gives bill 2 its expense id EX-2 and bill number BX-2.
        list.select(21L);
        list.itemClick("bar_repush");
        assertEquals("EX-2", row("bds_bill", 2L).getString("expense_id"));
        assertEquals("BX-2", row("bds_bill", 2L).getString("billno"));
    }

    @Test
    public void resaveStoresTheExpenseBillAndFiles() {
        HostView list = Pages.open("bds_expense_file");
        // Without a selection the tip asks for a new choice.
        list.itemClick("bar_resave");
        assertTrue(list.hasRecord("tip", "请重新选择之后再进行操作。"));
        // Row 31 names IMG-3, which has no bill yet, so resave creates one with EX-3 and status 1,
        // plus a bds_file row for x.pdf that points at the new bill's id.
        list.select(31L);
        list.itemClick("bar_resave");
        assertTrue(list.hasRecord("success", "操作成功。"));
        DynamicObject bill = DataStore.rows("bds_bill").stream().filter(b -> "IMG-3".equals(b.getString("image_no"))).findFirst().get();
        assertEquals("EX-3", bill.getString("expense_id"));
        assertEquals("1", bill.getString("image_status"));
        assertTrue(DataStore.rows("bds_file").stream().anyMatch(f -> "x.pdf".equals(f.getString("file_name"))
                && f.getLong("billid") == bill.getLong("id")));
    }

    @Test
    public void runReplaysSaveAndDeleteTasks() {
        HostView list = Pages.open("bds_task_log");
        // Without a selection the tip asks for data to run.
        list.itemClick("run");
        assertTrue(list.hasRecord("tip", "请选择要执行的数据。"));

        // Save task 41 gives bill 7 its number BX-7, status 10 and a file row, and ends at
        // deal_status 3. Delete task 42 sets bill 1 to status 0 and also ends at 3. Task 43's
        // unreadable param leaves deal_status 2 with deal_num 1, yet the run still reports
        // success.
        list.select(41L, 42L, 43L);
        list.itemClick("run");
        assertEquals("3", row("bds_task_log", 41L).getString("deal_status"));
        assertEquals("BX-7", row("bds_bill", 7L).getString("billno"));
        assertEquals("10", row("bds_bill", 7L).getString("image_status"));
        assertTrue(DataStore.rows("bds_file").stream().anyMatch(f -> f.getLong("billid") == 7L && "/f/y.pdf".equals(f.getString("file_url"))));
        assertEquals("3", row("bds_task_log", 42L).getString("deal_status"));
        assertEquals("0", row("bds_bill", 1L).getString("image_status"));
        assertEquals("2", row("bds_task_log", 43L).getString("deal_status"));
        assertEquals(1, row("bds_task_log", 43L).getInt("deal_num"));
        assertTrue(list.hasRecord("success", "执行成功"));
    }
}
