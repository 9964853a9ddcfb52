/*
 * Checks the mobile image pages: the test launcher, the bill list, the image view and the
 * single-image detail. Bills are found from ids, image numbers or an event code. The view splits a
 * bill's files into a cover, invoice files and attachment files, and buttons open previews. Each
 * test reseeds the "files" example and stores the files in `FILES` first.
 */
package kd.imc.bds.formplugin.mobile;

import static kd.imc.bds.Pages.lastShown;
import static kd.imc.bds.Pages.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostView;
import kd.bos.mvc.list.ListView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.open.utils.EventCodeUtils;

public class MobilePagesTest {
    /**
     * Paths of the example files that `seed()` stores, so that the previews and attachment panels
     * have files behind their URLs.
     */
    static final String[] FILES = {"mobile/cover.png", "mobile/invoice.pdf", "mobile/invoice.png", "mobile/contract.png",
            "mobile/special.png", "mobile/receipt.png", "mobile/paper.png", "mobile/e-invoice.pdf", "mobile/e-invoice.png"};

    /**
     * The seed of the mobile and preview pages with its files stored.
     */
    public static void seed() throws Exception {
        // Public so that other tests can reuse the same seed and stored files.
        Pages.resetExample("files");
        Pages.storeFiles(FILES);
    }

    @Before
    public void setUp() throws Exception {
        seed();
    }

    private static List<Object> ids(HostView list) {
        // Ids of the rows the list shows, in the order shown.
        return ((ListView) list).getShownRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    public void testPageOpensTheListWithTheNumbersOrIds() {
        HostView page = Pages.open("bds_mobile_image_test");
        // Clicking with both fields empty gives an error.
        page.click("view_button");
        assertTrue(page.hasRecord("error", "请传入参数"));

        page.setValue("scan_image_nos", "IMG-801");
        // The comma-separated ids are passed on as a list of longs, next to the number.
        // `view_button1` opens the same list form through a mobile URL that carries only the image
        // number.
        page.setValue("bill_id", "801,802");
        page.click("view_button");
        assertEquals("bds_mobile_image_list", lastShown(page).getFormId());
        assertEquals("IMG-801", lastShown(page).getCustomParam("scanBillNo"));
        assertEquals(Arrays.asList(801L, 802L), lastShown(page).getCustomParam("billIds"));
        page.click("view_button1");
        assertTrue(page.hasRecord("url", "http://localhost:8080/ierp/mobile.html?form=bds_mobile_image_list&scanBillNo=IMG-801"));
    }

    @Test
    public void listShowsOneBillInsideAndSeveralAsRows() {
        HostView one = open("bds_mobile_image_list", "billIds", Collections.singletonList(801L));
        assertEquals(Collections.singletonList(801L), ids(one));
        assertEquals(Boolean.FALSE, one.getControlState("billlistap", "visible"));
        // A `lastShown` string is the form id, the show style, the custom params and the callback
        // id. One bill is shown inside the list's container and the row list is hidden.
        assertEquals("bds_mobile_view_images InContainer {billId=801, scanBillNo=null} callback bds_mobile_view_images",
                lastShown(one).toString());

        // Several bills appear as rows with the detail panel hidden. A row click opens that bill's
        // images floating.
        HostView several = open("bds_mobile_image_list", "scanBillNo", "IMG-801,IMG-802");
        assertEquals(Arrays.asList(801L, 802L), ids(several));
        assertEquals(Boolean.FALSE, several.getControlState("flex_detail", "visible"));
        ((ListView) several).rowClick(802L);
        assertEquals("bds_mobile_view_images Floating {billId=802, scanBillNo=null} callback bds_mobile_view_images",
                lastShown(several).toString());
    }

    @Test
    public void eventCodeGivesNumberAndSource() {
        JSONObject params = new JSONObject();
        params.put("scanBillNo", "IMG-802,IMG-801");
        params.put("resource", "REG_SDJ");
        // With source REG_SDJ, only bill 802 is shown, although two numbers were given.
        HostView list = open("bds_mobile_image_list", "eventCode", EventCodeUtils.getEventCode(params));
        assertEquals(Collections.singletonList(802L), ids(list));

        // Without a source, the event code is refused. An unknown code reads as expired, and an
        // empty number gives an error and an empty list.
        params.remove("resource");
        list = open("bds_mobile_image_list", "eventCode", EventCodeUtils.getEventCode(params));
        assertTrue(list.hasRecord("error", "外部接口请传入影像来源。"));
        list = open("bds_mobile_image_list", "eventCode", "unknown");
        assertTrue(list.hasRecord("error", "eventCode已过期，请重新获取。"));
        list = open("bds_mobile_image_list", "scanBillNo", "");
        assertTrue(list.hasRecord("error", "请传入影像单据ID或影像编号"));
        assertEquals(Collections.emptyList(), ids(list));
    }

    @Test
    public void viewShowsCoverInvoicesAndAttachments() {
        HostView view = open("bds_mobile_view_images", "scanBillNo", "IMG-801");
        assertEquals("IMG-801", view.getModel().getValue("bill_no"));
        assertEquals("/mobile/cover.png", view.getModel().getValue("cover"));
        // The invoice count label counts two, while the invoice panel holds one file. The three
        // other files go to the attachment panel.
        assertEquals("发票影像(2)", view.getControlState("invoice_count", "text"));
        List<Map<String, Object>> invoices = view.<kd.bos.form.control.AttachmentPanel>getControl("invoice_pannel").getAttachmentData();
        assertEquals(Collections.singletonList("发票.pdf"), invoices.stream().map(a -> a.get("name")).collect(Collectors.toList()));
        List<Map<String, Object>> attachments = view.<kd.bos.form.control.AttachmentPanel>getControl("attach_pannel").getAttachmentData();
        assertEquals(Arrays.asList("合同.png", "回单.png", "纸质.png"), attachments.stream().map(a -> a.get("name")).collect(Collectors.toList()));
        // The size is asserted to be the character length of the path string
        // `mobile/contract.png`.
        assertEquals((long) "mobile/contract.png".length(), attachments.get(0).get("size"));
        // Attachment URLs end with the file name and the session's access token.
        assertTrue(attachments.get(0).get("url").toString().endsWith("合同.png&access_token=session-1"));

        view.click("reload");
        assertTrue(view.hasRecord("success", "刷新成功"));
        assertEquals(1, view.getModel().getEntryRowCount("invoice_entity"));
        assertEquals(3, view.<kd.bos.form.control.AttachmentPanel>getControl("attach_pannel").getAttachmentData().size());

        view.click("view_origin");
        // `view_origin` previews the cover's original file.
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("preview: ") && r.contains("\"fileName\":\"cover_origin.png\"")));
        view.selectEntryRows("invoice_entity", 0);
        view.click("invoice_image_btn");
        // The invoice button opens the detail with the URL of the selected invoice row.
        assertEquals("/mobile/invoice.pdf", lastShown(view).getCustomParam("url"));
    }

    @Test
    public void detailShowsTheImageItIsGiven() {
        HostView detail = open("bds_mobile_image_detail", "url", "/mobile/invoice.pdf");
        // The detail passes a preview URL built from the given path, and a `showImage` flag, as
        // custom data to its `viewinvoice_custom` control.
        JSONObject data = Pages.customData(detail, "viewinvoice_custom");
        assertEquals("http://localhost:8080/ierp/attachment/preview.do?path=/mobile/invoice.pdf",
                data.getJSONArray("list").getJSONObject(0).getString("localUrl"));
        assertEquals("showImage", data.getString("displayFlag"));
    }

    @Test
    public void viewWithoutCoverOrNumberTellsWhy() {
        // Bill 802 is found by id, and its number is shown. It has neither a cover original nor a
        // preview for the invoice button, so each click gives a tip.
        HostView view = open("bds_mobile_view_images", "billId", 802L, "resource", "collect");
        assertEquals("IMG-802", view.getModel().getValue("bill_no"));
        view.click("view_origin");
        assertTrue(view.hasRecord("tip", "找不到封面原件"));
        view.click("invoice_image_btn");
        assertTrue(view.hasRecord("tip", "找不到图片的预览信息"));

        // Opening the view with no id and no number gives an error.
        view = open("bds_mobile_view_images");
        assertTrue(view.hasRecord("error", "请传入影像编号或者单据id"));
    }
}
