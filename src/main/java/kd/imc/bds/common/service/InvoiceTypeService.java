package kd.imc.bds.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

/**
 * 发票类型（bds_invoice_type，icon_url 为其图标）
 */
public class InvoiceTypeService {
    /**
     * The invoice type row with the id, or null.
     */
    public static DynamicObject getById(Long id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "bds_invoice_type");
    }

    /**
     * The yes/no field of an invoice type row (e.g. contain_code_no, whether its invoices have a code).
     */
    public static boolean getBoolField(DynamicObject invoiceType, String field) {
        return invoiceType.getBoolean(field);
    }

    /**
     * Names the type of each invoice of a scanned file's detail (invoiceTypeName).
     */
    public static void setScanDetail(JSONArray detail) {
        for (int i = 0; detail != null && i < detail.size(); i++) {
            JSONObject invoice = detail.getJSONObject(i);
            InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType"));
            invoice.put("invoiceTypeName", type == null ? "" : type.getName());
        }
    }
}
