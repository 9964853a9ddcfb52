/*
 * Covers the custom classification form and its tree list. A new record gets a "ZDYPZ" number with
 * twelve digits, and names over fourteen characters are refused. A disabled data status saves
 * enable as "0". No child may be added under a level-three node. The list disables and enables
 * records and also works as a picker.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class CusClassifyConfigPluginTest {
    @Before
    public void clear() {
        Pages.reset("{\"bds_cus_classify_config\": [{\"id\": 5, \"number\": \"C5\", \"level\": 3, \"data_status\": \"1\"},"
                + " {\"id\": 6, \"number\": \"C6\", \"level\": 1, \"data_status\": \"1\"}]}");
    }

    @Test
    public void newRecordIsNumberedAndLongNameRefused() {
        HostView view = Pages.open("bds_cus_classify_config");
        assertTrue(view.getModel().getValue("number").toString().matches("ZDYPZ\\d{12}"));
        // The name has fifteen characters, one over the limit, so save fails and the store keeps
        // its two seeded rows.
        view.setValue("name", "一二三四五六七八九十一二三四五");
        view.op("save");
        assertTrue(view.hasRecord("exception", "自定义分类配置名称限制在14个字数以内~ 请重新填写~"));
        assertEquals(2, DataStore.rows("bds_cus_classify_config").size());

        view.setValue("name", "差旅票据");
        view.setValue("data_status", "2");
        view.op("save");
        // Index 2 is the new record after the two seeded ones, and data_status "2" is stored with
        // enable "0".
        assertEquals("0", DataStore.rows("bds_cus_classify_config").get(2).getString("enable"));
    }

    @Test
    public void newUnderALevelThreeNodeIsRefused() throws Exception {
        // Pages.act feeds events in order: focus node 5 (level 3), run new, then answer "child".
        // The refusal is expected in printed output, and the list stays open instead of switching
        // form.
        HostView list = Pages.act(Pages.open("bds_cus_classify_config_list"), "node:5", "op:new", "child");
        assertTrue(Pages.printed.contains("exception: 级次最多只能有三级~ 请确认后重新选择级次进行新增~"));
        assertEquals("bds_cus_classify_config_list", list.getFormId());
        // Node 6 is level 1, so the same steps print no level message.
        Pages.act(list, "node:6", "op:new", "child");
        assertFalse(Pages.printed.contains("级次最多"));
    }

    @Test
    public void listDisablesEnablesAndPicks() {
        HostView list = Pages.open("bds_cus_classify_config_list");
        list.select(5L, 6L);
        list.op("disable");
        assertEquals("2", DataStore.findById("bds_cus_classify_config", 5L).getString("data_status"));
        assertEquals("2", DataStore.findById("bds_cus_classify_config", 6L).getString("data_status"));
        list.select(6L);
        list.op("enable");
        assertEquals("1", DataStore.findById("bds_cus_classify_config", 6L).getString("data_status"));

        // Opened with isSelect "1", the list acts as a picker: the new button is hidden and
        // clicking a number link opens no form.
        HostView picker = Pages.open("bds_cus_classify_config_list", null, Collections.singletonMap("isSelect", "1"));
        assertEquals(Boolean.FALSE, picker.getControlState("tblnew", "visible"));
        ((kd.bos.mvc.list.ListView) picker).link("number", 6L);
        assertTrue(picker.getShownForms().isEmpty());
    }
}
