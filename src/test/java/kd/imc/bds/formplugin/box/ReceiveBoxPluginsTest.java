/*
 * Covers imports into receive boxes and receive bills, and the link from a box's bound count, over
 * two boxes: 81 with number B1, one bound bill and serial SN-1, and 82 with no number.
 */
package kd.imc.bds.formplugin.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.mvc.list.ListView;
import kd.imc.bds.Pages;

public class ReceiveBoxPluginsTest {
    @Before
    public void seed() {
        Pages.reset("{\"bds_receive_box\": [{\"id\": 81, \"receive_box_no\": \"B1\", \"bind_bill_num\": 1, \"machine_serial_no\": \"SN-1\"},"
                + " {\"id\": 82, \"bind_bill_num\": 0}]}");
    }

    /**
     * get() fails the test when no box has the number.
     */
    private static DynamicObject box(String boxNo) {
        return DataStore.rows("bds_receive_box").stream().filter(b -> boxNo.equals(b.getString("receive_box_no"))).findFirst().get();
    }

    @Test
    public void importedBoxesGetTheirDefaults() {
        HostView boxes = Pages.open("bds_receive_box");
        // B2, given no resource, gets resource 2 and box status 3; B3 keeps the resource 1 it was
        // given.
        boxes.importData(JSON.parseArray("[{\"receive_box_no\": \"B2\"}, {\"receive_box_no\": \"B3\", \"resource\": \"1\"}]"));
        assertEquals("2", box("B2").getString("resource"));
        assertEquals("3", box("B2").getString("receive_box_status"));
        assertEquals("1", box("B3").getString("resource"));
    }

    @Test
    public void importedBillsAreCountedInTheirBoxes() {
        HostView bills = Pages.open("bds_receive_bill");
        // B1 gains two bills, 1 + 2 = 3. IMG-1 has no serial and takes B1's SN-1, while IMG-2
        // keeps its own SN-9. Box B9 does not exist, so only two rows are saved and the import log
        // names row 3.
        bills.importData(JSON.parseArray("[{\"image_no\": \"IMG-1\", \"receive_box_no\": \"B1\"},"
                + " {\"image_no\": \"IMG-2\", \"receive_box_no\": \"B1\", \"machine_serial_no\": \"SN-9\"},"
                + " {\"image_no\": \"IMG-3\", \"receive_box_no\": \"B9\"}]"));
        assertEquals(3, box("B1").getInt("bind_bill_num"));
        assertEquals("SN-1", DataStore.rows("bds_receive_bill").get(0).getString("machine_serial_no"));
        assertEquals("SN-9", DataStore.rows("bds_receive_bill").get(1).getString("machine_serial_no"));
        assertEquals(2, DataStore.rows("bds_receive_bill").size());
        assertTrue(bills.hasRecord("import log", "row 3: 导入失败，影像系统中找不到盒号B9"));
    }

    @Test
    public void boundCountOpensTheBoxsBills() {
        ListView boxes = (ListView) Pages.open("bds_receive_box");
        // Box 81's count opens the bill list filtered by B1. Box 82 has no number, so it gives a
        // tip and no second form.
        boxes.link("bind_bill_num", 81L);
        assertTrue(boxes.getShownForms().get(0).toString().endsWith("list of bds_receive_bill filter receive_box_no = B1"));
        boxes.link("bind_bill_num", 82L);
        assertTrue(boxes.hasRecord("tip", "当前盒号为空"));
        assertEquals(1, boxes.getShownForms().size());
    }
}
