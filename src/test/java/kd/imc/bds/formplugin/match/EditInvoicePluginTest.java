/*
 * Checks the invoice edit dialog over the match example data. Opened with a serial number and a
 * file id, the dialog loads the invoice (202 for file 101) and previews the file's image. Changing
 * the invoice type changes which fields are shown and required. OK saves the fields, a match key
 * made of code and number joined by an underscore, and the invoice JSON, then returns the invoice
 * ids and file ids to the caller. Without a serial number the dialog reports an error.
 */
package kd.imc.bds.formplugin.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class EditInvoicePluginTest {
    @Before
    public void seed() throws Exception {
        Pages.resetExample("match");
    }

    @Test
    public void theFieldsFollowTheTypeAndOkSavesTheInvoice() {
        Map<String, Object> params = new HashMap<>();
        // Serial 101_1 and file 101 lead to invoice 202 in the example data.
        params.put("serialNo", "101_1");
        params.put("fileId", 101L);
        HostView view = Pages.open("bds_edit_invoice", null, params);
        assertEquals("10000009", view.getModel().getValue("invoice_no"));
        assertEquals(Boolean.TRUE, view.getControlState("invoice_code", "mustInput"));
        assertTrue(((String) view.getControlState("customcontrolap", "data")).contains("preview.do?path=/scan/101.jpg"));

        // Type 24 hides the code field and shows the seller name.
        view.setValue("invoice_type", 24L);
        assertEquals(Boolean.FALSE, view.getControlState("invoice_code", "visible"));
        assertEquals(Boolean.TRUE, view.getControlState("saler_name", "visible"));
        view.setValue("invoice_no", "25442000000000000001");
        view.click("btnok");

        DynamicObject invoice = DataStore.findById("bds_invoice", 202L);
        assertEquals(24L, invoice.getLong("invoice_type"));
        assertEquals("", invoice.getString("invoice_code"));
        // With no code the key is an empty code, an underscore and the number.
        assertEquals("_25442000000000000001", invoice.getString("match_key"));
        assertEquals("25442000000000000001", JSONObject.parseObject(invoice.getString("invoice_json_tag")).getString("invoiceNo"));
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        assertEquals(Collections.singletonList(202L), returned.get("invoiceIds"));
        assertEquals(Collections.singletonList(101L), returned.get("fileIds"));
    }

    @Test
    public void aRetypedInvoiceIsMatchedByItsNewFields() {
        // A type whose contain_code_no is true, so both code and number go into the key.
        DataStore.loadSeed("{\"bds_invoice_type\": [{\"id\": 11, \"masterid\": 11, \"name\": \"火车票\", \"contain_code_no\": true}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("serialNo", "101_1");
        params.put("fileId", 101L);
        HostView view = Pages.open("bds_edit_invoice", null, params);
        view.setValue("invoice_type", 11L);
        view.setValue("invoice_code", "G1234");
        view.setValue("invoice_no", "E66001122");
        view.click("btnok");
        // Code and number joined by an underscore: G1234_E66001122.
        assertEquals("G1234_E66001122", DataStore.findById("bds_invoice", 202L).getString("match_key"));
    }

    @Test
    public void withoutSerialNumberNothingIsShown() {
        assertTrue(Pages.open("bds_edit_invoice").hasRecord("error", "未获取到发票流水号"));
    }
}
