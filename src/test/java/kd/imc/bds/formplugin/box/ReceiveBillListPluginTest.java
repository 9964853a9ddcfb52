/*
 * Checks the receive bill list over the "open" example seed: a row shows its bill's current image
 * status, and an unbind confirmed with Yes deletes the receive bill and counts its box down.
 */
package kd.imc.bds.formplugin.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.mvc.list.ListView;
import kd.imc.bds.Pages;

public class ReceiveBillListPluginTest {
    private ListView bills;

    @Before
    public void open() throws Exception {
        Pages.resetExample("open");
        bills = (ListView) Pages.open("bds_receive_bill");
    }

    @Test
    public void rowsShowTheBillsCurrentStatus() {
        assertEquals("10", bills.getShownRows().get(0).get("image_status"));
    }

    @Test
    public void unbindDeletesTheBillsAndCountsTheirBoxesDown() {
        // Nothing is deleted until unbindCallBack is answered Yes; afterwards bill 53 is gone and
        // box 51's bind_bill_num reads 0.
        bills.select(53L);
        bills.itemClick("unbind");
        bills.confirm("unbindCallBack", MessageBoxResult.Yes);
        assertNull(DataStore.findById("bds_receive_bill", 53L));
        assertEquals(0, DataStore.findById("bds_receive_box", 51L).getInt("bind_bill_num"));

        // With an empty selection the confirm still runs, and the callback answers with a tip.
        bills.select();
        bills.itemClick("unbind");
        bills.confirm("unbindCallBack", MessageBoxResult.Yes);
        assertTrue(bills.hasRecord("tip", "请选择数据"));
    }
}
