/*
 * Checks the migration import list. An uploaded Excel file becomes a `bds_migration_import` row.
 * When the sheet has the image-number column, one file-migration log is also created, with one
 * item per data row. `excel` builds such a workbook from comma-separated rows, uploads it and
 * returns its stored path, and the page-import test in `MigrationFilePageFormPluginTest` reuses
 * it.
 */
package kd.imc.bds.formplugin.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.DateUtils;

public class MigrationImportListPluginTest {
    /**
     * An uploaded Excel file of the rows (cells separated by commas), first row the headers.
     */
    static String excel(String... rows) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                // A limit of -1 keeps trailing empty cells, so every row keeps as many columns as
                // it has commas. A leading empty cell, as in ",IMG-2", is kept either way.
                String[] cells = rows[r].split(",", -1);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            book.write(out);
            // Uploads only after `book.write`, since the bytes exist only once the workbook is
            // written out.
            return FileServiceFactory.getAttachmentFileService().upload("upload/" + System.nanoTime() + "/list.xlsx",
                    new ByteArrayInputStream(out.toByteArray()));
        }
    }

    @Test
    public void uploadedExcelBecomesAnImportAndABatchOfItsScanBills() throws IOException {
        Pages.reset(null);
        HostView list = Pages.open("bds_migration_import");
        // The file name recorded on the import is still `list.xlsx`, taken from the uploaded path.
        list.upload("toolbarap.bar_import", excel("组织编码,影像编码", "ORG-1,IMG-1", ",IMG-2"), "/upload/1/noext");
        assertTrue(list.hasRecord("success", "上传成功。"));

        List<DynamicObject> imports = DataStore.rows("bds_migration_import");
        assertEquals(1, imports.size());
        assertEquals("list.xlsx", imports.get(0).getString("file_name"));
        // A readable sheet gives `execute_type` "1". Its log's uuid is today's date as formatted
        // by `DateUtils`, and each item has type "0", with a blank org where the cell was empty.
        assertEquals("1", imports.get(0).getString("execute_type"));
        DynamicObject log = DataStore.findById("bds_file_migration_log", imports.get(0).get("log_id"));
        assertEquals(DateUtils.format(new Date()), log.getString("uuid"));
        assertEquals("IMG-1:ORG-1:0, IMG-2::0", log.getDynamicObjectCollection("bds_file_mig_log_item").stream()
                .map(i -> i.getString("scan_bill_no") + ":" + i.getString("org_no") + ":" + i.getString("scan_bill_type"))
                .reduce((a, b) -> a + ", " + b).orElse(""));
    }

    @Test
    public void anExcelWithoutTheImageNumberColumnIsMarkedUnreadable() throws IOException {
        Pages.reset(null);
        // The only header is a bill-number column, without the image-number column.
        Pages.open("bds_migration_import").upload("toolbarap.bar_import", excel("单据编号", "BX-1"));
        // An unreadable sheet still records the import, with `execute_type` "3", but creates no
        // log.
        assertEquals("3", DataStore.rows("bds_migration_import").get(0).getString("execute_type"));
        assertTrue(DataStore.rows("bds_file_migration_log").isEmpty());
    }
}
