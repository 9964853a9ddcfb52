/*
 * Checks the migration config form against the stored config rows. Saved values load read-only.
 * `bar_edit` unlocks the fields, `bar_save` writes them back and locks them again, and
 * `bar_cancel` drops the edits. Values are stored under keys prefixed `bds_config_` and are read
 * back through `ImcConfigUtil` by the bare field name.
 */
package kd.imc.bds.formplugin.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.HostView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class MigrationConfigTest {
    @Test
    public void savedSettingsShowLockedAndSaveReplacesThem() {
        // Seeds two values only. `closeDkwsPageSyncAgain` has no row until the save writes one.
        Pages.reset("{\"invsm_param_configuration\": ["
                + "{\"config_type\": \"bds_config\", \"config_key\": \"bds_config_dkws_url\", \"config_value\": \"http://127.0.0.1:1\"},"
                + "{\"config_type\": \"bds_config\", \"config_key\": \"bds_config_migration_threads\", \"config_value\": \"4\"}]}");
        HostView view = Pages.open("bds_migration_config");
        assertEquals("http://127.0.0.1:1", view.getModel().getValue("dkws_url"));
        assertEquals(Boolean.FALSE, view.getControlState("dkws_url", "enable"));

        view.itemClick("bar_edit");
        assertEquals(Boolean.TRUE, view.getControlState("migration_threads", "enable"));
        // Saving an emptied field leaves no value: `migration_threads` reads back as null, not as
        // an empty string.
        view.setValue("migration_threads", "");
        view.setValue("closeDkwsPageSyncAgain", "1");
        view.itemClick("bar_save");
        assertTrue(view.hasRecord("success", "保存成功。"));
        assertEquals(Boolean.FALSE, view.getControlState("closeDkwsPageSyncAgain", "enable"));
        assertNull(ImcConfigUtil.getBdsConfigValue("migration_threads"));
        assertEquals("1", ImcConfigUtil.getBdsConfigValue("closeDkwsPageSyncAgain"));
        // A field left untouched keeps its stored value through the save.
        assertEquals("http://127.0.0.1:1", ImcConfigUtil.getBdsConfigValue("dkws_url"));

        view.itemClick("bar_edit");
        // Cancel after edit returns the form to its locked state and shows `bar_edit` again.
        view.itemClick("bar_cancel");
        assertEquals(Boolean.FALSE, view.getControlState("dkws_url", "enable"));
        assertEquals(Boolean.TRUE, view.getControlState("bar_edit", "visible"));
    }
}
