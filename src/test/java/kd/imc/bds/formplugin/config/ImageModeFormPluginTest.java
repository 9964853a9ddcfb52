/*
 * Covers the image-mode form. The org picker offers only orgs the user may use that are not
 * already taken. Save needs at least one org and rejects an org that belongs to an existing mode.
 * In the seed, user 1 may use orgs 1, 2 and 4, and mode 100 holds org 2.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class ImageModeFormPluginTest {
    @Before
    public void clear() {
        Pages.reset("{\"bos_org\": [{\"id\": 1, \"name\": \"总部\"}, {\"id\": 2, \"name\": \"华南公司\"}, {\"id\": 3, \"name\": \"华北公司\"},"
                + " {\"id\": 4, \"name\": \"华东公司\"}],"
                + " \"perm_user_org\": [{\"user\": 1, \"org\": 1}, {\"user\": 1, \"org\": 2}, {\"user\": 1, \"org\": 4}],"
                + " \"bds_mode\": [{\"id\": 100, \"number\": \"M1\", \"scope\": false, \"org\": [{\"orgid\": 2}]}]}");
    }

    @Test
    public void orgPickerOffersOnlyPermittedUnusedOrgs() {
        HostView view = Pages.open("bds_mode");
        view.op("newentry");
        view.setValue("orgid", 4L, 0);
        // Org 3 is not permitted, 2 is held by mode 100 and 4 is already set in row 0, so only 1
        // remains.
        assertEquals(Collections.singletonList(1L), view.f7("orgid"));
    }

    @Test
    public void saveChecksTheOrgs() {
        HostView view = Pages.open("bds_mode");
        view.op("save");
        assertTrue(view.hasRecord("error", "请先选择适用组织"));

        view.op("newentry");
        view.setValue("orgid", 2L, 0);
        view.op("save");
        assertTrue(view.hasRecord("error", "组织 \"华南公司\" 已存在影像配置"));
        assertEquals(1, DataStore.rows("bds_mode").size());

        // Switching the row to org 3 lets save pass, which adds a second mode.
        view.setValue("orgid", 3L, 0);
        view.op("save");
        assertEquals(2, DataStore.rows("bds_mode").size());
    }
}
