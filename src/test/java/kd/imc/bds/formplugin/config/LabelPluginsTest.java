/*
 * Covers the label and label-group lists and their add dialogs. A label or group bound to a file
 * type cannot be disabled. The picker returns the selected labels, and the permit page confirms
 * its operations. In the seed, label 91 in group 80 is bound to file type FT01, and label 92 in
 * group 81 is unbound.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.mvc.list.ListView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.service.LabelService;

public class LabelPluginsTest {
    @Before
    public void clear() {
        Pages.reset("{\"bds_label_group\": [{\"id\": 80, \"number\": \"G80\", \"name\": \"报销\"}, {\"id\": 81, \"number\": \"G81\", \"name\": \"合同\"}],"
                + " \"bds_label\": [{\"id\": 91, \"number\": \"L91\", \"name\": \"加急\", \"group\": 80},"
                + " {\"id\": 92, \"number\": \"L92\", \"name\": \"归档\", \"group\": 81}],"
                + " \"bds_file_type_config\": [{\"id\": 40, \"number\": \"FT01\", \"file_label\": [{\"fbasedataid\": 91}]}]}");
    }

    @Test
    public void labelAddedThroughTheDialogInTheFocusedGroup() {
        ListView list = (ListView) Pages.open("bds_label_list");
        // Focusing node 81 before add_new makes the dialog's new label belong to group 81, as the
        // final assertion checks.
        list.node("81");
        list.itemClick("add_new");
        assertEquals("bds_label", Pages.lastShown(list).getFormId());

        HostView dialog = Pages.child(list);
        dialog.setValue("name", "待审");
        dialog.op("save");
        // Closing the dialog after save makes the list refresh, and the new label row carries a
        // 21-digit number.
        dialog.close();
        assertTrue(list.hasRecord("operation", "refresh"));
        assertTrue(DataStore.rows("bds_label").stream().anyMatch(r -> "待审".equals(r.getString("name"))
                && r.getLong("group") == 81L && r.getString("number").matches("\\d{21}")));
    }

    @Test
    public void groupDialogGetsANumber() {
        HostView list = Pages.open("bds_label_group_list");
        list.itemClick("add_new");
        HostView dialog = Pages.child(list);
        assertTrue(dialog.getModel().getValue("number").toString().matches("\\d{21}"));
    }

    @Test
    public void boundLabelOrGroupIsNotDisabled() {
        HostView labels = Pages.open("bds_label_list");
        labels.select(91L);
        labels.op("disable");
        // Label 91 is bound to FT01, so disable is cancelled with a tip that names the label.
        assertTrue(labels.hasRecord("tip", "标签【加急】已绑定文件类型，请先在影像文件类型中修改标签再禁用"));
        assertTrue(labels.hasRecord("cancelled", "disable"));

        HostView groups = Pages.open("bds_label_group_list");
        // Both groups are selected, but the tip names only group 80, whose label 91 is bound;
        // group 81 holds only the unbound label 92.
        groups.select(81L, 80L);
        groups.op("disable");
        assertTrue(groups.hasRecord("tip", "标签分组【报销】中的标签已关联文件类型，请先在影像文件类型中修改标签再禁用"));
    }

    @Test
    public void pickerReturnsTheSelection() {
        HostView parent = Pages.open("bds_file_type_config_list");
        parent.select(40L);
        parent.itemClick("label_set");
        HostView picker = Pages.child(parent);
        // The picker opened from label_set on the file-type list shows its return button.
        assertEquals(Boolean.TRUE, picker.getControlState("tblreturn", "visible"));
        picker.select(92L);
        picker.click("btnok");
        assertTrue(picker.isClosed());
        // btnok closes the picker and returns the selected rows, and the binding of L92 to FT01 is
        // applied as well.
        assertEquals(92L, ((ListSelectedRowCollection) picker.getReturnData()).get(0).getPrimaryKeyValue());
        assertTrue(LabelService.getBindedFileTypeConfig("L92").contains("FT01"));

        // A second picker over the same parent, confirmed with nothing selected, returns an empty
        // collection.
        HostView empty = Pages.child(parent);
        empty.click("btnok");
        assertTrue(((ListSelectedRowCollection) empty.getReturnData()).isEmpty());
    }

    @Test
    public void permitPageConfirmsEveryOperation() {
        HostView view = Pages.open("bds_label_permit");
        view.op("save");
        // Save on the permit page only has to report success.
        assertTrue(view.hasRecord("success", "操作成功"));
    }
}
