/*
 * Drives the admin maintenance page. A scan-page lock held in CacheHelper is released through the
 * unlock button. Operations named in the "opera" field run with the text in "param" and report
 * through view records. pushK2 sends a seeded bill's image to the K2ImagePlatform stub. Each test
 * gets a fresh page over one bill row that links image IMG-1 to bill BX-1.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.host.outside.K2ImagePlatform;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class BaseAdminConfigPluginTest {
    private HostView view;

    @Before
    public void openPage() {
        Pages.reset("{\"bds_bill\": [{\"image_no\": \"IMG-1\", \"billno\": \"BX-1\", \"image_status\": \"2\"}]}");
        view = Pages.open("bds_base_admin_config");
    }

    /**
     * Sets the operation name and its parameter, then clicks opera_button, so every operation in
     * these tests is a name plus one string argument.
     */
    private void run(String opera, String param) {
        view.setValue("opera", opera);
        view.setValue("param", param);
        view.click("opera_button");
    }

    @Test
    public void unlockRemovesTheScanPageLock() {
        // The lock is keyed by the value typed into unlock_scan_edit, and after the unlock that
        // key must be gone from the cache.
        CacheHelper.put("1001", "bds_scanner-1", 600);
        view.setValue("unlock_scan_edit", "1001");
        view.click("unlock_scan_button");
        assertNull(CacheHelper.get("1001"));
        assertTrue(view.hasRecord("success", "影像采集页面解锁成功"));
    }

    @Test
    public void operationsShowTheirResults() {
        run("getId", "bds_admin_probe");
        assertTrue(view.getRecords().stream().anyMatch(r -> r.matches("tip: 生成的ID为:\\d+")));
        // getId only reports a generated id; the entity named in the parameter gets no rows.
        assertTrue(DataStore.rows("bds_admin_probe").isEmpty());

        run("getEventCode", "{\"billId\": 1}");
        assertTrue(view.getRecords().stream().anyMatch(r -> r.matches("tip: 生成的eventCode为:\\w{32}")));

        // Counts the tips so far, because getId with an empty parameter must add no new tip.
        int tips = (int) view.getRecords().stream().filter(r -> r.startsWith("tip:")).count();
        run("getId", "");
        assertEquals(tips, view.getRecords().stream().filter(r -> r.startsWith("tip:")).count());

        // getConfig reads the value just written with setNewBdsConfig and reports it in a success
        // record as "success:" followed by the value.
        ImcConfigUtil.setNewBdsConfig("canEditFileTypeConfig", "1");
        run("getConfig", "canEditFileTypeConfig");
        assertTrue(view.hasRecord("success", "success:1"));
    }

    @Test
    public void pushK2NotifiesTheImagePlatform() throws Exception {
        K2ImagePlatform.INSTANCE.getReceived().clear();
        // The stub is stopped in finally so that a failing push does not leave it running, and
        // what it received is checked only after it stops.
        K2ImagePlatform.INSTANCE.start();
        try {
            run("pushK2", "IMG-1");
        } finally {
            K2ImagePlatform.INSTANCE.stop();
        }
        assertEquals(1, K2ImagePlatform.INSTANCE.getReceived().size());
        // The request the platform received carries the image number and the bill number taken
        // from the seeded bds_bill row.
        assertEquals("IMG-1", K2ImagePlatform.INSTANCE.getReceived().get(0).getJSONObject("request").getString("imageNo"));
        assertEquals("BX-1", K2ImagePlatform.INSTANCE.getReceived().get(0).getJSONObject("request").getString("billNo"));
        assertFalse(view.getRecords().stream().anyMatch(r -> r.startsWith("exception")));
    }
}
