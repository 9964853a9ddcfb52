/*
 * Handles a request that changes the type and editable fields of one recognized invoice.
 * doBusiness finds the bds_bill by image number, then the bill's file ids, then the bds_invoice
 * with the given serial number among those files. It refuses invoices whose match status is "3" or
 * whose requested type maps to 0. Allowed request keys are copied into the invoice columns and
 * into the JSON kept in invoice_json_tag. invoice_code and invoice_no are then rebuilt from that
 * JSON according to the type, and the record is written back with an update.
 */
package kd.imc.bds.formplugin.sdj.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.BdsInvoiceConstant;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.utils.MapUtils;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

/**
 * 修改类型和发票号接口
 */
public class ModifyInvoiceOperateService extends AbstractOperateService {

    /**
     * Extra editable request keys. Any that is not also a key of INVOICE_CONVERT_MAP reaches only
     * the JSON copy, and invoiceDate gets its own handling in the loop.
     */
    private static final List<String> allowEditFields = Arrays.asList("trainNum", "sequenceNo", "eticketNo", "electronicTicketNum", "customDeclarationNo", "taxPaidProofNo", "number", "flightNum", "stationGetOff", "stationGetOn", "invoiceDate");

    @Override
    public ApiResult doBusiness(JSONObject params) {
        String imageNo = params.getString("scanBillNo");
        if (StringUtils.isEmpty(imageNo)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "scanBillNo为空");
        }
        String serialNo = params.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "serialNo为空");
        }
        String awsInvoiceType = params.getString("invoiceType");
        if (StringUtils.isEmpty(awsInvoiceType)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "发票类型为空");
        }
        QFilter imageFilter = new QFilter("image_no", "=", imageNo);
        DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "id", imageFilter.toArray());
        if (billObj == null) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "获取不到当前影像编号的单据信息");
        }
        // The file ids are the only link from the bill to its invoices, so a bill with no files
        // fails here.
        List<Long> fileIdList = ImageQueryService.queryFileIdByBillId(billObj.getLong("id"),false);
        if (fileIdList == null || fileIdList.isEmpty()) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "获取不到当前影像编号的文件信息");
        }

        // Limiting the serial number to this bill's files picks the one invoice to edit.
        QFilter invoiceFilter = new QFilter("fileid", "in", fileIdList).and("serial_no", "=", serialNo);
        // Loads every column that INVOICE_CONVERT_MAP can target, plus the JSON tag, match status
        // and type. These are the fields that are read or set below and then written back by the
        // final update.
        String selectFields = String.join(",", BdsInvoiceConstant.INVOICE_CONVERT_MAP.values()).concat(",")
                .concat("invoice_json_tag").concat(",match_status").concat(",invoice_type");
        DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("bds_invoice", selectFields, invoiceFilter.toArray());
        if (invoiceObj == null) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "找不到发票信息，无法修改");
        }
        String matchStatus = invoiceObj.getString("match_status");
        // Per the message, status "3" means the invoice is already matched, so edits are refused
        // before anything changes.
        if ("3".equals(matchStatus)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "已经匹配成功的发票，不允许修改");
        }
        String invoiceJSONTag = invoiceObj.getString("invoice_json_tag");
        JSONObject invoiceJSON = new JSONObject();
        // A missing or empty tag starts from an empty JSON, so the stored JSON will hold only this
        // request's keys and the type.
        if (StringUtils.isNotEmpty(invoiceJSONTag)) {
            invoiceJSON = JSON.parseObject(invoiceJSONTag);
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);

        // Unknown request types map to 0 and are rejected before any field is touched.
        if (invoiceType == 0) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "未知的发票类型，无法修改");
        }

        // A merged whitelist, used only with contains, so duplicate entries do no harm.
        List<String> allowEditFieldList = new ArrayList<>(32);
        allowEditFieldList.addAll(allowEditFields);
        allowEditFieldList.addAll(BdsInvoiceConstant.INVOICE_CONVERT_MAP.keySet());

        // Only keys present in the request are applied; stored values for absent keys stay as they
        // are.
        for (String key : params.keySet()) {
            if (!allowEditFieldList.contains(key)) {
                continue;
            }
            // A date that reads as a Date sets the column and stores a Timestamp with the same
            // milliseconds in the JSON.
            if ("invoiceDate".equals(key) && params.getDate("invoiceDate") != null) {
                Date invoiceDate = params.getDate("invoiceDate");
                invoiceObj.set("invoice_date", invoiceDate);
                invoiceJSON.put("invoice_date", new Timestamp(invoiceDate.getTime()));
                continue;
            }
            // If the invoiceDate key is present but gives no date, the date is cleared in both
            // places.
            if ("invoiceDate".equals(key)) {
                invoiceObj.set("invoice_date", null);
                invoiceJSON.put("invoice_date", null);
                continue;
            }
            // A mapped key also updates its column, while every allowed key is stored in the JSON
            // under its request name.
            if (BdsInvoiceConstant.INVOICE_CONVERT_MAP.containsKey(key)) {
                invoiceObj.set(BdsInvoiceConstant.INVOICE_CONVERT_MAP.get(key), params.get(key));
            }
            invoiceJSON.put(key, params.get(key));
        }

        //更新注册时的发票字段
        if (invoiceType != null && invoiceType != 0) {
            // Numbers are read from the merged JSON, so they can come from this request or from
            // earlier stored values, with "" as the default. For example, trainNum G1 and
            // sequenceNo 123 give invoice_code G1 and invoice_no 123.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                invoiceObj.set("invoice_code", MapUtils.getJSONValue(invoiceJSON, "", String.class, "trainNum"));
                invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJSON, "", String.class, "sequenceNo"));
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                // Air tickets carry no code, so the code is cleared and the e-ticket number
                // becomes the invoice number.
                invoiceObj.set("invoice_code","");
                invoiceObj.set("invoice_no",
                        MapUtils.getJSONValue(invoiceJSON, "", String.class, "eticketNo", "electronicTicketNum"));
            } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                // For this type, tax proofs and train refunds only invoice_no is rebuilt and
                // invoice_code keeps its stored value. Other types keep both.
                invoiceObj.set("invoice_no",
                        MapUtils.getJSONValue(invoiceJSON, "", String.class, "jkshm", "customDeclarationNo"));
            } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
                invoiceObj.set("invoice_no",
                        MapUtils.getJSONValue(invoiceJSON, "", String.class, "taxPaidProofNo"));
            } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
                invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJSON, "", String.class, "number"));
            }
        }
        // The type is written last, to the column and to the JSON under "invoiceType".
        invoiceObj.set("invoice_type", invoiceType);
        invoiceJSON.put("invoiceType", invoiceType);
        invoiceObj.set("invoice_json_tag", invoiceJSON);
        SaveServiceHelper.update(invoiceObj);
        return OpenServiceConstant.successResult();
    }

    @Override
    public String getOperateType() {
        return "modifyInvoice";
    }
}
