package kd.bos.host.app.imc.rim;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataStore;

/**
 * Stands in for the image file service of the invoice application (imc/rim), reached through
 * DispatchServiceHelper. invoiceHisDataSyncBill syncs the application's earlier invoices of an ERP bill
 * to it: those are the seed's rim_invoice rows whose billid is the request's billId; it answers how many
 * it synced, or refuses a request without clientId or billId.
 */
public class ImageFileService {
    /**
     * {errcode "0000", data {clientId, billId, syncCount}}, or errcode "1001" with a description.
     */
    public JSONObject invoiceHisDataSyncBill(Map<String, Object> param) {
        Object clientId = param.get("clientId");
        Object billId = param.get("billId");
        JSONObject result = new JSONObject();
        if (clientId == null || billId == null || clientId.toString().isEmpty() || billId.toString().isEmpty()) {
            result.put("errcode", "1001");
            result.put("description", "clientId或billId为空");
            return result;
        }
        JSONObject data = new JSONObject();
        data.put("clientId", clientId);
        data.put("billId", billId);
        data.put("syncCount", DataStore.rows("rim_invoice").stream()
                .filter(row -> billId.toString().equals(row.getString("billid"))).count());
        result.put("errcode", "0000");
        result.put("description", "同步成功");
        result.put("data", data);
        return result;
    }
}
