/*
 * Reverses a back-scan for the image bill named by scanBillNo. After parameter validation it loads
 * the bill and refuses bills whose image_mode is "0" and bills not currently in the reject status.
 * It then sets the bill to the resubmit status, records a cancel2 bill log, queues automatic
 * rematching, pushes the status to the image platform and writes the operate log. A failure in
 * that sequence becomes code 9999, and steps already done are not undone here.
 */
package kd.imc.bds.formplugin.open.service.operate.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.utils.APIOperateLogUtils;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

public class CancelBackScanOperateService extends AbstractOperateService {

    private static Log LOGGER = LogFactory.getLog(CancelBackScanOperateService.class);

    @Override
    public ApiResult doBusiness(JSONObject params) {

        // 公共（参数）校验
        ApiResult checkApiResult = checkMust(params);
        if (checkApiResult != null) {
            return checkApiResult;
        }
        String scanBillNo = params.getString("scanBillNo");
        DynamicObject[] idImages = BusinessDataServiceHelper.load("bds_bill", "id,image_status,image_mode", new QFilter[] { new QFilter("image_no", "=", scanBillNo) });
        if (idImages == null || idImages.length < 1) {
            return OpenServiceConstant.failResult(ErrorType.IMAGE_NO_EMPTY);
        }
        // Only the first bill matching the image number is examined; image_mode "0" is the
        // synchronous mode, where back-scan and its cancellation are refused.
        if ("0".equals(idImages[0].getString("image_mode"))) {
            return OpenServiceConstant.failResult(ErrorType.MODE_ERROR.getCode(), "该类型的单据已设置为同步模式，不可退扫和撤销退扫");
        }
        String imageStatus = idImages[0].getString("image_status");
        // 不是退扫的，不需要撤销
        if (!BdsBillStatusEnum.STATUS_REJECT.getStatus().equals(imageStatus)) {
            return OpenServiceConstant.failResult(ErrorType.STATUS_ERROR);
        }

        try {
            long beginTime = System.currentTimeMillis();
            // 撤销退扫后，更新单据状态
            Long billid = (Long) idImages[0].getPkValue();

            RecognitionService.apiUpdateBillStatus(billid, BdsBillStatusEnum.STATUS_RESUBMIT.getStatus(), params);
            BillLogService logService = new BillLogService();
            // The log entry records the new resubmit status first and the previous reject status
            // second.
            logService.insertOprateLog(billid, "cancel2", BdsBillStatusEnum.STATUS_RESUBMIT.getStatus(), BdsBillStatusEnum.STATUS_REJECT.getStatus());
            // 更新完状态后重新匹配
            MatchService.asyncBatchAutoMatch(Lists.newArrayList(billid));

            LOGGER.info("CancelBackScanOperateService doBusiness pushStatusToImagePlatform~");

            // imageStatus still holds the value read before the update, which the check above
            // guarantees is the reject status.
            String result = ImagePlatformHelper.pushStatusToImagePlatform(Collections.<String, Object>singletonMap("imageNo", scanBillNo), imageStatus);
            long endTime = System.currentTimeMillis();

            // 记录接口操作日志
            APIOperateLogUtils.recordOperateLog(params, idImages[0].getPkValue() + "", getOperateType(), scanBillNo);
            APIOperateLogUtils.recordOperateLogResult(params, new Date(beginTime), new Date(endTime), result);
        } catch (Exception e) {
            return OpenServiceConstant.failResult("9999", e.getMessage());
        }
        // Reached only when every step in the try block completed without an exception.
        return OpenServiceConstant.successResult();
    }

    @Override
    public String getOperateType() {
        return "cancelBackScan";
    }

}
