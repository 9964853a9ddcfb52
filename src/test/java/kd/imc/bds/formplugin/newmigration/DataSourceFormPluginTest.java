/*
 * Drives the migration data-source form through the page host and checks its mapping grid: the
 * five default rows with their levels, which cells are disabled, that deleting one of them is
 * refused, and that saving needs both parameter names on every row. Each test resets the host and
 * opens a fresh form, so both tests start from the same five rows.
 */
package kd.imc.bds.formplugin.newmigration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class DataSourceFormPluginTest {
    private HostView view;

    @Before
    public void openNewSource() {
        // Resetting first keeps rows saved by one test out of the next; the save test relies on
        // this when it asserts the store is still empty after a refused save.
        Pages.reset(null);
        view = Pages.open("bds_migration_source");
    }

    private String mappings() {
        // Flattens the grid into image-name:level pairs in row order, so one string assertion
        // checks both the default values and their order.
        return view.getModel().getEntryEntity("mapping_entity").stream()
                .map(m -> m.getString("image_param_name") + ":" + m.getString("param_level")).collect(Collectors.joining(", "));
    }

    @Test
    public void newSourceGetsItsFiveRequiredMappingsLockedAndUndeletable() {
        assertEquals("billno:1, bill_type:1, file_type:2, file_url:2, file_name:2", mappings());
        // Row indexes are zero-based: row 4 is file_name, whose name cell is disabled, and row 1's
        // level is disabled too, while row 2's level has no enable state recorded, hence null.
        assertEquals(Boolean.FALSE, view.getControlState("image_param_name[4]", "enable"));
        assertEquals(Boolean.FALSE, view.getControlState("param_level[1]", "enable"));
        assertNull(view.getControlState("param_level[2]", "enable"));

        // Deleting the last required row must show the tip and leave all five rows in place.
        view.selectEntryRows("mapping_entity", 4);
        view.op("deleteentry");
        assertTrue(view.hasRecord("tip", "必填的参数映射项不可以删除"));
        assertEquals(5, view.getModel().getEntryRowCount("mapping_entity"));
    }

    @Test
    public void saveRefusesAMappingWithoutBothNames() {
        String[] sourceNames = {"djbh", "djlx", "wjlx", "wjdz", "wjmc"};
        for (int i = 0; i < sourceNames.length; i++) {
            view.setValue("migration_param_name", sourceNames[i], i);
        }
        // The five required rows already have both names from the loop, so the only thing that
        // makes this first save fail is the new sixth row, which has just its image-side name.
        view.op("newentry");
        view.setValue("image_param_name", "org", 5);
        view.click("bar_save");
        assertTrue(view.hasRecord("tip", "数据映射中的影像系统参数名和迁移系统参数名不能为空"));
        assertTrue(DataStore.rows("bds_migration_source").isEmpty());

        view.setValue("migration_param_name", "zzbm", 5);
        view.click("bar_save");
        assertEquals(6, DataStore.rows("bds_migration_source").get(0).getDynamicObjectCollection("mapping_entity").size());
        // Unlike the required rows, the added row at index 5 can be deleted, which brings the grid
        // back to five rows.
        view.selectEntryRows("mapping_entity", 5);
        view.op("deleteentry");
        assertEquals(5, view.getModel().getEntryRowCount("mapping_entity"));
    }
}
