/*
 * Exercises the auth-commit settings page from open to save. A seeded parameter row must show in
 * the field when the page opens, and the field must stay locked until the edit button is clicked.
 * After saving, each value must be readable through ImcConfigUtil. The checks depend on the order
 * open, edit, set, save.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import kd.bos.host.HostView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class AuthCommitConfigPluginTest {
    @Test
    public void savedSettingsReadBackThroughImcConfigUtil() throws Exception {
        // The stored key is the type, an underscore and the field name, while the assertions below
        // read it back by type and bare field name.
        Pages.reset("{\"invsm_param_configuration\": [{\"config_type\": \"bds_config\","
                + " \"config_key\": \"bds_config_canEditFileTypeConfig\", \"config_value\": \"1\"}]}");
        HostView view = Pages.open("bds_auth_commit_config");
        assertEquals("1", view.getModel().getValue("canEditFileTypeConfig"));
        assertEquals(Boolean.FALSE, view.getControlState("canEditFileTypeConfig", "enable"));

        view.itemClick("bar_edit");
        assertEquals(Boolean.TRUE, view.getControlState("canEditFileTypeConfig", "enable"));
        // After the edit click the stored value is still the seeded one, so clicking edit alone
        // writes nothing.
        assertEquals("1", ImcConfigUtil.getValue("bds_config", "canEditFileTypeConfig"));
        view.setValue("canEditFileTypeConfig", "0");
        view.setValue("closeWorkbenchHasOrg", "1");
        view.setValue("migration_start", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-03-04 15:30"));
        view.itemClick("bar_save");

        assertTrue(view.hasRecord("success", "保存成功。"));
        assertEquals(Boolean.FALSE, view.getControlState("canEditFileTypeConfig", "enable"));
        assertEquals("0", ImcConfigUtil.getValue("bds_config", "canEditFileTypeConfig"));
        assertEquals("1", ImcConfigUtil.getValue("bds_config", "closeWorkbenchHasOrg"));
        // The timestamp set above has minute precision, but getBdsConfigValue returns only its
        // date part.
        assertEquals("2026-03-04", ImcConfigUtil.getBdsConfigValue("migration_start"));
    }
}
