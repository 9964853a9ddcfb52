package kd.imc.bds.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

/**
 * 发票类型服务：发票类型（bds_invoice_type：名称 name、图标 icon_url）
 */
public class InvoiceTypeService {
    private static final String INVOICE_TYPE = "bds_invoice_type";

    /**
     * The invoice type record of the code, or null.
     */
    public static DynamicObject getById(Long invoiceType) {
        return invoiceType == null ? null : BusinessDataServiceHelper.loadSingle(invoiceType, INVOICE_TYPE);
    }

    /**
     * The name of the record of the configured entity that the invoice's type (invoice_type) refers to; ""
     * when there is none.
     */
    public static String getValByConfig(JSONObject invoice, String configEntity) {
        Long invoiceType = invoice.getLong("invoice_type");
        DynamicObject row = invoiceType == null ? null : BusinessDataServiceHelper.loadSingle(invoiceType, configEntity);
        return row == null ? "" : row.getString("name");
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
