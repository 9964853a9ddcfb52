/*
 * Covers scan spot config and the switch dialog. A new spot gets an "SMD" number in a locked
 * field. Picking a user fills department fields from that user's non-part-time job. Save writes
 * the names and count of the spot's people, and duplicate users or more than 100 people are
 * refused. The switch dialog returns a chosen spot and can store it as the user's default. In the
 * seed, current user 1 is in spots 21 and 22, and user 8 is also in 22.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class ScanSpotPluginsTest {
    @Before
    public void clear() {
        Pages.reset("{\"bos_user\": [{\"id\": 7, \"name\": \"张三\", \"entryentity\": [{\"ispartjob\": true, \"position\": \"兼职\"},"
                + " {\"ispartjob\": false, \"orgstructure\": 70, \"position\": \"扫描员\", \"dpt\": 71}]}, {\"id\": 8, \"name\": \"李四\"}],"
                + " \"bos_adminorg_structure\": [{\"id\": 70, \"fullname\": \"集团_财务部\"}], \"bos_adminorg\": [{\"id\": 71, \"name\": \"财务部\"}],"
                + " \"bds_scan_spot_config\": [{\"id\": 21, \"name\": \"一楼\", \"org\": [{\"bos_user_id\": 1}]},"
                + " {\"id\": 22, \"name\": \"二楼\", \"org\": [{\"bos_user_id\": 1}, {\"bos_user_id\": 8}]}]}");
    }

    @Test
    public void spotIsNumberedAndItsPeopleSummarised() {
        HostView view = Pages.open("bds_scan_spot_config");
        assertTrue(view.getModel().getValue("number").toString().matches("SMD\\d{12}"));
        assertEquals(Boolean.FALSE, view.getControlState("number", "enable"));
        view.op("newentry");
        view.setValue("bos_user_id", 7L, 0);
        // User 7's first job row is part-time, so the values come from the second row: full name
        // from structure 70, position from the row, and department name from org 71.
        assertEquals("集团_财务部", view.getModel().getValue("dept_full_name", 0));
        assertEquals("扫描员", view.getModel().getValue("dept_position", 0));
        assertEquals("财务部", view.getModel().getValue("dept_name", 0));
        view.op("newentry");
        view.setValue("bos_user_id", 8L, 1);
        view.op("save");
        DynamicObject saved = DataStore.rows("bds_scan_spot_config").get(2);
        // total_scanner joins names with commas in row order, and total_scanner_count counts the
        // rows; index 2 is the new spot after the two seeded ones.
        assertEquals("张三,李四", saved.getString("total_scanner"));
        assertEquals(2, saved.getInt("total_scanner_count"));
    }

    @Test
    public void repeatedUserOrTooManyPeopleAreRefused() {
        HostView view = Pages.open("bds_scan_spot_config");
        view.op("newentry");
        view.setValue("bos_user_id", 8L, 0);
        view.op("newentry");
        view.setValue("bos_user_id", 8L, 1);
        view.op("save");
        // User 8 appears in both rows and is already in spot 22, so save is refused with a message
        // naming that user.
        assertTrue(view.getRecords().contains("exception: 扫描点人员信息：李四已存在，如若需要添加该人员，请先从扫描点配置列表中移除该人员~"));
        // Ninety-nine more rows make 101 people, one over the limit, so save is refused again and
        // only the two seeded spots exist.
        for (int i = 0; i < 99; i++) {
            view.getModel().createNewEntryRow("org");
        }
        view.op("save");
        assertTrue(view.hasRecord("exception", "扫描点最多允许100个人~"));
        assertEquals(2, DataStore.rows("bds_scan_spot_config").size());
    }

    @Test
    public void switchDialogReturnsTheChosenSpotAndSavesTheDefault() {
        // With currentScanSpot 22, the dialog lists the two spots user 1 belongs to and names the
        // current one, and OK returns 22.
        HostView view = Pages.open("bds_switch_scan_spot", null, Collections.singletonMap("currentScanSpot", 22L));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("当前扫描点：二楼", view.getModel().getValue("message"));
        view.click("btnok");
        assertEquals(22L, view.getReturnData());

        view = Pages.open("bds_switch_scan_spot");
        view.selectEntryRows("entryentity", 0);
        // Selecting row 0 (spot 21) and clicking set-default returns 21 and stores a
        // bds_user_scan_spot row that links user 1 to it.
        view.click("btnok_set_default");
        assertEquals(21L, view.getReturnData());
        DynamicObject userDefault = DataStore.rows("bds_user_scan_spot").get(0);
        assertEquals(21L, userDefault.getLong("scan_spot"));
        assertEquals(1L, userDefault.getLong("userfield"));
    }

    @Test
    public void userWithoutSpotIsTold() {
        // Resetting with null leaves no scan spots, so opening the dialog only shows a tip.
        Pages.reset(null);
        HostView view = Pages.open("bds_switch_scan_spot");
        assertTrue(view.hasRecord("tip", "当前用户没有配置任何扫描点"));
    }
}
