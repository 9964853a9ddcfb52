/*
 * Drives the scheme configuration page on a fresh store. A new scheme gets a generated number.
 * Saving is refused, and nothing is stored, first while the scheme name is blank and then while a
 * rule field needed by the chosen apply rule is blank.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class SchemeConfigPluginTest {
    @Test
    public void schemeIsNumberedAndSaveNeedsTheRuleFields() {
        Pages.reset(null);
        HostView view = Pages.open("bds_scheme_config");
        assertTrue(view.getModel().getValue("scheme_no").toString().matches("MODE-\\d{8}-\\d{6}"));
        view.click("save");
        assertTrue(view.hasRecord("message", "方案名称不能为空"));
        assertTrue(view.hasRecord("cancelled", "save"));

        view.setValue("scheme_name", "默认方案");
        view.setValue("apply_rule", "basis");
        view.click("save");
        assertTrue(view.hasRecord("message", "基础规则\"影像结构化数据提取\"不能为空"));
        // Neither refused save wrote a row to the entity's table.
        assertTrue(DataStore.rows("bds_scheme_config").isEmpty());
    }
}
