package kd.bos.host.app.imc.rim;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stands in for the invoice query service of the invoice application (imc/rim), reached through
 * DispatchServiceHelper. That application's invoices are the store's rows of rim_invoice (seeded), each
 * holding the invoice's data under the application's keys (serialNo, invoiceType in its own type codes,
 * invoiceCode, invoiceNo, invoiceDate, totalAmount, ...).
 */
public class FpzsService {
    /**
     * {errcode "0000", data [invoice, ...]}: the invoices of the given serial numbers that the
     * application holds, without its row ids.
     */
    public JSONObject query(List<String> serialNos) {
        QFilter filter = new QFilter("serialNo", "in", serialNos);
        JSONArray data = new JSONArray();
        for (DynamicObject row : DataStore.rows("rim_invoice")) {
            if (filter.test(row)) {
                JSONObject invoice = new JSONObject(new java.util.LinkedHashMap<>(row.getValues()));
                invoice.remove("id");
                data.add(invoice);
            }
        }
        JSONObject result = new JSONObject();
        result.put("errcode", "0000");
        result.put("description", "查询成功");
        result.put("data", data);
        return result;
    }
}
