/*
 * Covers the file-type config form and list. A new record gets a 21-digit number and defaults. A
 * preset record (config_sys_add "1") has locked fields and locked preset entry rows. The list
 * edits only one selected row and replaces that row's labels from a lookup picker. The seed binds
 * record 40 to label 91 and gives it preset row "a" and user row "b".
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.imc.bds.Pages;
import kd.imc.bds.common.service.LabelService;

public class FileTypeConfigPluginTest {
    @Before
    public void clear() {
        Pages.reset("{\"bds_file_type_config\": [{\"id\": 40, \"number\": \"FT01\", \"name\": \"增值税发票\","
                + " \"business_type\": \"1\", \"config_sys_add\": \"1\", \"file_label\": [{\"fbasedataid\": 91}],"
                + " \"entryentity\": [{\"filed_no\": \"a\", \"sys_add\": \"1\"}, {\"filed_no\": \"b\", \"sys_add\": \"0\"}]}],"
                + " \"bds_label\": [{\"id\": 91, \"number\": \"L91\", \"name\": \"旧标签\"}, {\"id\": 92, \"number\": \"L92\", \"name\": \"新标签\"}]}");
    }

    @Test
    public void newRecordGetsNumberAndDefaults() {
        HostView view = Pages.open("bds_file_type_config");
        assertTrue(view.getModel().getValue("number").toString().matches("\\d{21}"));
        // New records default business_type to "4" and sys_support_recog to "0", and
        // sys_recog_type gets no enable state, unlike the preset case.
        assertEquals("4", view.getModel().getValue("business_type"));
        assertEquals("0", view.getModel().getValue("sys_support_recog"));
        assertNull(view.getControlState("sys_recog_type", "enable"));
    }

    @Test
    public void presetFieldsAndRowsAreLocked() {
        HostView view = Pages.open("bds_file_type_config", 40L, null);
        assertEquals(Boolean.FALSE, view.getControlState("sys_recog_type", "enable"));
        assertEquals(Boolean.FALSE, view.getControlState("name", "enable"));
        // Row state is addressed as field[row]: row 0 has sys_add "1" and is locked, while row 1
        // is not.
        assertEquals(Boolean.FALSE, view.getControlState("filed_no[0]", "enable"));
        assertNull(view.getControlState("filed_no[1]", "enable"));

        view.selectEntryRows("entryentity", 0);
        // Deleting preset row 0 is refused with a tip and both rows remain, whereas deleting row 1
        // succeeds.
        view.op("deleteentry");
        assertTrue(view.hasRecord("tip", "系统预置的分录不允许删除"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        view.selectEntryRows("entryentity", 1);
        view.op("deleteentry");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void listEditsOneRowAndSetsLabels() throws Exception {
        HostView list = Pages.open("bds_file_type_config_list");
        // Edit with nothing selected only shows a tip, and with one row selected it opens the bill
        // form on that primary key.
        list.itemClick("edit");
        assertTrue(list.hasRecord("tip", "请选中一条数据"));
        list.select(40L);
        list.itemClick("edit");
        assertEquals(40L, ((BillShowParameter) list.getShownForms().get(0)).getPkId());

        list.itemClick("label_set");
        assertTrue(((ListShowParameter) list.getShownForms().get(1)).isLookUp());
        // Closing the label picker with [92] replaces the bound labels: the record keeps one
        // label, FT01 now appears under L92, and L91 has no bound type left.
        Pages.act(list, "closed:show_label_list=[92]");
        assertEquals(1, DataStore.findById("bds_file_type_config", 40L).getDynamicObjectCollection("file_label").size());
        assertTrue(LabelService.getBindedFileTypeConfig("L92").contains("FT01"));
        assertTrue(LabelService.getBindedFileTypeConfig("L91").isEmpty());
    }
}
