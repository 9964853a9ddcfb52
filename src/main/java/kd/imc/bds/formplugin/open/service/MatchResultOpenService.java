/*
 * Answers an external query for one scan bill's image matching result, found by its scanBillNo.
 * Both entry points pass the request and doCustomService0 to OpenServiceConstant.submitApi.
 * doCustomService0 loads the bds_bill row, then fetches its expense invoices, scan invoices,
 * covers and attachments, and builds the reply from them. covertToExpenseDetail joins each expense
 * invoice to a scan invoice and counts electric, paper and error invoices, while
 * covertToUnMatchScan flattens scan invoices, covers and attachments into one list. Small helpers
 * convert status codes, type names, dates and preview URLs into the reply's formats.
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.open.utils.UrlUtils;
import kd.imc.bds.common.query.ExpenseQueryService;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;
import kd.imc.bds.formplugin.open.service.operate.SDJService;

import org.apache.commons.lang3.StringUtils;

/**
 * 影像匹配结果查询
 */

public class MatchResultOpenService implements IBillWebApiPlugin, SDJService {
    private static final Log log = LogFactory.getLog(MatchResultOpenService.class);

    /**
     * Request key that carries the image number; getBill matches it against the image_no field of
     * bds_bill.
     */
    private static final String SCAN_BILL_NO = "scanBillNo";

    /**
     * Web API entry for a raw parameter map; the reply body comes from doCustomService0 through
     * OpenServiceConstant.submitApi.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        return OpenServiceConstant.submitApi(params, this::doCustomService0);
    }

    /**
     * Same handler reached through SDJService with a JSON object, so both routes build the reply
     * the same way.
     */
    @Override
    public ApiResult doSDJBusiness(JSONObject params) {
        return OpenServiceConstant.submitApi(params, this::doCustomService0);
    }


    /**
     * Runs in a fixed order: the bill, then its expense and scan data keyed by the bill id, then
     * the derived detail and unmatched lists, then the summary fields. getBill throws MsgException
     * when no bill carries the image number, so nothing after it runs for an unknown number.
     */
    public JSONObject doCustomService0(Map<String, Object> params) {
        log.info("【外部接口】影像匹配结果查询 {}", params);
        String imageNo = (String) params.get(SCAN_BILL_NO);
        // 获取单据，获取billId
        DynamicObject billDO = getBill(imageNo);
        // This id is the one key used for all four lookups below.
        Long billId = billDO.getLong("id");
        // 查询报销发票信息
        JSONArray expenseInvoices =  ExpenseQueryService.getExpenseInvoice(billId);

        // The same scanInvoices array feeds both the join in covertToExpenseDetail and the listing
        // in covertToUnMatchScan, which does not filter out the entries the join used.
        JSONArray scanInvoices = ImageQueryService.getScanInvoice(billId);
        // Both arrays are handed empty to queryCoverAndAttachFromImage, and covertToUnMatchScan
        // reads whatever they hold afterwards.
        JSONArray scanCover = new JSONArray();
        JSONArray scanAttach = new JSONArray();
        ImageQueryService.queryCoverAndAttachFromImage(billId, scanCover, scanAttach);

        JSONObject expenseDetail = covertToExpenseDetail(expenseInvoices, scanInvoices);

        JSONArray unMatchScan = covertToUnMatchScan(scanInvoices, scanCover, scanAttach);

        String handleStatus = billDO.getString("handle_status");
        // Example: handle_status 6 gives matchResult 2, 7 or 8 give 3, and anything else gives 1.
        String billMatchResult = getBillMatchResult(handleStatus);

        // Stays empty when the bill has no creator reference.
        String creatorName = "";
        Object creatorObj = billDO.get("creator");
        if (creatorObj != null) {
            creatorName = ((DynamicObject) creatorObj).getString("name");
        }
        // The creation time is sent as epoch milliseconds under expenseDate.
        long createtime = ((Timestamp) billDO.get("createtime")).getTime();
        JSONObject resJson = new JSONObject();
        resJson.put("creatorName", creatorName);
        resJson.put("expenseDate", createtime);
        resJson.put("scanBillNo", imageNo);
        resJson.put("electricNum", expenseDetail.getIntValue("electricNum"));
        resJson.put("paperNum", expenseDetail.getIntValue("paperNum"));
        resJson.put("errorNum", expenseDetail.getIntValue("errorNum"));
        resJson.put("matchResult", billMatchResult);
        // Logged before details and unMatchScan are added, so this log line holds only the summary
        // fields.
        log.info("【外部接口】匹配结果查询返回{}", resJson);
        resJson.put("details", expenseDetail.getJSONArray("invoiceDetails"));
        resJson.put("unMatchScan", unMatchScan);
        return resJson;
    }

    /**
     * Walks the expense invoices in order, producing one detail map for each plus three counters.
     * Scan data is joined through a map from scan serialNo to scan invoice, looked up by the
     * expense invoice's bdsSerialNo. Each invoice adds one to exactly one of electricNum or
     * paperNum, so their sum equals expenseInvoices.size(); errorNum counts those whose mapped
     * status is neither 3 nor 4.
     */
    private JSONObject covertToExpenseDetail(JSONArray expenseInvoices, JSONArray scanInvoices) {
        JSONArray invoiceDetails = new JSONArray();
        int electricNum = 0;
        int paperNum = 0;
        int errorNum = 0;

        // Streams the scan array by index; when two scan invoices share a serialNo the merge keeps
        // the later one, e.g. entries A then B both with serialNo S leave S mapped to B.
        Map<String, JSONObject> scanMap = Stream.iterate(0, i -> i + 1)
                .limit(scanInvoices.size())
                .map(scanInvoices::getJSONObject)
                .collect(Collectors.toMap(t -> t.getString("serialNo"), t -> t,  (first, second) -> second));

        for (int i = 0; i < expenseInvoices.size(); i++) {
            JSONObject expenseInvoice = expenseInvoices.getJSONObject(i);

            String serialNo = expenseInvoice.getString("serialNo");
            String fid = expenseInvoice.getString("fid");
            String bdsSerialNo = expenseInvoice.getString("bdsSerialNo");

            String invoiceType = expenseInvoice.getString("invoiceType");
            // The external type code becomes the internal type id, which decides both the electric
            // or paper count and the type name.
            Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if (InputInvoiceTypeEnum.isElectricInvoice(invoiceTypeLong)) {
                electricNum++;
            } else {
                paperNum++;
            }
            String bdsMatchStatus = expenseInvoice.getString("matchStatus");
            // Example: matchStatus values 1, 3 and 9 map to 1, 3 and 3, so only the first raises
            // errorNum.
            String matchStatusRet = getInvoiceMatchStatusRet(bdsMatchStatus);
            if (!"3".equals(matchStatusRet) && !"4".equals(matchStatusRet)) {
                errorNum++;
            }

            // When no scan invoice has this serial number, the five scan fields stay empty and
            // getViewUrl turns the empty URLs into empty strings.
            JSONObject scanInvoice = scanMap.get(bdsSerialNo);
            String scanFileUrl = "";
            String scanSnapshotUrl = "";
            String scanFileNo = "";
            String scanRegion = "";
            String scanRotationAngle = "";
            if (scanInvoice != null) {
                scanFileUrl = scanInvoice.getString("downloadUrl");
                scanSnapshotUrl = scanInvoice.getString("snapshotUrl");
                scanFileNo = scanInvoice.getString("fileHash");
                scanRegion = scanInvoice.getString("region");
                scanRotationAngle = scanInvoice.getString("rotationAngle");

            }
            // imageUrl is preferred; downloadUrl is used only when imageUrl is null or empty.
            String fileUrl = expenseInvoice.getString("imageUrl");
            if (StringUtils.isEmpty(fileUrl)) {
                fileUrl = expenseInvoice.getString("downloadUrl");
            }
            String snapshotUrl = expenseInvoice.getString("snapshotUrl");

            // 封装返回
            Map<String, Object> invoice = new LinkedHashMap<>(16);
            // Keys go into a LinkedHashMap so the serialized detail keeps this field order.
            invoice.put("fid", fid);
            invoice.put("serialNo", serialNo);
            invoice.put("bdsSerialNo", bdsSerialNo);
            invoice.put("invoiceNo", expenseInvoice.getString("invoiceNo"));
            invoice.put("invoiceCode", expenseInvoice.getString("invoiceCode"));
            invoice.put("invoiceType", invoiceType);
            invoice.put("invoiceTypeName", getInvoiceTypeName(invoiceTypeLong));

            invoice.put("totalAmount", expenseInvoice.getString("totalAmount"));
            // The stored date may be a Date, Long or String; transForInvoiceDate reduces each to
            // the reply's string form.
            invoice.put("invoiceDate", transForInvoiceDate(expenseInvoice.get("invoiceDate")));
            invoice.put("matchStatus", matchStatusRet);
            // Each URL goes through getViewUrl, so blank inputs come out as empty strings and
            // others as login-wrapped preview links.
            invoice.put("snapshotUrl", getViewUrl(snapshotUrl));
            invoice.put("region", expenseInvoice.getString("region"));
            invoice.put("rotationAngle", expenseInvoice.getString("rotationAngle"));
            invoice.put("fileUrl", getViewUrl(fileUrl));
            invoice.put("scanFileUrl", getViewUrl(scanFileUrl));
            invoice.put("scanSnapshotUrl", getViewUrl(scanSnapshotUrl));
            invoice.put("scanRegion", scanRegion);
            invoice.put("scanRotationAngle", scanRotationAngle);
            invoice.put("scanFileNo", scanFileNo);
            invoice.put("printingSequenceNo", expenseInvoice.getString("printingSequenceNo"));
            invoice.put("trainNum", expenseInvoice.getString("trainNum"));
            log.info("【外部接口】匹配结果查询返回{}", invoice);
            invoiceDetails.add(invoice);

        }
        JSONObject expenseRet = new JSONObject();
        expenseRet.put("invoiceDetails", invoiceDetails);
        expenseRet.put("electricNum", electricNum);
        expenseRet.put("paperNum", paperNum);
        expenseRet.put("errorNum", errorNum);
        return expenseRet;
    }

    /**
     * Builds one flat list in three passes: scan invoices first, then covers, then attachments,
     * each tagged with a fileType. Scan entries that have an invoiceType become fileType invoice;
     * those without one become attach and take the OTHER_INVOICE type. Covers and attachments
     * carry only file identity and URLs, and read their id from fileid rather than fid.
     */
    private JSONArray covertToUnMatchScan(JSONArray scanInvoice, JSONArray scanCover, JSONArray scanAttach) {
        JSONArray unMatchScan = new JSONArray();
        // 未挂载发票组装，不包括封面和常用附件
        for (int i = 0; i < scanInvoice.size(); i++) {
            JSONObject unUseInvoice = scanInvoice.getJSONObject(i);
            Map<String, Object> result = new LinkedHashMap<>(16);
            String invoiceTypeStr = unUseInvoice.getString("invoiceType");
            // Default for a scan without invoiceType, so invoiceType and invoiceTypeName are still
            // filled, from OTHER_INVOICE.
            Long invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
            if (StringUtils.isNotEmpty(invoiceTypeStr)) {
                invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(unUseInvoice.getString("invoiceType"));
                result.put("fileType", "invoice");
            } else {
                result.put("fileType", "attach");
            }

            result.put("fid", unUseInvoice.getString("fid"));
            result.put("serialNo", unUseInvoice.getString("serialNo"));
            result.put("fileNo", unUseInvoice.getString("fileHash"));
            result.put("invoiceNo", unUseInvoice.getString("invoiceNo"));
            result.put("invoiceCode", unUseInvoice.getString("invoiceCode"));
            // Converted back to the external code, so a scan's own invoiceType makes a round trip
            // through the internal id.
            result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
            result.put("invoiceTypeName", getInvoiceTypeName(invoiceType));
            result.put("totalAmount", unUseInvoice.getString("totalAmount"));
            result.put("invoiceDate", transForInvoiceDate(unUseInvoice.get("invoiceDate")));
            // Only a scan status of exactly 3 is passed through; every other value, null included,
            // is reported as 2.
            result.put("matchStatus",  "3".equals(unUseInvoice.getString("matchStatus")) ? "3" : "2");
            result.put("snapshotUrl", getViewUrl(unUseInvoice.getString("snapshotUrl")));
            result.put("region", unUseInvoice.getString("region"));
            result.put("rotationAngle", unUseInvoice.getString("rotationAngle"));
            String fileUrl = unUseInvoice.getString("imageUrl");
            if (StringUtils.isEmpty(fileUrl)) {
                fileUrl = unUseInvoice.getString("downloadUrl");
            }
            result.put("fileUrl", getViewUrl(fileUrl));
            result.put("printingSequenceNo", unUseInvoice.getString("printingSequenceNo"));
            result.put("trainNum", unUseInvoice.getString("trainNum"));
            log.info("【外部接口】匹配结果查询返回{}", result);
            unMatchScan.add(result);
        }

        // 未挂载封面组装
        for (int i = 0; i < scanCover.size(); i++) {
            JSONObject cover = scanCover.getJSONObject(i);
            JSONObject result = new JSONObject();
            result.put("fid", cover.getString("fileid"));
            result.put("fileNo", cover.getString("fileHash"));
            result.put("snapshotUrl", getViewUrl(cover.getString("snapshotUrl")));
            String fileUrl = cover.getString("imageUrl");
            if (StringUtils.isEmpty(fileUrl)) {
                fileUrl = cover.getString("downloadUrl");
            }
            result.put("fileUrl", getViewUrl(fileUrl));
            result.put("fileType", "cover");
            log.info("【外部接口】匹配结果查询返回{}", result);
            unMatchScan.add(result);
        }

        // 未挂载常用附件组装
        for (int i = 0; i < scanAttach.size(); i++) {
            JSONObject attach = scanAttach.getJSONObject(i);
            JSONObject result = new JSONObject();
            result.put("fid", attach.getString("fileid"));
            result.put("fileNo", attach.getString("fileHash"));
            result.put("snapshotUrl", getViewUrl(attach.getString("snapshotUrl")));
            String fileUrl = attach.getString("imageUrl");
            if (StringUtils.isEmpty(fileUrl)) {
                fileUrl = attach.getString("downloadUrl");
            }
            result.put("fileUrl", getViewUrl(fileUrl));
            result.put("fileType", "attach");
            log.info("【外部接口】匹配结果查询返回{}", result);
            unMatchScan.add(result);

        }
        return unMatchScan;
    }

    /**
     * Null, empty or whitespace-only input yields an empty string instead of a link; otherwise the
     * attachment preview URL is built and then wrapped by UrlUtils.getLoginUrl.
     */
    private String getViewUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        return UrlUtils.getLoginUrl(UrlServiceUtils.getAttachmentPreviewUrl(url));
    }


    /**
     * Returns an empty name when the id matches no InputInvoiceTypeEnum entry.
     */
    private String getInvoiceTypeName(Long invoiceType) {
        InputInvoiceTypeEnum invoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
        String invoiceTypeName = "";
        if (invoiceTypeEnum != null) {
            invoiceTypeName = invoiceTypeEnum.getName();
        }
        return invoiceTypeName;
    }

    /**
     * Codes 1 to 4 pass through unchanged; any other value, null or empty included, becomes 3,
     * which covertToExpenseDetail does not count as an error.
     */
    private String getInvoiceMatchStatusRet(String bdsMatchStatus) {
        String matchStatusRet = "3";
        if ("1".equals(bdsMatchStatus)) {
            matchStatusRet = "1";
        } else if ("2".equals(bdsMatchStatus)) {
            matchStatusRet = "2";
        } else if ("3".equals(bdsMatchStatus)) {
            matchStatusRet = "3";
        } else if ("4".equals(bdsMatchStatus)) {
            matchStatusRet = "4";
        }
        return matchStatusRet;
    }

    /**
     * Every handle_status other than 6, 7 and 8, null included, falls to matchResult 1.
     */
    private String getBillMatchResult(String handleStatus) {
        String billMatchResult;
        if ("6".equals(handleStatus)) {
            billMatchResult = "2";
        } else if ("7".equals(handleStatus) || "8".equals(handleStatus)) {
            billMatchResult = "3";
        } else {
            billMatchResult = "1";
        }
        return billMatchResult;
    }

    /**
     * Splits the bill's scan invoices into those with a non-blank rimSerialNo, stored in
     * scanInvoiceMap under that value so a later duplicate replaces an earlier one, and the rest,
     * appended to unUseScanInvoices.
     */
    private void getScanInvoice(Long billId, HashMap<String, JSONObject> scanInvoiceMap, List<JSONObject> unUseScanInvoices) {
        // 查询扫描发票
        JSONArray scanInvoices = ImageQueryService.getScanInvoice(billId);
        for (int i = 0; i < scanInvoices.size(); i++) {
            JSONObject scanInvoice = scanInvoices.getJSONObject(i);
            String rimSerialNo = scanInvoice.getString("rimSerialNo");
            if (StringUtils.isNotBlank(rimSerialNo)) {
                scanInvoiceMap.put(rimSerialNo, scanInvoice);
            } else {
                unUseScanInvoices.add(scanInvoice);
            }
        }
    }

    /**
     * Loads the full bds_bill row, with the field list from MetadataUtil, whose image_no equals
     * imageNo; when none is found it throws MsgException with IMAGE_NO_EMPTY, which ends the
     * request.
     */
    private DynamicObject getBill(String imageNo) {
        QFilter imageNoQF = new QFilter("image_no", "=", imageNo);

        DynamicObject billDO = BusinessDataServiceHelper.loadSingle("bds_bill", MetadataUtil.getFields("bds_bill"), new QFilter[]{imageNoQF});

        if (billDO == null) {
            throw new MsgException(ErrorType.IMAGE_NO_EMPTY);
        }
        return billDO;
    }


    /**
     * Date and Long values are formatted as yyyy-MM-dd in the JVM default time zone; a String that
     * is empty or contains a dash is returned as it is, and a numeric String is read as epoch
     * milliseconds. Any other input, null included, is logged and yields an empty string.
     */
    private static String transForInvoiceDate(Object dateObj) {
        if (dateObj instanceof Date) {
            // A new SimpleDateFormat is built on each call, so no instance of that non-thread-safe
            // class is shared.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date)dateObj);
        } else if (dateObj instanceof String) {
            String dataStr = (String)dateObj;
            // Example: a dashed date string passes through untouched, while "abc" fails parsing
            // below, is logged, and ends at the empty result.
            if (dataStr.isEmpty() || dataStr.contains("-")) {
                return dataStr;
            }
            try {
                long dataTimestamp = Long.parseLong(dataStr);
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date(dataTimestamp));
            } catch (NumberFormatException e) {
                log.info("开票日期解析异常", e);
            }
        } else if (dateObj instanceof Long) {
            try {
                long dateTimestamp = (long) dateObj;
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateTimestamp));
            } catch (NumberFormatException e) {
                log.info("开票日期解析异常", e);
            }
        }
        log.info("开票日期解析异常{}", dateObj);
        return "";
    }
}
