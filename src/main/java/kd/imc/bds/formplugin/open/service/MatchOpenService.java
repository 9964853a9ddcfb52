/*
 * Attaches collected image files to an existing image bill and then starts automatic matching for
 * it, through either the web API or the SDJService entry. Both entries reach doCustomService0,
 * which validates resource and scanBillNo, takes a distributed lock per image number and calls
 * updateBill. updateBill loads the bill by image number, relinks its files, moves its status to
 * submitted or resubmitted and writes a log entry. Matching and the follow-up HTTP notification
 * then run on a background thread, so the call returns before matching finishes.
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.collect.model.BillLog;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.formplugin.open.service.operate.SDJService;
import kd.imc.bds.formplugin.open.service.req.MatchParam;

import org.apache.commons.lang3.StringUtils;

public class MatchOpenService implements IBillWebApiPlugin, SDJService {

    private static final Log log = LogFactory.getLog(MatchOpenService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Both entry points hand the same worker to OpenServiceConstant.submitApi, so a map from
        // the web API and a JSONObject from the SDJ path follow the same processing.
        return OpenServiceConstant.submitApi(params, this::doCustomService0);
    }

    @Override
    public ApiResult doSDJBusiness(JSONObject params) {
        return OpenServiceConstant.submitApi(params, this::doCustomService0);
    }

    private JSONObject doCustomService0(Map<String, Object> params) {
        // Serializing the map and parsing it back into a fastjson object lets getString read the
        // values as strings below.
        JSONObject paramJson = JSONObject.parseObject(JSONObject.toJSONString(params));

        if (paramJson == null || paramJson.isEmpty()) {
            throw new MsgException("2002", "参数不能为空");
        }
        log.info("【外部接口】影像匹配 {}", paramJson);
        MatchParam matchParam = new MatchParam();
        matchParam.setResource(paramJson.getString("resource"));
        matchParam.setScanBillNo(paramJson.getString("scanBillNo"));
        checkParam(matchParam);
        String imageNo = matchParam.getScanBillNo();
        // The lock key is scoped to the image number, so concurrent match requests for the same
        // bill run one at a time while different bills proceed in parallel.
        String lockKey = "open_api_bds_match:" + imageNo;
        try (DLock lock = DLock.create(lockKey, "影像匹配接口处理锁")) {
            // Waits up to 2 * 60 * 1000 = 120000 ms (two minutes) for the lock. If the lock is not
            // obtained, the try block ends and the "1001" failure below is thrown. The
            // try-with-resources closes the lock whether updateBill returns or throws.
            if (lock.tryLock(2 * 60 * 1000L)) {
                Long billId = updateBill(matchParam);

                RecognitionService.updateImageCount(billId);
                matchSyncAndNotPushErp(billId, imageNo);
                log.info("【外部接口】影像匹配完成 {}", billId);
                // Success returns null data. Only validation, lookup and lock failures reach the
                // caller, because matching itself runs later on another thread.
                return null;
            }
        }
        log.info("【外部接口】影像匹配失败");
        throw new MsgException("1001", "匹配处理失败");

    }

    private void matchSyncAndNotPushErp(Long billId, String imageNo) {
        // Runs autoMatch and then notifySDJ, in that order, on a pool thread that carries the
        // current request context. If autoMatch throws, the notification is not reached.
        ThreadPools.executeOnceIncludeRequestContext("AsyncbatchAutoMatchRun",
            () -> {
                log.info("【外部接口】影像匹配开始 {}", billId);
                MatchService.autoMatch(billId, false);
                notifySDJ(imageNo);
            }
        );
    }

    private Long updateBill(MatchParam matchParam) {
        String resource = matchParam.getResource();
        String imageNo = matchParam.getScanBillNo();

        // prevImageStatus is read before updateBillStatus changes the bill, so both the new status
        // and the log entry are based on the status the bill had on arrival.
        DynamicObject billDO = getBill(imageNo);
        String prevImageStatus = billDO.getString("image_status");// 原图片状态
        long billId = billDO.getLong("id");
        updateBillFile(billId, imageNo, resource);
        updateBillStatus(prevImageStatus, billId);
        saveBillLog(prevImageStatus, billId);
        return billId;
    }

    public void updateBillStatus(String prevImageStatus, Long billId) {
        // A bill that was previously rejected becomes resubmitted; every other prior status that
        // passed getBill becomes submitted.
        BdsBillStatusEnum billStatusEnum = BdsBillStatusEnum.STATUS_REJECT.getStatus().equals(prevImageStatus) ?
            BdsBillStatusEnum.STATUS_RESUBMIT : BdsBillStatusEnum.STATUS_SUBMIT;
        String status = billStatusEnum.getStatus();
        DynamicObject billDO = RecognitionService.updateBillStatus(Collections.singletonList(billId),
            status, null).get(0);
        RecognitionService.updateImageCount(billId);

        String handle_status = billDO.getString("handle_status"); // 识别状态
        // If the returned bill's handle_status is "2", the call fails with RECOGNITION_FILE_FAIL,
        // and the files and status have already been updated by then.
        if ("2".equals(handle_status)) {
            throw new MsgException(ErrorType.RECOGNITION_FILE_FAIL);
        }
    }

    /**
     * 更新文件表
     */
    private void updateBillFile(Long billId, String imageNo, String resource) {
        String pageId = FileCollectUtils.getPageId(imageNo, resource);
        DynamicObject[] fileDOs = getFileByPageId(pageId);

        RequestContext context = RequestContext.get();
        // The current request user is written as the modifier on every relinked file.
        Long user = context.getCurrUserId();

        // Sequence numbers step by 30, starting at 31. For example, three files loaded in
        // file_seq,pageno order receive 31, 61 and 91.
        int seq = 1;
        for (DynamicObject fileDO : fileDOs) {
            seq += 30;
            fileDO.set("billid", billId);
            fileDO.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT.getStatus());
            fileDO.set("billno", imageNo);
            fileDO.set("file_seq", seq);
            fileDO.set("update_time", new Date());
            fileDO.set("modifier", user);
            fileDO.set("status", "submit");
        }
        // All files are saved in one call. The array is never empty here, because getFileByPageId
        // throws when nothing is found.
        SaveServiceHelper.save(fileDOs);
    }

    private void saveBillLog(String prevImageStatus, Long billId) {
        BillLog billLog = new BillLog();
        billLog.setBillId(billId);
        billLog.setPrevStatus(prevImageStatus);
        // If the bill was already in the all-ready status, the entry is logged as "noCoverSubmit"
        // with no current status. Otherwise a scan-stage prior status is logged as submitted and
        // any other prior status as resubmitted.
        if (!BdsBillStatusEnum.STATUS_ALL_READY.getStatus().equals(prevImageStatus)) {
            if (BdsBillStatusEnum.scan(prevImageStatus)) {
                billLog.setCurrentStatus(BdsBillStatusEnum.STATUS_SUBMIT.getStatus());
            } else {
                billLog.setCurrentStatus(BdsBillStatusEnum.STATUS_RESUBMIT.getStatus());
            }
            billLog.setOperateType("submit");
        } else {
            // 已齐票不记流程
            billLog.setOperateType("noCoverSubmit");
        }
        new BillLogService().insertLongBatch(Collections.singletonList(billLog));
    }

    /**
     * 获取影像单据
     *
     * @param imageNo 影像编码
     */
    private DynamicObject getBill(String imageNo) {
        // 影像编码
        QFilter imageNoQF = new QFilter("image_no", "=", imageNo);
        DynamicObject billDO = BusinessDataServiceHelper.loadSingle("bds_bill",
            "image_status,id", new QFilter[]{imageNoQF});
        // A missing bill, a cancelled one (compared ignoring case) or one whose status does not
        // allow submission stops the request before any file or status is changed.
        if (billDO == null) {
            throw new MsgException(ErrorType.IMAGE_NO_EMPTY);
        }
        String imageStatus = billDO.getString("image_status");
        if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equalsIgnoreCase(imageStatus)) {
            throw new KDException(ErrorCodeContant.BILL_CANCEL, imageNo);
        }
        if (!BdsBillStatusEnum.canSubmit(imageStatus)) {
            throw new KDException(ErrorCodeContant.BILL_SUBMITED, imageNo);
        }
        return billDO;
    }

    /**
     * 文件信息
     *
     * @param pageId 页面ID
     */
    private DynamicObject[] getFileByPageId(String pageId) {
        // 页面ID
        QFilter filter = new QFilter("pageid", "=", pageId);
        // 文件未删除
        QFilter delStatusqf = new QFilter("delete_status", "=", "0");
        String selectFields = MetadataUtil.getFields("bds_file");
        DynamicObject[] fileDOs = BusinessDataServiceHelper.load("bds_file", selectFields,
            new QFilter[]{filter, delStatusqf}, "file_seq,pageno");
        // Only this page's files with delete_status "0" are loaded, ordered by file_seq and then
        // pageno. Finding none aborts with NONE_IMAGE_FILE.
        if (fileDOs == null || fileDOs.length == 0) {
            throw new MsgException(ErrorType.NONE_IMAGE_FILE);
        }
        return fileDOs;
    }

    /**
     * 校验参数
     */
    private void checkParam(MatchParam matchParam) {
        // Resource is checked first, so when both values are empty only the resource error is
        // reported.
        if (StringUtils.isEmpty(matchParam.getResource())) {
            throw new MsgException("2002", "影像来源不能为空");
        } else if (StringUtils.isEmpty(matchParam.getScanBillNo())) {
            throw new MsgException("2002", "封面编码不能为空");
        }
    }

    private void notifySDJ(String imageNo) {
        log.info("【外部接口】匹配完成，通知第三方{}", imageNo);
        String notifyUrl = ImcConfigUtil.getValue("bds_config", BdsConfigContant.MATCH_NOTIFY_URL);
        // The notification is skipped when no URL is configured in bds_config or the image number
        // is blank. The request body is {"scanBillNo": imageNo}.
        if (StringUtils.isNotBlank(notifyUrl) && StringUtils.isNotBlank(imageNo)) {
            JSONObject ret = new JSONObject();
            ret.put("scanBillNo", imageNo);
            try {
                // A failed POST is logged and not rethrown, so a notification error does not
                // affect the match that has already run.
                String resp = HttpUtil.doPostJson(notifyUrl, null, null, ret.toJSONString());
                log.info("【外部接口】匹配完成，通知第三方结果{} {}", imageNo, resp);
            } catch (Exception e) {
                log.info("【外部接口】匹配完成，通知第三方失败{}", imageNo, e);
            }
        }
    }
}
