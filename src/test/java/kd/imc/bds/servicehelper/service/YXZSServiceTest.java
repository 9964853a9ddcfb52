/*
 * Calls YXZSService with its arguments as a varargs array. Each test starts from one uploaded
 * two-byte file whose URL is shared by both files of IMG-1, plus two bills and two receive bill
 * rows whose boxes are joined by ';'. The tests cover saveImage's checks and config switches,
 * download, query and delete of images, invoice sync, and box queries.
 */
package kd.imc.bds.servicehelper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class YXZSServiceTest {
    @Before
    public void seed() {
        // Both seeded file rows use the URL returned here, so downImage has stored content to
        // export.
        String url = FileServiceFactory.getAttachmentFileService().upload("upload/cover.png", new ByteArrayInputStream(new byte[]{1, 2}));
        Pages.reset("{\"bds_bill\": [{\"id\": 1, \"image_no\": \"IMG-1\", \"image_status\": \"2\", \"expense_id\": \"EX-1\", \"resource\": \"er\"},"
                + "{\"id\": 2, \"image_no\": \"IMG-2\", \"image_status\": \"2\"}],"
                + "\"bds_file\": [{\"id\": 11, \"billid\": 1, \"delete_status\": \"0\", \"file_type\": \"cover\", \"file_url\": \"" + url + "\", \"file_name\": \"cover.png\"},"
                + "{\"id\": 12, \"billid\": 1, \"delete_status\": \"0\", \"file_type\": \"attach\", \"file_url\": \"" + url + "\", \"file_name\": \"a.png\"}],"
                + "\"bds_receive_bill\": [{\"image_no\": \"IMG-1\", \"receive_box_no\": \"A01;A02\"}, {\"image_no\": \"IMG-2\", \"receive_box_no\": \"A02\"}]}");
    }

    static JSONObject call(String method, Object... args) {
        // The varargs array itself is passed as the service arguments.
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bds", "YXZSService", method, args);
    }

    private static Map<String, Object> map(String json) {
        // JSON.parseObject returns a JSONObject, which is a Map<String, Object>.
        return JSON.parseObject(json);
    }

    @Test
    public void saveImageChecksTheRequestLogsItAndSavesTheBill() {
        // needAttach=1 without attachments gets 2003; needCover=1 without a cover gets 2004.
        assertEquals("2003", call("saveImage", map("{\"billId\":\"500\",\"needAttach\":\"1\"}")).getString("errcode"));
        assertEquals("2004", call("saveImage", map("{\"billId\":\"500\",\"needCover\":\"1\"}")).getString("errcode"));

        // removeRepeatAttachYXZS turns the two identical attachments into one file row.
        ImcConfigUtil.setNewBdsConfig("removeRepeatAttachYXZS", "1");
        ImcConfigUtil.setNewBdsConfig("save_image_attach_url_deal", "1");
        String attach = "{\"filePath\":\"http://h/attachment/download.do?path=/f/a.pdf\",\"fileName\":\"a.pdf\"}";
        JSONObject saved = call("saveImage", map("{\"billId\":\"500\",\"billNo\":\"BX-5\",\"imageNo\":\"IMG-5\",\"attachList\":[" + attach + "," + attach + "]}"));
        assertEquals("0000", saved.getString("errcode"));
        // Index 2 is the first bill after the two seeded ones.
        DynamicObject bill = DataStore.rows("bds_bill").get(2);
        assertEquals("IMG-5/500/BX-5", bill.getString("image_no") + "/" + bill.getString("expense_id") + "/" + bill.getString("billno"));
        List<String> urls = new ArrayList<>();
        DataStore.rows("bds_file").stream().filter(f -> f.getLong("billid") == bill.getLong("id")).forEach(f -> urls.add(f.getString("file_url")));
        assertEquals(Collections.singletonList("f/a.pdf"), urls);
        // The request is also recorded in bds_expense_file, with its billId inside json_tag.
        assertEquals("500", JSON.parseObject(DataStore.rows("bds_expense_file").get(0).getString("json_tag")).getString("billId"));

        // reSaveImage succeeds for the known billId 500, and the unknown 600 gets 1001.
        assertEquals("0000", call("saveImage", map("{\"reSaveImage\":\"1\",\"billId\":\"500\"}")).getString("errcode"));
        assertEquals("1001", call("saveImage", map("{\"reSaveImage\":\"1\",\"billId\":\"600\"}")).getString("errcode"));
    }

    @Test
    public void imagesAreDownloadedQueriedAndDeleted() {
        String path = call("downImage", map("{\"pkIds\":[\"EX-1\"],\"resource\":\"er\"}")).getJSONObject("data").getString("path");
        // downImage by expense id and resource returns a download URL under /export/.
        assertTrue(path, path.startsWith("http://localhost:8080/ierp/attachment/download.do?path=/export/"));
        assertEquals("IMG-1", call("queryImage", map("{\"billImageNo\":\"IMG-1\"}")).getJSONObject("data").getString("imageNo"));

        // deleteAttachmentOnly marks only attachment 12 deleted, keeps cover 11 and leaves the
        // bill at status 2.
        assertEquals("0000", call("deleteImage", map("{\"billImageNo\":\"IMG-1\",\"deleteAttachmentOnly\":\"1\"}")).getString("errcode"));
        assertEquals("0/1/2", DataStore.findById("bds_file", 11L).getString("delete_status") + "/"
                + DataStore.findById("bds_file", 12L).getString("delete_status") + "/" + DataStore.findById("bds_bill", 1L).getString("image_status"));
        // A full delete also marks the cover deleted and sets the bill to status 0.
        call("deleteImage", map("{\"billImageNo\":\"IMG-1\"}"));
        assertEquals("1/0", DataStore.findById("bds_file", 11L).getString("delete_status") + "/" + DataStore.findById("bds_bill", 1L).getString("image_status"));
        // An unknown image number is named in the description.
        assertEquals("影像单据IMG-9不存在", call("deleteImage", map("{\"billImageNo\":\"IMG-9\"}")).getString("description"));
    }

    @Test
    public void invoicesAreSyncedAndBoxesQueried() {
        // The map is wrapped in a HashMap before the call; syncInvoice stores fbillId as
        // expense_id and resource as call_back_resource, and logs syncInvoiceResource 1.
        call("syncInvoice", new HashMap<>(map("{\"fscanBillNo\":\"IMG-2\",\"fbillId\":\"EX-2\",\"resource\":\"ssc\"}")));
        DynamicObject bill = DataStore.findById("bds_bill", 2L);
        assertEquals("EX-2/ssc", bill.getString("expense_id") + "/" + bill.getString("call_back_resource"));
        assertEquals("1", JSON.parseObject(DataStore.rows("bds_erppush_log").get(0).getString("content_tag")).getString("syncInvoiceResource"));

        // Each box lists the bills whose receive_box_no contains it, so IMG-1 (A01;A02) appears
        // under both; the lambda cuts each bill down to its imageNo for comparison.
        assertEquals("[{\"boxNo\":\"A01\",\"bills\":[\"IMG-1\"]},{\"boxNo\":\"A02\",\"bills\":[\"IMG-1\",\"IMG-2\"]}]",
                JSON.toJSONString(call("queryBoxBill", map("{\"boxNos\":[\"A01\",\"A02\"]}")).getJSONArray("data").stream().map(box -> {
                    JSONObject b = (JSONObject) box;
                    b.put("bills", b.getJSONArray("bills").stream().map(x -> ((JSONObject) x).getString("imageNo")).toArray());
                    return b;
                }).toArray()));
        // 5001 box numbers, one over the 5000 limit, are refused.
        List<String> boxes = Collections.nCopies(5001, "A01");
        Map<String, Object> tooMany = new HashMap<>();
        tooMany.put("boxNos", boxes);
        assertEquals("单次请求文件盒号不能超过5000个", call("queryBoxBill", tooMany).getString("description"));
        // Called with no arguments, the service reports rim as its platform.
        assertEquals("rim", call("queryImageInvoicePlatform").getJSONObject("data").getString("sys"));
    }
}
