/*
 * Exercises the new-batch dialog, the batch list, and the batch bill and file lists against a
 * local migration source server that serves records from a JSON data file. Each test starts from
 * the migration example data plus two seeded batches: 61 on source 31 and 62 on source 32, whose
 * enable is "0". The dialog splits a date range into one batch per month, the list runs new
 * batches and retries against their source, and the download actions move file rows' down_status
 * from 0 to 1 or 2.
 */
package kd.imc.bds.formplugin.newmigration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.host.outside.MigrationSourceServer;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.DateUtils;

/**
 * Migration batches against the data source replacement, serving examples/migration-source.
 */
public class MigrationBatchPluginsTest {
    @Before
    public void startSource() throws Exception {
        Pages.resetExample("migration");
        // Batch 61 covers January on source 31 and is the one the tests run, retry and link. Batch
        // 62 has no range and uses source 32, stored with enable "0", so it is the batch the run
        // test expects to be refused.
        DataStore.loadSeed("{\"bds_migration_source\": [{\"id\": 32, \"number\": \"OFF\", \"enable\": \"0\"}],"
                + "\"bds_migration_batch\": [{\"id\": 61, \"billno\": \"202601SRC\", \"data_source\": 31, \"syn_status\": \"0\","
                + " \"syn_start\": \"2026-01-01\", \"syn_end\": \"2026-01-31 23:59:59\"},"
                + "{\"id\": 62, \"billno\": \"202601OFF\", \"data_source\": 32, \"syn_status\": \"0\"}]}");
        // Points the source server at the example data file before it is started.
        System.setProperty("migration.source.data", "examples/migration-source/data.json");
        MigrationSourceServer.INSTANCE.start();
    }

    @After
    public void stopSource() {
        // Stopping the singleton after every test lets the next @Before start it again.
        MigrationSourceServer.INSTANCE.stop();
    }

    private static String rows(String entity, String... fields) {
        // Joins the chosen fields of each row with ':' and the rows with ', ' in store order, so
        // one assertion covers every row of an entity.
        return DataStore.rows(entity).stream().map(r -> Arrays.stream(fields).map(r::getString).collect(Collectors.joining(":")))
                .collect(Collectors.joining(", "));
    }

    @Test
    public void newBatchDialogMakesOneBatchAMonthOfTheRange() {
        HostView dialog = Pages.open("bds_new_migration_batch");
        assertEquals(31L, ((DynamicObject) dialog.getModel().getValue("data_source")).getPkValue());
        // Clearing the defaulted source and pressing OK must be refused with the required-fields
        // error.
        dialog.setValue("data_source", null);
        dialog.click("btnok");
        assertTrue(dialog.hasRecord("error", "请先填入必填项"));

        dialog.setValue("data_source", 31L);
        // The range from 15 January to 1 March touches three calendar months, so three batch
        // numbers come back. The store still holds only four rows, with seeded 202601SRC first, so
        // the January batch is not added a second time.
        dialog.setValue("startdate", "2026-01-15");
        dialog.setValue("enddate", "2026-03-01");
        dialog.click("btnok");
        assertEquals(Arrays.asList("202601SRC", "202602SRC", "202603SRC"), dialog.getReturnData());
        assertTrue(dialog.isClosed());
        assertEquals("202601SRC:0, 202601OFF:0, 202602SRC:0, 202603SRC:0", rows("bds_migration_batch", "billno", "syn_status"));
        // Index 3 is the March batch. Although the end date given was 1 March, it runs from the
        // first of the month to 23:59:59 on the 31st, so each batch covers a whole month.
        DynamicObject march = DataStore.rows("bds_migration_batch").get(3);
        assertEquals("2026-03-01 2026-03-31 23:59:59", DateUtils.format(march.getDate("syn_start"))
                + " " + DateUtils.format(march.getDate("syn_end"), "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void newBatchesRunAgainstTheirSourceAndADisabledSourceWritesItsReason() {
        ListView list = (ListView) Pages.open("bds_migration_batch_list");
        list.op("new");
        assertEquals("bds_new_migration_batch", list.getShownForms().get(0).getFormId());
        // Closing the dialog hands the two batch numbers back to the list, which runs both.
        // 202601SRC ends at syn_status 1 with a log counting one bill and two files, and 202601OFF
        // stays at 0 with the no-source or disabled-source log.
        list.closed("bds_new_migration_batch", Arrays.asList("202601SRC", "202601OFF"));

        assertTrue(list.hasRecord("success", "数据正在同步中，请勿重复操作，可在当前列表查看同步进度"));
        assertEquals("202601SRC:1:2:同步单据1张，文件2个, 202601OFF:0::当前批次没有配置数据源，或该数据源已被禁用",
                rows("bds_migration_batch", "billno", "syn_status", "running_status", "syn_log_tag"));
        // The bill and its two file rows come from the source server's data and are tagged with
        // the batch number; the files start with down_status 0.
        assertEquals("BX-1:报销单:202601SRC", rows("bds_migration_bill", "image_no", "bill_type", "migration_batch_no"));
        assertEquals("BX-1:contract.pdf:invoice:0, BX-1:receipt.jpg:attach:0",
                rows("bds_migration_file", "image_no", "file_name", "file_type", "down_status"));
    }

    @Test
    public void retryAndDownloadOfTheSelectedBatch() {
        ListView list = (ListView) Pages.open("bds_migration_batch_list");
        // With nothing selected, both toolbar items refuse with their own error.
        list.itemClick("retry");
        assertTrue(list.hasRecord("error", "请选择需要重新同步的批次号"));
        list.itemClick("download_file");
        assertTrue(list.hasRecord("error", "请选中需要执行的批次"));

        list.select(61L);
        list.itemClick("download_file");
        // Batch 61 is seeded with syn_status 0, so download is refused until retry has synced it.
        assertTrue(list.hasRecord("tip", "批次202601SRC尚未同步成功;"));
        list.itemClick("retry");
        list.itemClick("download_file");
        assertTrue(list.hasRecord("success", "文件正在下载中..."));
        assertEquals("1, 1", rows("bds_migration_file", "down_status"));
        // The download also writes the main bill and file rows: the bill has resource SRC and
        // migration 1, and each file keeps its page count.
        assertEquals("BX-1:SRC:1", rows("bds_bill", "image_no", "resource", "migration"));
        assertEquals("contract.pdf:2:SRC, receipt.jpg:1:SRC", rows("bds_file", "file_name", "pagenum", "resource"));
    }

    @Test
    public void linksOpenTheBatchBillsAndTheDataSource() {
        ListView list = (ListView) Pages.open("bds_migration_batch_list");
        // The billno link opens the batch bill list with the batch number as its batchno
        // parameter. The data_source_name link opens source 31 as a bill form, so shown forms are
        // appended in the order the links are clicked.
        list.link("billno", 61L);
        ListShowParameter bills = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("bds_migration_bill", bills.getBillFormId());
        assertEquals("202601SRC", bills.getCustomParam("batchno"));
        list.link("data_source_name", 61L);
        BillShowParameter source = (BillShowParameter) list.getShownForms().get(1);
        assertEquals("bds_migration_source", source.getFormId());
        assertEquals(31L, source.getPkId());
    }

    @Test
    public void batchBillsAndFilesListsDownloadTheSelectedOnes() {
        DataStore.loadSeed("{\"bds_migration_bill\": [{\"id\": 81, \"image_no\": \"BX-1\", \"migration_batch_no\": \"202601SRC\"},"
                + "{\"id\": 82, \"image_no\": \"BX-9\", \"migration_batch_no\": \"202509SRC\"}],"
                + "\"bds_migration_file\": [{\"id\": 71, \"image_no\": \"BX-1\", \"migration_batch_no\": \"202601SRC\", \"file_url\": \"files/contract.pdf\", \"file_name\": \"contract.pdf\", \"down_status\": \"0\"},"
                + "{\"id\": 72, \"image_no\": \"BX-1\", \"migration_batch_no\": \"202601SRC\", \"file_url\": \"files/lost.pdf\", \"file_name\": \"lost.pdf\", \"down_status\": \"0\"},"
                + "{\"id\": 73, \"image_no\": \"BX-9\", \"migration_batch_no\": \"202601SRC\", \"file_url\": \"files/receipt.jpg\", \"file_name\": \"receipt.jpg\", \"down_status\": \"0\"}]}");
        // The batchno parameter limits the list to bill 81; bill 82 belongs to batch 202509SRC.
        ListView bills = (ListView) Pages.open("bds_migration_bill", null, Collections.singletonMap("batchno", "202601SRC"));
        assertEquals(1, bills.getShownRows().size());
        bills.itemClick("download");
        assertTrue(bills.hasRecord("tip", "请选择需要下载的单据"));
        bills.select(81L);
        bills.itemClick("download");
        assertTrue(bills.hasRecord("success", "文件正在下载中"));
        // Downloading bill 81 handles both of its files: 71 ends at 1 and 72, at files/lost.pdf,
        // at 2, while 73 of bill BX-9 is left at 0.
        assertEquals("1, 2, 0", rows("bds_migration_file", "down_status"));
        bills.link("image_no", 81L);
        assertEquals("BX-1", bills.getShownForms().get(0).getCustomParam("imageNo"));

        // The imageNo parameter filters the file list to BX-9, which leaves only file 73.
        ListView files = (ListView) Pages.open("bds_migration_file", null, Collections.singletonMap("imageNo", "BX-9"));
        assertEquals(1, files.getShownRows().size());
        files.itemClick("download");
        assertTrue(files.hasRecord("tip", "请选择需要下载的文件"));
        files.select(73L);
        files.itemClick("download");
        assertTrue(files.hasRecord("success", "文件正在下载中"));
        assertEquals("1, 2, 1", rows("bds_migration_file", "down_status"));
    }
}
