/*
 * Checks the counters on the personal statistics station and on the to-do workbench for one seeded
 * user, who is linked to org 100 only. Each counter's text shows how many bills match it, and the
 * font colour of some panels is checked. Clicking a counter opens the sign list filtered to its
 * bill ids, and clicking a counter that shows zero opens nothing. A config switch widens the
 * workbench count beyond the user's orgs.
 */
package kd.imc.bds.formplugin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.HostView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class HomeCountersTest {
    /**
     * The font colour these tests expect on a panel drawn grey.
     */
    private static final String GREY = "rgb(187, 187, 187)";

    @Before
    public void seed() {
        // Bills 1, 2, 4 and 5 are in org 100, and bill 3 is in org 200, outside the user's orgs.
        // Bill 4 is tied to the user as rescan user, and both log rows record status changes made
        // by the user.
        Pages.reset("{\"perm_user_org\": [{\"user\": 1, \"org\": 100}], \"bds_bill\": ["
                + "{\"id\": 1, \"creator\": 1, \"org\": 100, \"image_status\": \"2\"},"
                + "{\"id\": 2, \"creator\": 1, \"org\": 100, \"image_status\": \"1\"},"
                + "{\"id\": 3, \"creator\": 1, \"org\": 200, \"image_status\": \"1\"},"
                + "{\"id\": 4, \"rescan_user\": 1, \"org\": 100, \"image_status\": \"11\"},"
                + "{\"id\": 5, \"creator\": 1, \"org\": 100, \"image_status\": \"0\"}],"
                + "\"bds_bill_log\": [{\"billid\": 4, \"creater\": 1, \"prev_status\": \"5\", \"current_status\": \"11\"},"
                + "{\"billid\": 5, \"creater\": 1, \"prev_status\": \"11\", \"current_status\": \"10\"}]}");
    }

    @Test
    public void myCountersOpenTheirBills() {
        HostView view = Pages.open("bds_data_statis_station");
        assertEquals("1", view.getControlState("my_collect", "text"));
        assertEquals("1", view.getControlState("my_rescan", "text"));
        assertEquals("1", view.getControlState("my_signed", "text"));
        assertEquals("0", view.getControlState("my_commit", "text"));
        assertEquals(GREY, view.getControlState("flexpanelap21", "fc"));

        view.click("my_commit");
        assertTrue(view.getShownForms().isEmpty());
        view.click("my_signed");
        // The signed counter's list holds only bill 4, whose image status is 11 and whose log row
        // by this user ends in status 11.
        assertTrue(view.getShownForms().get(0).toString().endsWith("list of bds_bill_sign_list filter id in [4]"));
    }

    @Test
    public void todoCountersFollowTheUsersOrgs() {
        HostView view = Pages.open("bds_todo_workbench");
        assertEquals("1", view.getControlState("bds_sign", "text"));
        assertEquals("1", view.getControlState("bds_erp_fail", "text"));
        assertEquals("rgb(225, 69, 62)", view.getControlState("flexpanelap21", "fc"));
        assertEquals(GREY, view.getControlState("flexpanelap3", "fc"));
        view.click("bds_sign_artificial");
        assertTrue(view.getShownForms().isEmpty());
        view.click("bds_sign");
        // Bill 2 is counted for signing. Bill 3 has the same status but lies in org 200, so it is
        // left out.
        assertTrue(view.getShownForms().get(0).toString().endsWith("list of bds_bill_sign_list filter id in [2]"));

        ImcConfigUtil.setNewBdsConfig("closeWorkbenchHasOrg", "1");
        // With closeWorkbenchHasOrg set to 1, bill 3 joins bill 2, so the sign count reads 2.
        assertEquals("2", Pages.open("bds_todo_workbench").getControlState("bds_sign", "text"));
    }
}
