package kd.imc.bds.common.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 影像查询服务
 */
public class ImageQueryService {
    private static final Log logger = LogFactory.getLog(ImageQueryService.class);

    /**
     * The tax numbers of the group's own companies, comma-separated, from the EAS inner-trade lookup
     * (bds_config eas_inner_tax_url); "" when it is not set or does not answer.
     */
    public static String getInnerTaxS() {
        String url = ImcConfigUtil.getValue("bds_config", "eas_inner_tax_url");
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        try {
            JSONObject answer = JSONObject.parseObject(HttpUtil.doPostJson(url + "/innerTaxNos", "{}"));
            return StringUtils.defaultString(answer.getString("data"));
        } catch (IOException | RuntimeException e) {
            logger.error("EAS内部交易税号查询接口调用失败", e);
            return "";
        }
    }

    /**
     * Whether the invoice is an inner trade: every one of its tax numbers (seller, buyer) is one of the
     * group's.
     */
    public static boolean judgeInnerInvoice(String innerTaxS, String[] taxNos) {
        if (StringUtils.isBlank(innerTaxS)) {
            return false;
        }
        List<String> inner = Arrays.asList(innerTaxS.split(","));
        return Arrays.stream(taxNos).allMatch(taxNo -> StringUtils.isNotBlank(taxNo) && inner.contains(taxNo.trim()));
    }

    /**
     * The invoices collected on the bill's invoice files: {fid, serialNo, fileid, invoiceType, invoiceCode,
     * invoiceNo, invoiceDate, totalAmount, matchStatus, checkStatus}.
     */
    public static JSONArray getScanInvoice(long billId) {
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject file : billFiles(billId)) {
            if ("invoice".equals(file.getString("file_type"))) {
                fileIds.add(file.getLong("id"));
            }
        }
        JSONArray invoices = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("bds_invoice",
                "id,serial_no,fileid,invoice_type,invoice_code,invoice_no,invoice_date,total_amount,match_status,check_status",
                new QFilter[]{new QFilter("fileid", "in", fileIds)})) {
            JSONObject invoice = new JSONObject();
            invoice.put("fid", row.getLong("id"));
            invoice.put("serialNo", row.getString("serial_no"));
            invoice.put("fileid", row.getLong("fileid"));
            invoice.put("invoiceType", row.getLong("invoice_type"));
            invoice.put("invoiceCode", row.getString("invoice_code"));
            invoice.put("invoiceNo", row.getString("invoice_no"));
            invoice.put("invoiceDate", row.getDate("invoice_date"));
            invoice.put("totalAmount", row.getBigDecimal("total_amount"));
            invoice.put("matchStatus", row.getString("match_status"));
            invoice.put("checkStatus", row.getString("check_status"));
            invoices.add(invoice);
        }
        return invoices;
    }

    /**
     * Puts the bill's cover files into covers and its attachment files into attachments: {fileid,
     * fileName}, an attachment also with its matchStatus ("3" signed, "2" not yet).
     */
    public static void queryCoverAndAttachFromImage(long billId, JSONArray covers, JSONArray attachments) {
        for (DynamicObject file : billFiles(billId)) {
            JSONObject item = new JSONObject();
            item.put("fileid", file.getLong("id"));
            item.put("fileName", file.getString("file_name"));
            if ("cover".equals(file.getString("file_type"))) {
                covers.add(item);
            } else if ("attach".equals(file.getString("file_type"))) {
                item.put("matchStatus", file.getString("sign_batch_no").isEmpty() ? "2" : "3");
                attachments.add(item);
            }
        }
    }

    /**
     * The bill's files in use (not deleted, merged pages left out), in their order.
     */
    private static List<DynamicObject> billFiles(long billId) {
        return QueryServiceHelper.query("bds_file", "id,file_type,file_name,sign_batch_no,file_seq", new QFilter[]{
                new QFilter("billid", "=", billId), new QFilter("delete_status", "=", "0"), new QFilter("file_parentid", "=", 0L)},
                "file_seq");
    }
}
