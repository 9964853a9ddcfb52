/*
 * Runs the DKL scan pages end to end through the page host. A scanner page uploads two files,
 * submits them as a batch and waits for recognition. It then opens the batch list, exports the
 * selected batch, opens that batch's invoices and edits the row that failed recognition. Each
 * later page is reached with Pages.child on the page that opened it, so the steps depend on this
 * order and on one shared seed.
 */
package kd.imc.bds.formplugin.scan.dkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class DklPagesTest {
    @Before
    public void seed() {
        // Seeds one invoice type with id 4, the id that both the uploaded file's invoiceType=4 and
        // the later setValue("invoicetype", 4L) refer to.
        Pages.reset("{\"bds_invoice_type\": [{\"id\": 4, \"name\": \"增值税专用发票\"}]}");
    }

    @Test
    public void batchIsRecognisedListedExportedAndEdited() throws Exception {
        HostView scanner = Pages.open("bds_dkl_scanner");
        // Submitting before any file is collected must only raise the tip and start no batch.
        scanner.itemClick("submit");
        assertTrue(scanner.hasRecord("tip", "请先采集文件"));
        // Only the first file carries invoice fields; the blank second page is the one the list
        // later counts as failed.
        scanner.upload("toolbarap", Pages.file("a.jpg", "invoiceType=4\ninvoiceCode=044001\ninvoiceNo=1001\ninvoiceDate=2024-03-01\ntotalTaxAmount=13"),
                Pages.file("b.jpg", "blank page"));
        assertEquals(2, scanner.getModel().getEntryRowCount("entry_file"));
        scanner.itemClick("submit");
        assertTrue(scanner.hasRecord("success", "第1批次，提交成功"));
        // Polls the cached batch JSON up to 100 times, 20 ms apart (about 2 seconds), while the
        // single digit captured after "recogStatus" is still 1.
        for (int i = 0; i < 100 && "1".equals(scanner.getPageCache().get("dkl_bill_1").replaceAll(".*\"recogStatus\":\"(\\d)\".*", "$1")); i++) {
            Thread.sleep(20);
        }

        scanner.itemClick("open_dkl_bill_list");
        HostView bills = Pages.child(scanner);
        assertEquals("识别失败1张", bills.getModel().getValue("recog_status_des", 0));
        bills.itemClick("export_excel");
        assertTrue(bills.hasRecord("tip", "请先选中需要导出的批次"));
        // Selecting row 0 is the precondition for export; the unselected click above gets the tip
        // instead.
        bills.selectEntryRows("entry_batch", 0);
        bills.itemClick("export_excel");
        assertTrue(bills.getRecords().stream().anyMatch(r -> r.startsWith("url: ") && r.endsWith(".xlsx")));

        // The donothing operation on the list is what leaves the batch's invoice page as the child
        // of bills.
        bills.op("donothing");
        HostView invoices = Pages.child(bills);
        assertEquals("1001", invoices.getModel().getValue("invoiceno", 0));
        invoices.itemClick("bar_edit");
        assertTrue(invoices.hasRecord("message", "请选择数据"));
        // Row 1 is the blank page, while row 0 holds invoice 1001.
        invoices.selectEntryRows("entryentity", 1);
        invoices.itemClick("bar_edit");
        HostView edit = Pages.child(invoices);
        edit.click("btnok");
        // Saving with no invoice type is refused and the edit page stays open for the fields set
        // below.
        assertTrue(edit.hasRecord("message", "保存失败，发票类型字段不能为空"));
        edit.setValue("invoicetype", 4L);
        edit.setValue("invoicecode", "044001");
        edit.setValue("invoiceno", "1001");
        edit.setValue("invoicedate", new java.util.Date());
        edit.setValue("tax", java.math.BigDecimal.ONE);
        // Pages.act returns the page active after the action; a successful save closes the edit
        // page and lands on the invoices page.
        assertSame(invoices, Pages.act(edit, "click:btnok"));
        assertTrue(edit.isClosed());
        assertEquals("识别成功", invoices.getModel().getValue("recog_status_des", 1));
        // Row 1 now has the same code and number (044001/1001) as row 0, so its duplicate check
        // reads as not passed.
        assertTrue(invoices.getModel().getValue("repeat_status_des", 1).toString().startsWith("不通过"));
        // Going back lands on the bill list, yet the invoices page is not reported closed.
        assertSame(bills, Pages.act(invoices, "back"));
        assertFalse(invoices.isClosed());
    }
}
