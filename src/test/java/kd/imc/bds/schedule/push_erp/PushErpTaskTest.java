/*
 * Runs the push-to-ERP scheduled task once over five seeded bills and reads each bill's
 * image_status and push_num afterwards. Two config rows set the maximum push count to 2 and the
 * look-back to 3 days. The bills differ in one field each, so every assertion shows one reason a
 * bill is pushed, retried or skipped.
 */
package kd.imc.bds.schedule.push_erp;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.outside.ErpImagePlatform;
import kd.imc.bds.Pages;

public class PushErpTaskTest {
    @After
    public void stopErp() {
        // Stopped after the test so the ERP platform does not stay running when an assertion
        // fails.
        ErpImagePlatform.INSTANCE.stop();
    }

    private static String status(long id) {
        // Formats a bill as "image_status/push_num", e.g. "10/1".
        DynamicObject bill = DataStore.findById("bds_bill", id);
        return bill.getString("image_status") + "/" + bill.getInt("push_num");
    }

    @Test
    public void failedPushesAreRetriedUpToTheLimitWithinTheDays() throws Exception {
        Pages.reset("{\"bds_bill\": [{\"id\": 1, \"image_no\": \"IMG-1\", \"image_status\": \"11\", \"push_num\": 0, \"expense_id\": \"EX-1\", \"modifytime\": \"2099-01-01\"},"
                + "{\"id\": 2, \"image_no\": \"IMG-2\", \"image_status\": \"15\", \"push_num\": 1, \"modifytime\": \"2099-01-01\"},"
                + "{\"id\": 3, \"image_no\": \"IMG-3\", \"image_status\": \"11\", \"push_num\": 2, \"expense_id\": \"EX-3\", \"modifytime\": \"2099-01-01\"},"
                + "{\"id\": 4, \"image_no\": \"IMG-4\", \"image_status\": \"11\", \"push_num\": 0, \"expense_id\": \"EX-4\", \"modifytime\": \"2020-01-01\"},"
                + "{\"id\": 5, \"image_no\": \"IMG-5\", \"image_status\": \"10\", \"push_num\": 0, \"expense_id\": \"EX-5\", \"modifytime\": \"2099-01-01\"}],"
                + "\"invsm_param_configuration\": [{\"config_type\": \"bds_config\", \"config_key\": \"bds_config_push_erp_max_num\", \"config_value\": \"2\"},"
                + "{\"config_type\": \"bds_config\", \"config_key\": \"bds_config_push_erp_before_day\", \"config_value\": \"3\"}]}");
        ErpImagePlatform.INSTANCE.start();
        new PushErpTask().execute(RequestContext.get(), new HashMap<>());
        // Bill 1 (status 11, no pushes yet, expense id set, modified recently) is pushed: its
        // status becomes 10 and push_num 1.
        assertEquals("10/1", status(1));
        // Bill 2 keeps status 15 but its push_num rises from 1 to 2.
        assertEquals("15/2", status(2));
        // Bill 3 already has push_num 2, equal to the configured maximum of 2, so it is not
        // touched.
        assertEquals("11/2", status(3));
        // Bill 4 was last modified in 2020, outside the 3-day window, so it is skipped.
        assertEquals("11/0", status(4));
        // Bill 5, with status 10, is not picked.
        assertEquals("10/0", status(5));
        // One push_erp_auto log per attempted bill: bills 1 and 2.
        assertEquals(2, DataStore.rows("bds_bill_log").stream().filter(l -> "push_erp_auto".equals(l.getString("operate_type"))).count());
    }
}
