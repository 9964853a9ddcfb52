package kd.imc.bds.common.query;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.model.ViewImageDTO;
import kd.imc.bds.common.service.LabelService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 影像查询：影像单据（bds_bill）的采集文件（bds_file，未删除）和单据同步文件（bds_bill_file），文件上识别出的发票
 * （bds_invoice、bds_bill_invoice 的 fileid）每张一行，分为封面、附件、电子发票、纸质发票和海外发票
 */
public class ImageQueryService {
    private static final Log logger = LogFactory.getLog(ImageQueryService.class);
    private static final String[] IMAGE_KEYS = {"cover", "electronicInvoice", "paperInvoice", "overSeaInvoice", "attachment"};
    private static final String[][] FILE_ENTITIES = {{"bds_file", "bds_invoice"}, {"bds_bill_file", "bds_bill_invoice"}};
    private static final String FILE_FIELDS = "id,billno,file_type,file_name,file_suffix,file_url,snapshot_url,pdf_url,resource,"
            + "file_collect_type,file_collect_node,rescan_status,attach_type,rotation_angle,pixel,pagenum,file_seq";
    private static final String INVOICE_FIELDS = "id,fileid,invoice_type,check_status,match_type,total_amount,total_tax_amount,"
            + "saler_tax_no,buyer_tax_no,form_type,invoice_json_tag";

    /**
     * The images of a bill (by id, else by image number; resource: only the files of that source): data
     * {cover, attachment, electronicInvoice, paperInvoice, overSeaInvoice (rows), imageNo, imageMode, signFlag
     * (1 when viewed for manual signing), invoiceFormCount, deductionFormCount, imagePage}, with the invoices'
     * totalAmount and totalTaxAmount and the invoiceCount, attachmentCount and coverCount beside it. A cover or
     * attachment row is its file, keyed (serialNo, view_file_index) by the file id; an invoice row is its file
     * with the invoice's data, keyed fileId_invoiceId.
     */
    public static JSONObject queryImageInfo(String scanNo, Long billId, String resource, Boolean manualSign) {
        QFilter billFilter = billId != null ? new QFilter("id", "=", billId) : new QFilter("image_no", "=", scanNo);
        DynamicObject bill = QueryServiceHelper.queryOne("bds_bill", "id,image_no,image_mode", billFilter.toArray());
        if (bill == null) {
            return ResultContant.createJSONObject("0002", ResManager.loadKDString("影像单据不存在", "ImageQueryService_1", "imc-bds-formplugin"));
        }
        JSONObject data = new JSONObject();
        for (String key : IMAGE_KEYS) {
            data.put(key, new JSONArray());
        }
        int imagePage = 0;
        int deductionFormCount = 0;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        for (String[] entities : FILE_ENTITIES) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("billid", "=", bill.getLong("id")));
            if ("bds_file".equals(entities[0])) {
                filters.add(new QFilter("delete_status", "=", "0"));
            }
            if (StringUtils.isNotEmpty(resource)) {
                filters.add(new QFilter("resource", "=", resource));
            }
            List<DynamicObject> files = QueryServiceHelper.query(entities[0], FILE_FIELDS, filters.toArray(new QFilter[0]), "file_seq");
            List<Long> fileIds = new ArrayList<>();
            files.forEach(file -> fileIds.add(file.getLong("id")));
            Map<Long, List<DynamicObject>> invoicesOfFile = new HashMap<>();
            for (DynamicObject invoice : QueryServiceHelper.query(entities[1], INVOICE_FIELDS, new QFilter[]{new QFilter("fileid", "in", fileIds)})) {
                invoicesOfFile.computeIfAbsent(invoice.getLong("fileid"), k -> new ArrayList<>()).add(invoice);
            }
            for (DynamicObject file : files) {
                imagePage += Math.max(1, file.getInt("pagenum"));
                JSONObject row = fileRow(entities[0], file, bill.getLong("id"));
                List<DynamicObject> invoices = invoicesOfFile.get(file.getLong("id"));
                if (invoices != null) {
                    for (DynamicObject invoice : invoices) {
                        JSONObject invoiceRow = invoiceRow(row, invoice);
                        String group = "5".equals(invoiceRow.getString("type")) ? "overSeaInvoice"
                                : "2".equals(invoiceRow.getString("type")) ? "electronicInvoice" : "paperInvoice";
                        data.getJSONArray(group).add(invoiceRow);
                        totalAmount = totalAmount.add(invoice.getBigDecimal("total_amount"));
                        totalTaxAmount = totalTaxAmount.add(invoice.getBigDecimal("total_tax_amount"));
                        deductionFormCount += "2".equals(invoice.getString("form_type")) ? 1 : 0;
                    }
                } else if ("cover".equals(file.getString("file_type"))) {
                    row.put("type", "1");
                    row.put("imageType", "cover");
                    row.put("coverNo", file.getString("billno"));
                    data.getJSONArray("cover").add(row);
                } else {
                    row.put("type", "4");
                    row.put("imageType", "attach");
                    data.getJSONArray("attachment").add(row);
                }
            }
        }
        int invoiceCount = data.getJSONArray("electronicInvoice").size() + data.getJSONArray("paperInvoice").size()
                + data.getJSONArray("overSeaInvoice").size();
        data.put("imageNo", bill.getString("image_no"));
        data.put("imageMode", bill.getString("image_mode"));
        data.put("signFlag", Boolean.TRUE.equals(manualSign) ? "1" : "0");
        data.put("invoiceFormCount", invoiceCount - deductionFormCount);
        data.put("deductionFormCount", deductionFormCount);
        data.put("imagePage", imagePage);
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        result.put("totalAmount", totalAmount);
        result.put("totalTaxAmount", totalTaxAmount);
        result.put("invoiceCount", invoiceCount);
        result.put("attachmentCount", data.getJSONArray("attachment").size());
        result.put("coverCount", data.getJSONArray("cover").size());
        return result;
    }

    /**
     * The images of a bill (by id, else by image number), as queryImageInfo gives them.
     */
    public static JSONObject queryImageInfo(String scanNo, Long billId) {
        return queryImageInfo(scanNo, billId, null, false);
    }

    /**
     * The images of a bill (by id, else by image number) of one source, as queryImageInfo gives them.
     */
    public static JSONObject queryImageInfo(String scanNo, Long billId, String resource) {
        return queryImageInfo(scanNo, billId, resource, false);
    }

    /**
     * The ids of the bill's collected files (with the deleted ones when asked).
     */
    public static List<Long> queryFileIdByBillId(long billId, boolean withDeleted) {
        QFilter filter = new QFilter("billid", "=", billId);
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query("bds_file", "id", new QFilter[]{filter, withDeleted ? null : new QFilter("delete_status", "=", "0")})
                .forEach(file -> ids.add(file.getLong("id")));
        return ids;
    }

    private static JSONObject fileRow(String entity, DynamicObject file, long billId) {
        String fileId = file.getString("id");
        String extension = StringUtils.isNotEmpty(file.getString("file_suffix")) ? file.getString("file_suffix")
                : FileUtils.getFileType(file.getString("file_url"));
        JSONObject row = new JSONObject();
        row.put("serialNo", fileId);
        row.put("view_file_index", fileId);
        row.put("fileid", fileId);
        row.put("billId", billId);
        JSONObject dbJson = new JSONObject();
        dbJson.put("type", entity);
        dbJson.put("id", file.getLong("id"));
        row.put("dbJson", dbJson);
        if ("bds_bill_file".equals(entity)) {
            row.put("billFileId", file.getLong("id"));
        }
        row.put("downloadUrl", file.getString("file_url"));
        row.put("snapshotUrl", file.getString("snapshot_url"));
        row.put("pdfurl", file.getString("pdf_url"));
        row.put("fileExtension", extension);
        row.put("fileType", FileContant.getFileType(extension));
        row.put("originalFileName", file.getString("file_name"));
        row.put("originalName", file.getString("file_name"));
        row.put("resource", file.getString("resource"));
        row.put("fileCollectType", file.getString("file_collect_type"));
        row.put("fileCollectNode", file.getString("file_collect_node"));
        row.put("rescanStatus", file.getString("rescan_status"));
        row.put("rotationAngle", String.valueOf(file.getInt("rotation_angle")));
        row.put("pixel", file.getString("pixel"));
        if (file.getLong("attach_type") != 0L) {
            row.put("attachType", file.getLong("attach_type"));
        }
        if ("bds_file".equals(entity)) {
            Map<String, List<String>> labels = LabelService.getFileLabels(file.getLong("id"));
            row.put("fileLabels", String.join("，", labels.get("names")));
            row.put("hasLabelPermission", String.valueOf(LabelService.hasLabelPermission(labels.get("ids"))));
        }
        return row;
    }

    private static JSONObject invoiceRow(JSONObject fileRow, DynamicObject invoice) {
        JSONObject row = new JSONObject();
        if (StringUtils.isNotEmpty(invoice.getString("invoice_json_tag"))) {
            row.putAll(JSONObject.parseObject(invoice.getString("invoice_json_tag")));
        }
        row.putAll(fileRow);
        Long invoiceType = invoice.getLong("invoice_type");
        boolean oversea = InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType);
        row.put("serialNo", fileRow.getString("view_file_index") + "_" + invoice.getString("id"));
        row.put("type", oversea ? "5" : InputInvoiceTypeEnum.isElectricInvoice(invoiceType) ? "2" : "3");
        row.put("imageType", "invoice");
        row.put("invoice_type", invoiceType);
        row.put("invoiceType", String.valueOf(invoiceType));
        row.put("checkStatus", invoice.getString("check_status"));
        row.put("matchType", invoice.getString("match_type"));
        row.put("totalAmount", invoice.getBigDecimal("total_amount"));
        row.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
        row.put("salerTaxNo", invoice.getString("saler_tax_no"));
        row.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
        return row;
    }

    /**
     * The image number of the bill; null without a bill.
     */
    public static String queryImageNoBybillid(Long billId) {
        DynamicObject bill = billId == null ? null
                : QueryServiceHelper.queryOne("bds_bill", "image_no", new QFilter("id", "=", billId).toArray());
        return bill == null ? null : bill.getString("image_no");
    }

    /**
     * The result's rows, after the filter has seen (and may have changed) all of them, in groups by image
     * type (named after it, in the order cover, invoices, attachments); a group's view rows join the rows of
     * one file into one whose serialNo lists theirs, comma separated.
     */
    public static List<ViewImageDTO> groupViewImageDTO(JSONObject expenseMessage, Consumer<JSONArray> filter) {
        JSONObject data = expenseMessage.getJSONObject("data");
        JSONArray allData = new JSONArray();
        for (String key : IMAGE_KEYS) {
            CollUtils.isNotEmpty(data.getJSONArray(key), allData::addAll);
        }
        filter.accept(allData);
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (int i = 0; i < allData.size(); i++) {
            groups.computeIfAbsent(allData.getJSONObject(i).getString("type"), k -> new JSONArray()).add(allData.getJSONObject(i));
        }
        List<ViewImageDTO> dtos = new ArrayList<>();
        groups.forEach((type, rows) -> {
            Map<String, JSONObject> fileRows = new LinkedHashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject fileRow = fileRows.get(row.getString("view_file_index"));
                if (fileRow == null) {
                    fileRows.put(row.getString("view_file_index"), new JSONObject(new LinkedHashMap<>(row)));
                } else {
                    fileRow.put("serialNo", fileRow.getString("serialNo") + "," + row.getString("serialNo"));
                }
            }
            dtos.add(new ViewImageDTO(FileContant.getFileTypeDes(type), rows, new JSONArray(new ArrayList<>(fileRows.values()))));
        });
        return dtos;
    }

    /**
     * Fills in place the tax rate (taxRate, e.g. "13%") of the invoice lines that lack one, from their tax
     * and amount.
     */
    public static void getTaxRate(JSONArray items) {
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            BigDecimal amount = item.getBigDecimal("amount");
            BigDecimal tax = item.getBigDecimal("taxAmount");
            if (StringUtils.isEmpty(item.getString("taxRate")) && amount != null && tax != null && amount.signum() != 0) {
                item.put("taxRate", tax.multiply(BigDecimal.valueOf(100)).divide(amount, 0, RoundingMode.HALF_UP) + "%");
            }
        }
    }

    /**
     * Whether invoices of the type carry the seller's and buyer's tax numbers (the VAT invoices), so that a
     * trade inside the group can be told.
     */
    public static boolean needJudgeInnerInvoiceType(Long invoiceType) {
        return InputInvoiceTypeEnum.needCheck(invoiceType);
    }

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
            return answer.getString("data") == null ? "" : answer.getString("data");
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
        List<String> inner = CommonUtils.getMultiValues(innerTaxS);
        return Arrays.stream(taxNos).allMatch(taxNo -> StringUtils.isNotBlank(taxNo) && inner.contains(taxNo.trim()));
    }

    /**
     * Whether both seller and buyer are among the group's tax numbers.
     */
    public static boolean judgeInnerInvoice(String innerTaxS, String salerTaxNo, String buyerTaxNo) {
        return judgeInnerInvoice(innerTaxS, new String[]{salerTaxNo, buyerTaxNo});
    }

    /**
     * The invoices collected on the bill's invoice files: {fid, serialNo, fileid, invoiceType, invoiceCode,
     * invoiceNo, invoiceDate, totalAmount, matchStatus, checkStatus}, with their file's downloadUrl,
     * snapshotUrl, fileHash and rotationAngle; invoiceType is the table's own (InputInvoiceTypeEnum), as the
     * matching lists read it.
     */
    public static JSONArray getScanInvoice(long billId) {
        Map<Long, DynamicObject> files = new HashMap<>();
        for (DynamicObject file : billFiles(billId)) {
            if ("invoice".equals(file.getString("file_type"))) {
                files.put(file.getLong("id"), file);
            }
        }
        JSONArray invoices = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("bds_invoice",
                "id,serial_no,fileid,invoice_type,invoice_code,invoice_no,invoice_date,total_amount,match_status,check_status",
                new QFilter[]{new QFilter("fileid", "in", new ArrayList<>(files.keySet()))})) {
            JSONObject invoice = invoiceItem(row);
            invoice.putAll(fileUrls(files.get(row.getLong("fileid"))));
            invoice.put("rotationAngle", String.valueOf(files.get(row.getLong("fileid")).getInt("rotation_angle")));
            invoice.put("fileid", row.getLong("fileid"));
            invoices.add(invoice);
        }
        return invoices;
    }

    /**
     * The invoices as getScanInvoice(long) gives them, but with invoiceType the invoice platform's (AWS) code
     * (InputInvoiceTypeEnum.getAwsType; "" for none), as the open API reads and reports it: MatchResultOpenService
     * passes the bill id boxed, so this form serves it, while the matching lists pass a long.
     */
    public static JSONArray getScanInvoice(Long billId) {
        JSONArray invoices = getScanInvoice(billId.longValue());
        for (int i = 0; i < invoices.size(); i++) {
            invoices.getJSONObject(i).put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoices.getJSONObject(i).getLong("invoiceType")));
        }
        return invoices;
    }

    /**
     * An invoice row of a bill's matching lists, collected (bds_invoice) or the archive's (bds_bill_invoice):
     * {fid, serialNo, invoiceType, invoiceCode, invoiceNo, invoiceDate, totalAmount, matchStatus, checkStatus}.
     */
    static JSONObject invoiceItem(DynamicObject row) {
        JSONObject invoice = new JSONObject();
        invoice.put("fid", row.getLong("id"));
        invoice.put("serialNo", row.getString("serial_no"));
        invoice.put("invoiceType", row.getLong("invoice_type"));
        invoice.put("invoiceCode", row.getString("invoice_code"));
        invoice.put("invoiceNo", row.getString("invoice_no"));
        invoice.put("invoiceDate", row.getDate("invoice_date"));
        invoice.put("totalAmount", row.getBigDecimal("total_amount"));
        invoice.put("matchStatus", row.getString("match_status"));
        invoice.put("checkStatus", row.getString("check_status"));
        return invoice;
    }

    /**
     * Puts the bill's cover files into covers and its attachment files into attachments: {fileid,
     * fileName, downloadUrl, snapshotUrl, fileHash}, an attachment also with its matchStatus ("3" signed, "2"
     * not yet).
     */
    public static void queryCoverAndAttachFromImage(long billId, JSONArray covers, JSONArray attachments) {
        for (DynamicObject file : billFiles(billId)) {
            JSONObject item = fileUrls(file);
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

    private static JSONObject fileUrls(DynamicObject file) {
        JSONObject item = new JSONObject();
        item.put("downloadUrl", file.getString("file_url"));
        item.put("snapshotUrl", file.getString("snapshot_url"));
        item.put("fileHash", file.getString("file_hash"));
        return item;
    }

    /**
     * The bill's files in use (not deleted, merged pages left out), in their order.
     */
    private static List<DynamicObject> billFiles(long billId) {
        return QueryServiceHelper.query("bds_file", "id,file_type,file_name,sign_batch_no,file_seq,file_url,snapshot_url,file_hash,rotation_angle", new QFilter[]{
                new QFilter("billid", "=", billId), new QFilter("delete_status", "=", "0"), new QFilter("file_parentid", "=", 0L)},
                "file_seq");
    }
}
