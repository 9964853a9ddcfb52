/*
 * Accepts an image-collection submission, checks it, finds or creates the bill matching the scan
 * bill number, and binds files already stored for the request's page to that bill. doCustomService
 * turns the parameter map into JSON and hands it to doCustomService0, which runs checkMust0 and
 * then saveBill. doSDJBusiness enters at doCustomService0 with fixed add-mode values and turns the
 * returned image status into success or failure. saveBill matches the submitted fileList against
 * the stored files, then in a new transaction saves the bill, reconciles files through saveFile,
 * recounts images and can push the status to the image platform. Notification runs after that
 * transaction block closes.
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.utils.APIOperateLogUtils;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.NotifyService;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.formplugin.open.service.operate.SDJService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 影像采集
 */
public class ScanBillSubmitOpenService implements IBillWebApiPlugin, SDJService {

    private static Log LOGGER = LogFactory.getLog(ScanBillSubmitOpenService.class);

    /**
     * Null or empty maps fail at once. Any Exception from checking, saving or pushing, including
     * one rethrown after rollback in saveBill, is logged and returned as a FAIL result carrying
     * the exception message, so the web API caller gets a result instead of an exception.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            if (params == null || params.isEmpty()) {
                return OpenServiceConstant.failResult(ErrorType.PARAM_NULL);
            }
            // Serializing the map and parsing it back gives fastjson types, so nested values can
            // later be read with getJSONArray and getJSONObject.
            JSONObject paramJson = JSONObject.parseObject(SerializationUtils.toJsonString(params));
            return doCustomService0(paramJson);
        } catch (Exception e) {
            LOGGER.info("【发票云API】影像采集，报错信息：{}", e);
            //  统一返回 失败
            return OpenServiceConstant.failResult(ErrorType.FAIL.getCode(), "失败信息：" + e.getMessage());
        }
    }

    /**
     * Shared by the web API and the SDJ path. The full request is logged before checking, and
     * checkMust0 returns null when every check passes.
     */
    private ApiResult doCustomService0(JSONObject paramJson) {
        LOGGER.info("【发票云API】影像采集，请求信息：{}", paramJson.toJSONString());
        ApiResult result = this.checkMust0(paramJson);
        if (result != null) {
            return result;
        }
        return saveBill(paramJson);
    }

    /**
     * Every failure result in this method is returned before anything is written. All writes
     * happen inside the transaction further down.
     */
    private ApiResult saveBill(JSONObject paramJson) {
        // The defaults are written back into paramJson, where saveFile and the new-bill check read
        // them. The other locals read in this block keep the caller's raw value, which may be null.
        String saveType = paramJson.getString("saveType");
        if (StringUtils.isBlank(saveType)) {
            paramJson.put("saveType", "upload");
        }
        String modelType = paramJson.getString("modelType");
        if (StringUtils.isBlank(modelType)) {
            paramJson.put("modelType", "1");
        }
        String supplement = paramJson.getString("isSupplement");
        if (StringUtils.isBlank(supplement)) {
            paramJson.put("isSupplement", "0");
        }
        String submitErp = paramJson.getString("isSubmitErp");
        if (StringUtils.isBlank(submitErp)) {
            paramJson.put("isSubmitErp", "0");
        }
        String imageNo = paramJson.getString("scanBillNo");
        String resource = paramJson.getString("resource");
        String expenseId = paramJson.getString("expenseId");
        String billNo = paramJson.getString("billNo");
        // Only files already stored under the page id from the request can be bound. An empty
        // result fails here even in add mode, where fileList itself may be empty.
        List<FileInfo> fileInfos = new FileCollectService(FileCollectUtils.getPageId(paramJson)).queryFileByPageId2Open(null);
        if (fileInfos.isEmpty()) {
            return OpenServiceConstant.failResult(ErrorType.NONE_IMAGE_FILE);
        }


        // 只允许 数据库保存过 的文件名称 提交过来
        JSONArray list = paramJson.getJSONArray("fileList");
        // checkMust0 rejects a missing fileList only in upload mode, but here a missing fileList
        // fails in every mode. doSDJBusiness supplies an empty array, so the SDJ path gets past
        // this and the loop below checks nothing.
        if (list == null) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "文件信息不能为空。");
        }

        // With two lookup sets, a submitted entry can match a stored file either by hash, through
        // fileNo, or by URL, through srcPath.
        Set<String> dbFileHIds = fileInfos.stream().map(FileInfo::getFileHash).collect(Collectors.toSet());
        Set<String> dbFileUrls = fileInfos.stream().map(FileInfo::getFileUrl).collect(Collectors.toSet());
        LOGGER.info("收单机提交 {}", dbFileHIds);
        LOGGER.info("收单机提交 {}", dbFileUrls);

        // An entry fails the request only when both keys miss. Example: stored hashes {h1} and
        // URLs {u2}; {fileNo:h1, srcPath:x} passes, {fileNo:z, srcPath:u2} passes, and {fileNo:z,
        // srcPath:y} returns SOME_NO_IMAGE_FILE.
        for (int i = 0; i < list.size(); i++) {

            JSONObject file = list.getJSONObject(i);
            // 剔除 根据文件哈希值比较
            if (!dbFileHIds.contains(list.getJSONObject(i).getString("fileNo"))) {
                // 剔除 根据文件地址比较
                if (!dbFileUrls.contains(list.getJSONObject(i).getString("srcPath"))) {
                    LOGGER.info("不存在文件 {}", file);
                    return OpenServiceConstant.failResult(ErrorType.SOME_NO_IMAGE_FILE);
                }
            }
        }

        QFilter imageNoQF = new QFilter("image_no", "=", imageNo),
            // 暂不需要影像来源
            resourceQF = new QFilter("resource", "=", resource);
        // The existing bill is looked up by image_no alone.
        DynamicObject billDO = BusinessDataServiceHelper.loadSingle("bds_bill", MetadataUtil.getFields("bds_bill"), new QFilter[]{imageNoQF});
        if (billDO == null) {
            // A missing bill is created only when modelType is "1", which is also the default
            // written above. doSDJBusiness forces "0", so an SDJ call for an unknown scan bill
            // number gets NO_IMAGE_BILL.
            if (!StringUtils.equals(paramJson.getString("modelType"), "1")) {
                return OpenServiceConstant.failResult(ErrorType.NO_IMAGE_BILL);
            }
            // 新增影像单据
            billDO = BusinessDataServiceHelper.newDynamicObject("bds_bill");
            billDO.set("image_no", imageNo);
            billDO.set("resource", resource);
            billDO.set("migration", "0");
            billDO.set("image_status", BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
            billDO.set("handle_status", "7");
            billDO.set("scan_time", new Date());
            billDO.set("sign_flag", "0");
            billDO.set("all_e_flag", "0");
            billDO.set("org_id", RequestContext.get().getOrgId());
            billDO.set("collect_from", "3");
            billDO.set("expense_id", expenseId);
            billDO.set("billno", billNo);
        }

        // Uses the raw isSupplement value, so a blank one means no supplement. Supplement is
        // allowed only while the bill's current status is in the enum's supplement list.
        if (StringUtils.equals(supplement, "1")) {
            BdsBillStatusEnum statusEnum = BdsBillStatusEnum.getStatus(billDO.getString("image_status"));
            List<BdsBillStatusEnum> supplementList = BdsBillStatusEnum.getStatusOfSupplementList();
            if (!supplementList.contains(statusEnum)) {
                return OpenServiceConstant.failResult(ErrorType.CAN_NOT_SUPPLEMENT.getCode(), "只有提交ERP成功、审核通过和已入账的单据才能操作补改，当前影像状态为" + statusEnum.getName() + "不能操作补改。");
            }
        }
        // Captured before any save, so it holds the status from before this submission; for a
        // newly built bill that is STATUS_ALL_READY. saveFile uses it for the cover rule, the
        // platform push gets it, and the bill log records it as the previous status.
        String imageStatus = billDO.getString("image_status");
        String status = "";
        String operateType = "";
        // 影像平台需要回传状态，记录回传的单据id
        ArrayList<Long> notifyBillId = new ArrayList<>(1);
        // 返回结果json
        ApiResult result = OpenServiceConstant.successResult();
        // TX.requiresNew opens a separate transaction. On any Throwable it is marked for rollback
        // and rethrown, so the saves made inside are undone together and doCustomService turns the
        // exception into a failure result.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                long beginTime = System.currentTimeMillis();
                // The bill must be saved first, because saveFile and the image count need its
                // generated id.
                billDO = this.saveBill(billDO, paramJson);
                long billId = billDO.getLong("id");
                this.saveFile(billId, fileInfos, paramJson, imageStatus);
                // 计算纸质件数
                RecognitionService.updateImageCount(billId);
                // The raw isSubmitErp value is used; doSDJBusiness defaults it to "1".
                if ("1".equals(submitErp)) {
                    // 立即提交
                    Map<String, Object> param = new HashMap<>(1);
                    param.put("imageNo", imageNo);
                    LOGGER.info("saveBill pushStatusToImagePlatform imageNo={}", param.get("imageNo"));
                    // The platform returns the new status, and updateImageStatus writes it to the
                    // bill. Without a push, the status reported stays the one from before
                    // submission.
                    status = ImagePlatformHelper.pushStatusToImagePlatform(param, imageStatus);
                    LOGGER.info("提交后的影像状态为：{}", status);
                    // 更新影像状态
                    this.updateImageStatus(status, billId);
                    operateType = "push_erp";
                } else {
                    status = imageStatus;
                    operateType = "noCoverSubmit";
                }
                // 日志
                APIOperateLogUtils.recordOperateLog(paramJson, billId + "", "scanBillSubmit", imageNo);
                BillLogService service = new BillLogService();
                // The log entry records the operate type, the resulting status and the status from
                // before submission.
                service.insertOprateLog((long) billId, operateType, status, imageStatus);
                // 成功信息
                JSONObject data = new JSONObject();
                data.put("imageStatus", status);
                notifyBillId.add(billId);
                // Success data replaces the default result only here. doSDJBusiness reads
                // data.imageStatus to decide the SDJ outcome.
                result = OpenServiceConstant.successResult(data);
                // 记录日志
                APIOperateLogUtils.recordOperateLogResult(paramJson, new Date(beginTime), new Date(), JSONObject.toJSONString(result));
            } catch (Throwable t) {
                LOGGER.info("");
                txHandle.markRollback();
                throw t;
            }
        }
        NotifyService.notifyWhenOpenSubmitErp(notifyBillId);
        return result;
    }

    private void notifyThird(String imageNo, String status) {
    }

    /**
     * Reloads the bill by id instead of reusing the saved object, and does nothing if no bill is
     * found.
     */
    private void updateImageStatus(String status, long billId) {
        DynamicObject billDO = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
        if (billDO != null) {
            billDO.set("image_status", status);
            SaveServiceHelper.save(new DynamicObject[]{billDO});
        }
    }

    /**
     * Splits the stored files into kept ones, referenced in fileList by hash or by URL, and
     * dropped ones. Example: stored A(h1,u1) and B(h2,u2) with fileList [{fileNo:h1}] gives addIds
     * [A] and delIds [B]. addIds keep the order of fileInfos.
     */
    private void saveFile(long billId, List<FileInfo> fileInfos, JSONObject paramJson, String imageStatus) {
        String saveType = paramJson.getString("saveType");
        String imageNo = paramJson.getString("scanBillNo");
        JSONArray list = paramJson.getJSONArray("fileList");
        // 参数文件名称
        Set<String> paramFileHIds = list.stream().map(v -> ((JSONObject) v).getString("fileNo")).collect(Collectors.toSet());
        // 参数文件地址
        Set<String> paramFileUrls = list.stream().map(v -> ((JSONObject) v).getString("srcPath")).collect(Collectors.toSet());
        // 被删除的文件ID
        List<Long> delIds = Lists.newArrayListWithExpectedSize(fileInfos.size());
        // 保留的文件ID
        List<Long> addIds = Lists.newArrayListWithExpectedSize(fileInfos.size());
        for (FileInfo file : fileInfos) {
            if (!paramFileHIds.contains(file.getFileHash()) && !paramFileUrls.contains(file.getFileUrl())) {
                // 被删除的文件
                delIds.add(file.getFileId());
            } else {
                // 保留的文件
                addIds.add(file.getFileId());
            }
        }
        // Dropped files are removed only in "upload" mode. A supplement goes through
        // supplementDelete; otherwise the bds_file rows and the bds_invoice rows pointing at them
        // are deleted. In "add" mode, the SDJ path, dropped files stay untouched.
        String supplement = paramJson.getString("isSupplement");
        // 覆盖上传，删除文件
        if (StringUtils.equals(saveType, "upload")) {
            // 判断是否补改
            if (StringUtils.equals(supplement, "1")) {
                BusinessDataServiceHelper.load(addIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bds_file").getDynamicObjectType());
                new FileCollectService(FileCollectUtils.getPageId(paramJson)).supplementDelete(delIds, imageNo);
            } else {
                DeleteServiceHelper.delete("bds_file", new QFilter[]{new QFilter("id", "in", delIds)});
                DeleteServiceHelper.delete("bds_invoice", new QFilter[]{new QFilter("fileid", "in", delIds)});
            }
        }
        DynamicObject[] files = BusinessDataServiceHelper.load(addIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("bds_file").getDynamicObjectType());

        // 按照收单机原始顺序排序 仅系统配置内的单据重新排序
        Map<Long, Long> newFileSeq = new HashMap<>(files.length);
        // With the config set to "1", the kept files' existing file_seq values are sorted
        // ascending and handed out again in addIds order. Example: addIds [7,8,9] with seqs
        // 30,10,20 sort to [10,20,30], giving 7→10, 8→20 and 9→30.
        if ("1".equals(ImcConfigUtil.getValue("bds_config", "billOpenSubmitReSort"))) {
            Long[] seqArr = new Long[files.length];
            for (int i = 0; i < files.length; i++) {
                seqArr[i] = files[i].getLong("file_seq");
            }
            // 按照 当前文件顺序 的映射关系拿到原始顺序模拟序列
            for (int i = 0; i < seqArr.length; i++) {
                for (int j = i + 1; j < seqArr.length; j++) {
                    if (seqArr[i] > seqArr[j]) {
                        long temp = seqArr[i];
                        seqArr[i] = seqArr[j];
                        seqArr[j] = temp;
                    }
                }
            }
            // 按照原始模拟元素顺序去构造关系映射
            for (int i = 0; i < seqArr.length; i++) {
                newFileSeq.put(addIds.get(i), seqArr[i]);
            }
        }
        // When the status from before submission is among the configured keys, cover files are
        // only flagged with delete_status "1", not deleted.
        String removeCover = ImcConfigUtil.getValue("bds_config", "billOpenSubmitRemoveCover");
        // 配置清空封面 校验当前状态是否满足配置条件
        if (StringUtils.isNotEmpty(removeCover) && BdsConfigContant.containKey(removeCover, imageStatus)) {
            for (DynamicObject file : files) {
                // 如果是封面删除
                if ("cover".equals(file.getString("file_type"))) {
                    file.set("delete_status", "1");
                }
            }
        }
        // Every kept file is bound to this bill, its status is reset and it is marked submitted.
        // file_seq changes only where a new value was computed above.
        for (DynamicObject file : files) {
            file.set("billid", billId);
            file.set("billno", imageNo);
            file.set("image_status", BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
            file.set("update_time", new Date());
            file.set("modifier_id", Long.parseLong(RequestContext.get().getUserId()));
            file.set("status", "submit");
            // The key must box to Long to match the map's keys.
            Long seq = newFileSeq.get((long)file.getLong("id"));
            if (seq != null) {
                file.set("file_seq", seq);
            }
        }
        SaveServiceHelper.save(files);
        // Invoices pointing at the kept files are moved to this bill as well, so their billid
        // follows their file.
        List<Long> ids = Arrays.stream(files).map(v -> v.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("fileid", "in", ids);
        DynamicObject[] invoicecollect = BusinessDataServiceHelper.load("bds_invoice",
                "id,billid,fileid", new QFilter[]{filter});
        for (DynamicObject obj : invoicecollect) {
            obj.set("billid", billId);
        }
        SaveServiceHelper.save(invoicecollect);
    }

    /**
     * 保存单据
     *
     * @param billDO
     * @param paramJson
     */
    private DynamicObject saveBill(DynamicObject billDO, JSONObject paramJson) {
        // Returns the saved object, because the caller reads the generated id from it.
        String billType = paramJson.getString("billType");
        billDO.set("scan_user_id", Long.parseLong(RequestContext.get().getUserId()));
        // The bill type is only resolved for non-SDJ calls, because checkMust0 has already
        // confirmed it exists. entityid is set only when billType is given.
        if (!"1".equals(paramJson.getString("sdjApiFlag"))) {
            billDO.set("bill_type_id", FileCollectUtils.getBillType(billType).getPkValue());
        }
        if (StringUtils.isNotBlank(billType)) {
            billDO.set("entityid", billType);
        }
        billDO.set("scan_time", new Date());
        DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[]{billDO});
        return save[0];
    }

    /**
     * 校验必填字段
     *
     * @param paramJson 参数
     * @return 失败结果
     */
    private ApiResult checkMust0(JSONObject paramJson) {
        if (StringUtils.isBlank(paramJson.getString("scanBillNo"))) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "影像编码不能为空。");
        }
        if (!"1".equals(paramJson.getString("sdjApiFlag"))) {
            String billType = paramJson.getString("billType");
            if (StringUtils.isBlank(billType)) {
                return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "单据类型不能为空。");
            }
            final DynamicObject billTypeDO = FileCollectUtils.getBillType(billType);
            if (billTypeDO == null) {
                return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "未维护单据类型。");
            }
        }
        if (StringUtils.isBlank(paramJson.getString("resource"))) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "发票来源不能为空。");
        }
        JSONArray list = paramJson.getJSONArray("fileList");
        String saveType = paramJson.getString("saveType");
        if ("upload".equals(saveType)) {
            if (list == null || list.isEmpty()) {
                return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "文件信息不能为空。");
            }
            for (int i = 0; i < list.size(); i++) {
                final JSONObject file = list.getJSONObject(i);
                // In upload mode each entry needs srcPath or fileNo, which are the keys saveBill
                // matches against stored files.
                if (StringUtils.isBlank(file.getString("srcPath")) && StringUtils.isBlank(file.getString("fileNo"))) {
                    return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "文件流水号和原文件地址至少有一个不为空。");
                }
            }
        }
        return null;
    }

    /**
     * put overrides the caller's saveType and modelType, while putIfAbsent keeps any caller
     * isSubmitErp or fileList. Because modelType is "0", the bill must already exist. Failures
     * from the inner call are returned unchanged.
     */
    @Override
    public ApiResult doSDJBusiness(JSONObject sdjParam) {
        // 组装新增参数
        sdjParam.put("saveType", "add");
        sdjParam.put("modelType", "0");
        sdjParam.putIfAbsent("isSubmitErp", "1");
        sdjParam.putIfAbsent("fileList", new JSONArray(0));
        // 走新增
        ApiResult sdjResult = doCustomService0(sdjParam);
        // 调用结果判断
        if (sdjResult != null && ErrorType.SUCCESS.getCode().equals(sdjResult.getErrorCode()) && sdjResult.getData() != null) {
            JSONObject data = (JSONObject)sdjResult.getData();
            String imageStatus = data.getString("imageStatus");
            // Only one of the three ERP-success statuses counts as success. Any other status
            // becomes failure code "9999" with the status name, or an empty name if the status is
            // unknown.
            boolean isSuccess = BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_SUCCESS.getStatus().equals(imageStatus)
                    || BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus().equals(imageStatus)
                    || BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_SUCCESS.getStatus().equals(imageStatus);
            if (isSuccess) {
                return OpenServiceConstant.successResult();
            }
            String statusName = Optional.ofNullable(BdsBillStatusEnum.getStatus(imageStatus)).map(BdsBillStatusEnum::getName).orElse("");
            return OpenServiceConstant.failResult("9999", statusName);
        }
        return sdjResult;
    }
}
