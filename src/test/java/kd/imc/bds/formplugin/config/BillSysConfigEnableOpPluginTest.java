/*
 * Checks that the list operations enable and disable set the enable flag of the selected
 * bds_bill_sys_config row to "1" and "0". Each row starts in the opposite state, so each check
 * shows a real change.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class BillSysConfigEnableOpPluginTest {
    @Test
    public void enableOperationSetsTheFlag() {
        Pages.reset("{\"bds_bill_sys_config\": [{\"id\": 7, \"enable\": \"0\"}, {\"id\": 8, \"enable\": \"1\"}]}");
        HostView list = Pages.open("bds_bill_sys_config_list");
        list.select(7L);
        list.op("enable");
        assertEquals("1", DataStore.findById("bds_bill_sys_config", 7L).getString("enable"));
        list.select(8L);
        list.op("disable");
        assertEquals("0", DataStore.findById("bds_bill_sys_config", 8L).getString("enable"));
    }
}
