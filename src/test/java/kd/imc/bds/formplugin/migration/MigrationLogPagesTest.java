package kd.imc.bds.formplugin.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.host.outside.DkwsServer;
import kd.bos.mvc.list.ListView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.migration.MigrationImageUtils;

/**
 * The migration log form and list against the older image server's replacement, serving examples/dkws.
 */
public class MigrationLogPagesTest {
    @Before
    public void startServer() throws Exception {
        Pages.resetExample("migration");
        System.setProperty("dkws.docs", "examples/dkws");
        DkwsServer.INSTANCE.start();
    }

    @After
    public void stopServer() {
        DkwsServer.INSTANCE.stop();
    }

    /**
     * Returns null when no log has this uuid.
     */
    static DynamicObject log(String uuid) {
        return DataStore.rows("bds_file_migration_log").stream().filter(l -> uuid.equals(l.getString("uuid"))).findFirst().orElse(null);
    }

    /**
     * Requires the log to exist, because `log(uuid)` is dereferenced directly.
     */
    static DynamicObject item(String uuid, String scanBillNo) {
        return log(uuid).getDynamicObjectCollection("bds_file_mig_log_item").stream()
                .filter(i -> scanBillNo.equals(i.getString("scan_bill_no"))).findFirst().orElse(null);
    }

    @Test
    public void logFormDownloadsTheSelectedScanBillsIntoBillsAndFiles() {
        // Opens log 21, the seeded batch, as a form.
        HostView view = Pages.open("bds_file_migration_log", 21L, null);
        view.itemClick("bar_down");
        assertTrue(view.hasRecord("tip", "请选择至少一条数据。"));

        // Item IMG-1 downloads 2 files worth 3 pages and gets type "1". IMG-9 is absent on the
        // server, so it gets type "2" and an error message. With a failure in the batch, the log's
        // type stays "0".
        view.selectEntryRows("bds_file_mig_log_item", 0, 1);
        view.itemClick("bar_down");
        assertTrue(view.hasRecord("tip", "下载完成。"));
        DynamicObject ok = item("2026-01-05", "IMG-1");
        assertEquals("1", ok.getString("scan_bill_type"));
        assertEquals(2, ok.getInt("down_file_count"));
        assertEquals(3, ok.getInt("down_amount"));
        assertEquals("2", item("2026-01-05", "IMG-9").getString("scan_bill_type"));
        assertEquals("旧影像系统中没有影像IMG-9", item("2026-01-05", "IMG-9").getString("error_msg"));
        assertEquals("0", log("2026-01-05").getString("type"));

        // The downloaded bill copies the image number, gets org 100 and counts the 3 pages. Its
        // invoice file has 2 pages and its attachment 1, and both files exist in the file service.
        DynamicObject bill = DataStore.findById("bds_bill", ok.getLong("bdsbillid"));
        assertEquals("IMG-1", bill.getString("image_no"));
        assertEquals(100L, bill.getLong("org"));
        assertEquals(3, bill.getInt("image_count"));
        List<String> files = DataStore.rows("bds_file").stream()
                .map(f -> f.getString("file_type") + ":" + f.getInt("pagenum") + ":" + FileServiceFactory.getAttachmentFileService().exists(f.getString("file_url")))
                .collect(Collectors.toList());
        assertEquals("[invoice:2:true, attach:1:true]", files.toString());
    }

    @Test
    public void listRedownloadsTheSelectedBatchAndMarksItAndItsImportDone() {
        // Adds batch 22, with one failed item and an import 41 that points at it, next to the
        // seeded batch.
        DataStore.loadSeed("{\"bds_file_migration_log\": [{\"id\": 22, \"uuid\": \"2026-01-06\", \"type\": \"0\", \"bds_file_mig_log_item\": ["
                + "{\"id\": 221, \"scan_bill_no\": \"IMG-2\", \"scan_bill_type\": \"2\"}]}],"
                + "\"bds_migration_import\": [{\"id\": 41, \"execute_type\": \"1\", \"log_id\": 22}]}");
        ListView list = (ListView) Pages.open("bds_file_migration_log_list");
        list.itemClick("bar_redown");
        assertTrue(list.hasRecord("tip", "请选择至少一批数据。"));

        // Only batch 22 is re-downloaded. Its item, its log and its import all move to done, while
        // the item of batch 21 keeps type "0".
        list.select(22L);
        list.itemClick("bar_redown");
        assertEquals("1", item("2026-01-06", "IMG-2").getString("scan_bill_type"));
        assertEquals("2", log("2026-01-06").getString("type"));
        assertEquals("2", DataStore.findById("bds_migration_import", 41L).getString("execute_type"));
        assertEquals("0", item("2026-01-05", "IMG-1").getString("scan_bill_type"));
    }

    @Test
    public void listDownloadsTheScanBillsOfTheDaysChosen() {
        ListView list = (ListView) Pages.open("bds_file_migration_log_list");
        // `bar_down` opens a filter child. Saving a two-day range closes it and downloads every
        // batch in the range, so IMG-9 fails again and the log of the second day ends with type
        // "2".
        list.itemClick("bar_down");
        HostView filter = Pages.child(list);
        filter.setValue("start", "2026-01-05");
        filter.setValue("end", "2026-01-06");
        filter.itemClick("bar_save");

        assertTrue(filter.isClosed());
        assertEquals("1", item("2026-01-05", "IMG-1").getString("scan_bill_type"));
        assertEquals("2", item("2026-01-05", "IMG-9").getString("scan_bill_type"));
        assertEquals("1", item("2026-01-06", "IMG-2").getString("scan_bill_type"));
        assertEquals("2", log("2026-01-06").getString("type"));
    }

    @Test
    public void removeCacheFreesARunningBatchAndRepairResetsItemsWhoseFilesCameWithoutUrl() {
        // Adds a `DKWS` file for IMG-1 with an empty URL. `bar_repair` later looks for files like
        // this one.
        DataStore.loadSeed("{\"bds_file\": [{\"billno\": \"IMG-1\", \"resource\": \"DKWS\", \"file_url\": \"\"}]}");
        DynamicObject stuck = DataStore.findById("bds_file_migration_log", 21L);
        stuck.set("type", "1");
        stuck.getDynamicObjectCollection("bds_file_mig_log_item").get(0).set("down_amount", 3);
        DataStore.save(stuck);
        // Marks the batch as running with log type "1", the state that `bar_removecache` clears.
        MigrationImageUtils.markRunning("2026-01-05");
        ListView list = (ListView) Pages.open("bds_file_migration_log_list");
        list.select(21L);
        list.itemClick("bar_removecache");
        assertEquals("0", log("2026-01-05").getString("type"));
        // After the cache is removed, marking the batch running succeeds again, and `remove` then
        // releases that mark.
        assertTrue(MigrationImageUtils.markRunning("2026-01-05"));
        MigrationImageUtils.remove("2026-01-05");

        list.itemClick("bar_repair");
        assertTrue(list.hasRecord("success", "1条数据处理完成"));
        // The repair finds the one item whose file came without a URL and resets its `down_amount`
        // from 3 to 0.
        assertEquals(0, item("2026-01-05", "IMG-1").getInt("down_amount"));
    }
}
