/*
 * Exposes image operations (save, delete, download, query, platform lookup, sync and file-box
 * lookup) that each take a parameter map, serialize it to JSON with SerializationUtils and pass it
 * to image services, answering with result maps built by ResultContant. saveImage does the most
 * work: it can replace the attachment list with rows from fbd_attachtype_panel, reshapes file
 * paths according to bds_config switches, validates the parsed ExpenseBean and then writes in a
 * new transaction. saveImage and deleteImage roll back their transaction on failure. Failures in
 * save, delete and download become code "9999" with the exception message, while the other methods
 * let exceptions propagate.
 */
package kd.imc.bds.servicehelper.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.enums.InvoicePlatformEnum;
import kd.imc.bds.common.expense.ImageDeleteService;
import kd.imc.bds.common.expense.ImageExportService;
import kd.imc.bds.common.expense.ImageSaveService;
import kd.imc.bds.common.expense.ImageSyncService;
import kd.imc.bds.common.expense.bean.ExpenseBean;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.query.SdjQueryService;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.SysConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class YXZSService {

    /**
     * Shared static logger; request bodies and caught exceptions are logged at info level.
     */
    private static Log logger = LogFactory.getLog(YXZSService.class);

    /**
     * 保存影像接口
     */
    public Map<String, Object> saveImage(Map<String, Object> params) {
        try {
            //获取请求参数
            String json = SerializationUtils.toJsonString(params);
            logger.info("【保存影像】:{}", json);
            JSONObject param = JSONObject.parseObject(json);
            ImageSaveService iss = new ImageSaveService();

            // A reSaveImage flag of "1" skips all attachment handling and validation below and
            // returns whatever reSaveImage yields.
            if ("1".equals(param.getString("reSaveImage"))) {//重新保存影像
                return iss.reSaveImage(param);
            }

            long billId = param.getLongValue("billId");
            String billType = param.getString("billType");
            // A billId of 0, the default from getLongValue when the key is absent, skips the panel
            // query, so the attachList from the request is used as sent.
            if (BdsConfigContant.needAttachType(billType) && billId != 0) {//发票系统获取 票夹的附件
                JSONArray attachArr = new JSONArray();
                // fbd_attachtype_panel ，附件分类查看界面
                DynamicObjectCollection attachTypeColl = QueryServiceHelper.query("fbd_attachtype_panel",
                        "entryentity.attach.uid,entryentity.attachtypename,entryentity.attachment.fbasedataid.url,entryentity.attachment.fbasedataid.name,entryentity.attachment.fbasedataid.type",
                        new QFilter("releasebillid", "=", billId).toArray());
                // Each row of the query result becomes one attachment entry, and the built array
                // replaces any attachList from the request, even when the query finds no rows.
                for (DynamicObject obj : attachTypeColl) {
                    JSONObject attachInfo = new JSONObject();
                    attachInfo.put("attchSubType", obj.getString("entryentity.attachtypename"));
                    attachInfo.put("filePath", obj.getString("entryentity.attachment.fbasedataid.url"));
                    attachInfo.put("fileName", obj.getString("entryentity.attachment.fbasedataid.name"));
                    attachInfo.put("fileExt", obj.getString("entryentity.attachment.fbasedataid.type"));
                    attachArr.add(attachInfo);
                }
                param.put("attachList", attachArr);
                logger.info("取到附件{}", attachArr);
            }

            //附件处理
            JSONArray attachList = param.getJSONArray("attachList");
            if (attachList != null && attachList.size() > 0) {

                //是否去除重复的
                if ("1".equals(ImcConfigUtil.getValue("bds_config", "removeRepeatAttachYXZS"))) {
                    JSONArray newAttachArr = new JSONArray();
                    HashSet<String> repeatContain = new HashSet<>();
                    for (int i = 0; i < attachList.size(); i++) {
                        JSONObject attachInfo = attachList.getJSONObject(i);
                        String filePath = attachInfo.getString("filePath");
                        if (StringUtils.isNotEmpty(filePath) && !repeatContain.contains(filePath)) {
                            repeatContain.add(filePath);
                            newAttachArr.add(attachInfo);
                        }
                    }
                    logger.info("附件去重{}", newAttachArr);
                    param.put("attachList", newAttachArr);
                }

                //是否对url处理,截取downloadPath之后的部分
                if ("1".equals(ImcConfigUtil.getValue("bds_config", "save_image_attach_url_deal"))) {
                    // Read back from param so that it works on the de-duplicated list when that
                    // step ran.
                    JSONArray newAttachArr = param.getJSONArray("attachList");
                    String downloadPath = "/attachment/download.do?path=/";
                    for (int i = 0; i < newAttachArr.size(); i++) {
                        JSONObject attachInfo = newAttachArr.getJSONObject(i);
                        String filePath = attachInfo.getString("filePath");
                        int index = -1;
                        if (filePath != null && (index = filePath.indexOf(downloadPath)) > 0) {
                            String shortFilePath = filePath.substring(index + downloadPath.length());
                            attachInfo.put("filePath", shortFilePath);
                        }
                    }
                }

                // Both settings are parsed as JSON string arrays inside urlDeal; either one alone
                // is enough to trigger the rewrite.
                String pre = ImcConfigUtil.getValue("bds_config", "save_image_attach_url_deal_pre"); //json array ["a","b"]
                String tail = ImcConfigUtil.getValue("bds_config", "save_image_attach_url_deal_tail");
                if (StringUtils.isNotEmpty(pre) || StringUtils.isNotEmpty(tail)) {

                    JSONArray newAttachArr = param.getJSONArray("attachList");
                    for (int i = 0; i < newAttachArr.size(); i++) {
                        JSONObject attachInfo = newAttachArr.getJSONObject(i);
                        String filePath = attachInfo.getString("filePath");
                        if (filePath != null) {
                            filePath = urlDeal(filePath, pre, tail);
                            attachInfo.put("filePath", filePath);
                        }
                    }
                }
            }

            String billneedupload = param.getString("billneedupload");
            if (StringUtils.isNotEmpty(billneedupload)) {
                // The raw flag is replaced by "1" or "0", or by a value from the configured
                // mapping, before the bean is built.
                param.put("billneedupload", getBillNeedUploadVal(billneedupload));
            }
            //解析为对象类，方便操作
            ExpenseBean expense = ExpenseBean.getInstance(param);
            //附件不能为空
            if (StringUtils.equals(expense.getNeedAttach(), "1") && expense.getAttachList().isEmpty()) {
                // Rejected only when needAttach is exactly "1"; otherwise an empty list is allowed
                // through.
                return ResultContant.createJSONObject(ErrorType.ATTACH_EMPTY);
            }
            //需要封面参数的时候
            if (StringUtils.equals(expense.getNeedCover(), "1") && StringUtils.isBlank(expense.getCoverBase64())
                    && StringUtils.isBlank(expense.getCoverPath())) {
                //封面参数不能为空
                return ResultContant.createJSONObject(ErrorType.COVER_EMPTY);
            }

            // The log and the bill are written in a fresh transaction, independent of any caller
            // transaction, so both writes commit together or not at all.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    //保存日志和当前信息
                    iss.saveLog(param);
                    iss.saveThread(expense);
                } catch (Throwable e) {
                    logger.info("保存单据和文件报错了：{}", e);
                    h.markRollback();
                    // Rethrown after marking rollback, so the outer catch turns Exceptions into a
                    // "9999" result; Errors are not caught there and reach the caller.
                    throw e;
                }
            }
            return ResultContant.createSuccessJSONObject();
        } catch (Exception e) {
            logger.info("【保存影像】保存报错了：{}", e);
            return ResultContant.createJSONObject("9999", e.getMessage());
        }
    }

    /**
     * Maps the incoming flag to the upload value stored on the request.
     */
    private String getBillNeedUploadVal(String billneedupload) {
        logger.info("billneedupload {}", billneedupload);
        String val = "0";
        String configVal = ImcConfigUtil.getValue("bds_config", "getBillNeedUploadValMap");
        // When a mapping is configured, it alone decides: a flag with no entry yields "0" even if
        // it is "true" or a positive number.
        if (StringUtils.isNotEmpty(configVal)) {
            JSONObject configValJson = JSONObject.parseObject(configVal);
            String valByConfig = configValJson.getString(billneedupload);
            if (StringUtils.isNotEmpty(valByConfig)) {
                return valByConfig;
            }
            return val;
        }
        //true 或者大于0的需要上传
        if (Boolean.TRUE.toString().equals(billneedupload)
                || CommonUtils.parseIntDefZero(billneedupload) > 0) {
            val = "1";
        }
        logger.info("billneedupload {} {}", billneedupload, val);
        return val;
    }

    /**
     * 去掉匹配到的最靠后的前缀及其之前的部分,
     * 再从最靠前的后缀处截断
     */
    private static String urlDeal(String srcUrl, String prefix, String tailFix) {

        // Each prefix is matched at its first occurrence, and the furthest end position wins. With
        // ["files/"] on "x/files/a/b.pdf?t=1", the match is at 2, so the end is 8 and the result
        // is "a/b.pdf?t=1".
        if (StringUtils.isNotEmpty(prefix)) {
            int bigPreIdx = -1;
            JSONArray prefixArr = JSONObject.parseArray(prefix);
            for (int i = 0; i < prefixArr.size(); i++) {
                String pre = prefixArr.getString(i);
                int preIdx = srcUrl.indexOf(pre);
                if (preIdx != -1) {
                    preIdx += pre.length();
                    //找到最远的索引
                    if (bigPreIdx < preIdx) {
                        bigPreIdx = preIdx;
                    }
                }
            }
            // If no prefix matches, the URL is kept whole.
            if (bigPreIdx != -1) {
                srcUrl = srcUrl.substring(bigPreIdx);
            }
        }

        // Each suffix is matched at its last occurrence, and the earliest of those positions
        // becomes the cut point. Continuing the example, "?" sits at 7, so "a/b.pdf" remains; with
        // no match, the cut is at the full length and nothing changes.
        if (StringUtils.isNotEmpty(tailFix)) {
            int litterTailIdx = srcUrl.length();
            JSONArray tailfixArr = JSONObject.parseArray(tailFix);
            for (int i = 0; i < tailfixArr.size(); i++) {
                String tail = tailfixArr.getString(i);
                int tailIdx = srcUrl.lastIndexOf(tail);
                if (tailIdx != -1) {
                    //找最靠近的尾部索引
                    if (litterTailIdx > tailIdx) {
                        litterTailIdx = tailIdx;
                    }
                }
            }
            srcUrl = srcUrl.substring(0, litterTailIdx);
        }

        return srcUrl;
    }


    /**
     * 根据影像流水号删除影像
     */
    public Map<String, Object> deleteImage(Map<String, Object> params) {
        // Everything, including parsing, runs inside a new transaction, so any failure marks it
        // for rollback and is answered with "9999" rather than thrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                String json = SerializationUtils.toJsonString(params);
                logger.info("【删除影像】:{}", json);
                JSONObject jsonObject = JSONObject.parseObject(json);

                String deleteAttachmentOnly = jsonObject.getString("deleteAttachmentOnly");
                // Only the exact value "1" limits the call to removing attachments; any other
                // value or absence deletes the whole image record.
                if (deleteAttachmentOnly != null && deleteAttachmentOnly.equals("1")) {
                    //仅删除附件
                    new ImageDeleteService().deleteAttachMent(JSONObject.parseObject(json));
                } else {
                    //删除影像
                    new ImageDeleteService().delete(JSONObject.parseObject(json));
                }

                return ResultContant.createSuccessJSONObject();
            } catch (Throwable e) {
                logger.info("【删除影像】报错：{}", e);
                h.markRollback();
                return ResultContant.createJSONObject("9999", e.getMessage());
            }
        }
    }

    /**
     * 根据单据id下载影像
     */
    public Map<String, Object> downImage(Map<String, Object> params) {
        try {
            String json = SerializationUtils.toJsonString(params);
            logger.info("【下载影像】:{}", json);
            JSONObject jsonObj = JSONObject.parseObject(json);
            // Selects bds_bill records whose expense_id is in pkIds and whose resource equals the
            // request's resource; only ids are loaded.
            QFilter qf = new QFilter("expense_id", "in", jsonObj.get("pkIds"));
            qf.and(new QFilter("resource", "=", jsonObj.get("resource")));
            DynamicObject[] ids = BusinessDataServiceHelper.load("bds_bill", "id", new QFilter[]{qf});

            // Each loaded bill id becomes one FileDownBean passed to the export.
            List<FileDownBean> collect = Arrays.stream(ids).map(v -> {
                FileDownBean bean = new FileDownBean(v.getLong("id"));
                return bean;
            }).collect(Collectors.toList());

            // The returned zip path is sent back to the caller under "path".
            String fileZiPath = new ImageExportService(true).getFileZip(collect);

            JSONObject data = new JSONObject();
            data.put("path", fileZiPath);
            return ResultContant.createSuccessJSONObject(data);
        } catch (Exception e) {
            logger.info("【下载影像】保存报错了：{}", e);
            return ResultContant.createJSONObject("9999", e.getMessage());
        }
    }

    /**
     * 根据影像流水号查询影像
     */
    public Map<String, Object> queryImage(Map<String, Object> params) {
        String json = SerializationUtils.toJsonString(params);
        logger.info("【查询影像】:{}", json);
        // Looks up by billImageNo only; there is no try/catch here, so exceptions reach the
        // caller.
        return ImageQueryService.queryImageInfo(JSONObject.parseObject(json).getString("billImageNo"), null, "");
    }


    /**
     * 获取影像平台的编码
     */
    public Map<String, Object> queryImageInvoicePlatform() {
        // Returns the configured platform's code under "sys".
        InvoicePlatformEnum invoicePlatform = SysConfigUtils.getInvoicePlatform();
        JSONObject data = new JSONObject();
        data.put("sys", invoicePlatform.getCode());
        return ResultContant.createSuccessJSONObject(data);
    }

    public Map<String, Object> syncInvoice(Map<String, Object> params) {

        // Adds syncInvoiceResource = "1" to the caller's own map before it is serialized, so the
        // caller sees the extra key afterwards.
        params.put("syncInvoiceResource", "1");
        ImageSyncService iss = new ImageSyncService();
        // The sync result is not inspected; success is returned whenever this call returns without
        // throwing.
        iss.syncImage4AwsThread(JSONObject.parseObject(SerializationUtils.toJsonString(params)));
        return ResultContant.createSuccessJSONObject();
    }

    public Map<String, Object> queryBoxBill(Map<String, Object> params) {
        // A null map, an empty body and a missing boxNos key all give the same PARAM_NULL
        // response.
        if (params == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "请求文件盒号为空");
        }
        String json = SerializationUtils.toJsonString(params);
        logger.info("【查询文件盒收单信息】:{}", json);
        JSONObject boxNoObj = JSON.parseObject(json);
        if (boxNoObj == null || boxNoObj.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "请求文件盒号为空");
        }
        JSONArray boxNoArray = boxNoObj.getJSONArray("boxNos");
        if (boxNoArray == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "请求文件盒号为空");
        }
        // More than 5000 box numbers is also reported with the PARAM_NULL code; an empty array
        // passes both checks.
        if (boxNoArray.size() > 5000) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "单次请求文件盒号不能超过5000个");
        }
        // Box numbers are converted to strings and the query result is returned as the success
        // data.
        return ResultContant.createSuccessJSONObject(SdjQueryService.queryBoxBill(boxNoArray.toJavaList(String.class)));
    }
}
