package kd.bos.host.app.imc.rim;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

/**
 * Stands in for the signing service of the invoice archive (the invoice application imc/rim), reached
 * through DispatchServiceHelper. The archive's invoices are the rows of rim_invoice (by serial_no): signing
 * marks them signed (sign_status "1"), withdrawing marks them unsigned ("0"); a request naming an invoice
 * the archive does not hold is refused whole.
 */
public class InvoiceSignService {
    /**
     * {errcode "0000"}, or errcode "1001" with the serial numbers not in the archive.
     */
    public JSONObject sign(List<String> serialNos) {
        return mark(serialNos, "1");
    }

    public JSONObject unSign(List<String> serialNos) {
        return mark(serialNos, "0");
    }

    private JSONObject mark(List<String> serialNos, String signStatus) {
        List<DynamicObject> invoices = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (String serialNo : serialNos) {
            DynamicObject invoice = DataStore.rows("rim_invoice").stream()
                    .filter(row -> serialNo.equals(row.getString("serial_no"))).findFirst().orElse(null);
            if (invoice == null) {
                unknown.add(serialNo);
            } else {
                invoices.add(invoice);
            }
        }
        JSONObject result = new JSONObject();
        if (!unknown.isEmpty()) {
            result.put("errcode", "1001");
            result.put("description", "收票池中没有发票" + unknown);
            return result;
        }
        for (DynamicObject invoice : invoices) {
            invoice.set("sign_status", signStatus);
            DataStore.save(invoice);
        }
        result.put("errcode", "0000");
        return result;
    }
}
