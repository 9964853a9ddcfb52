/*
 * Checks that the licence gate keeps pages and actions closed when no valid licence is held.
 * Before each test the store, the cached bds_config and the cached licence are cleared, and pages
 * are then opened by plugin class through a HostView. Form and list pages refuse to open and close
 * with the refusal message. Plain licence text in config or in the cache does not pass the gate.
 * An action run from the command line does nothing when its page is refused, and checkPrem refuses
 * as well.
 */
package kd.imc.bds.formplugin.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class LicenseGateTest {
    /**
     * The message every refusal in these tests carries.
     */
    private static final String REFUSAL = "影像系统许可无效或已过期，请联系管理员导入许可";

    @Before
    public void clearStore() {
        DataStore.clear();
        ImcConfigUtil.removeCache("bds_config");
        CacheHelper.remove("bds_license");
    }

    /**
     * Builds a view for the form id that the host maps the plugin class to, without opening it.
     */
    private HostView view(String pluginClass) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(Host.formIdOf(pluginClass));
        return new HostView(parameter, null);
    }

    @Test
    public void formAndListPagesAreRefused() {
        for (String plugin : new String[]{"kd.imc.bds.formplugin.license.AccessMachineEditPlugin",
                "kd.imc.bds.formplugin.config.SysConfigListPlugin"}) {
            HostView view = view(plugin);
            assertFalse(view.open());
            assertTrue(view.hasRecord("refused", REFUSAL));
            assertTrue(view.isClosed());
        }
    }

    @Test
    public void storedOrCachedLicenceTextDoesNotPassTheGate() {
        // Unsigned licence JSON with a current date range is stored both in config and in the
        // cache, and the page still refuses to open.
        ImcConfigUtil.setNewBdsConfig("sys_license", "{\"resource\":\"1\",\"start\":\"2020-01-01\",\"end\":\"2099-01-01\"}");
        CacheHelper.put("bds_license", "{\"resource\":\"1\",\"start\":\"2020-01-01\",\"end\":\"2099-01-01\"}", 60);
        HostView view = view("kd.imc.bds.formplugin.scan.ScanIndexPlugin");
        assertFalse(view.open());
    }

    @Test
    public void anActionBeforeOpenRunsNothing() throws Exception {
        java.nio.file.Path seed = java.nio.file.Files.createTempFile("seed", ".json");
        java.nio.file.Files.write(seed, "{\"bds_bill_sys_config\": [{\"id\": 551, \"enable\": \"0\"}]}".getBytes("UTF-8"));
        // Runs the host as from the command line, with the seed file, the list plugin and actions
        // that select row 551 and run enable. The page is refused, so enable stays 0.
        Host.main(new String[]{"--data", seed.toString(), "kd.imc.bds.formplugin.config.SysConfigListPlugin", "select:551", "op:enable"});
        assertEquals("0", DataStore.findById("bds_bill_sys_config", 551L).getString("enable"));
    }

    @Test
    public void checkPremRefusesAnAction() {
        HostView view = view("kd.imc.bds.formplugin.scan.ScanIndexPlugin");
        // Opened behind the gate so that the plugin's checkPrem can be called directly.
        view.openBehindGate();
        LicenseFormPlugin plugin = (LicenseFormPlugin) view.getPlugins().get(0);
        assertFalse(plugin.checkPrem(new java.util.EventObject(view)));
        assertTrue(view.hasRecord("error", REFUSAL));
    }
}
