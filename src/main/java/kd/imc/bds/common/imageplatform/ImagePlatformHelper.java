package kd.imc.bds.common.imageplatform;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 业务系统（ERP）影像平台：推送影像状态（地址取 bds_config 的 erp_image_platform_url）
 */
public class ImagePlatformHelper {
    private static final Log LOGGER = LogFactory.getLog(ImagePlatformHelper.class);
    private static final List<BdsBillStatusEnum> RE_STATUS = Arrays.asList(BdsBillStatusEnum.STATUS_RESUBMIT,
            BdsBillStatusEnum.STATUS_RE_SIGN_SUCCESS, BdsBillStatusEnum.STATUS_RE_SIGN_FAIL,
            BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_SUCCESS, BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL);
    private static final List<BdsBillStatusEnum> ADD_STATUS = Arrays.asList(BdsBillStatusEnum.STATUS_WAITING_ADD,
            BdsBillStatusEnum.STATUS_ADD_SUBMIT, BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_SUCCESS,
            BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_FAIL);

    /**
     * Pushes the status of the bill with params' imageNo to the ERP; gives the bill's new status: submitted
     * to the ERP, succeeded or failed, as a resubmission or an added scan when the previous status was one.
     */
    public static String pushStatusToImagePlatform(Map<String, Object> params, String prevStatus) {
        boolean success = postBillStatus("/pushStatus", String.valueOf(params.get("imageNo")), prevStatus);
        BdsBillStatusEnum prev = BdsBillStatusEnum.getStatus(prevStatus);
        if (ADD_STATUS.contains(prev)) {
            return (success ? BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_SUCCESS : BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_FAIL).getStatus();
        }
        if (RE_STATUS.contains(prev)) {
            return (success ? BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_SUCCESS : BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL).getStatus();
        }
        return (success ? BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS : BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL).getStatus();
    }

    /**
     * Tells the ERP's image platform that the images of the bill with the image number are not ready (an
     * added scan is needed), with the bill's status; gives whether the platform took it.
     */
    public static boolean pushNotReadyToPlatform(String imageNo) {
        return postBillStatus("/notReady", imageNo, null);
    }

    /**
     * Posts the bill of the image number (its bill number, ERP bill id, callback resources) with the status
     * (the bill's own when null) to the platform's path; gives whether the platform took it.
     */
    public static boolean postBillStatus(String path, String imageNo, String status) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("bds_bill", "id,image_no,billno,expense_id,call_back_resource,image_status",
                new QFilter[]{new QFilter("image_no", "=", imageNo)});
        String url = ImcConfigUtil.getBdsConfigValue("erp_image_platform_url");
        if (bill == null || StringUtils.isEmpty(url)) {
            LOGGER.error("推送影像状态失败：影像{}不存在或未配置ERP影像平台地址", imageNo);
            return false;
        }
        JSONObject request = new JSONObject();
        request.put("imageNo", imageNo);
        request.put("billNo", bill.getString("billno"));
        request.put("expenseId", bill.getString("expense_id"));
        request.put("imageStatus", status == null ? bill.getString("image_status") : status);
        request.put("callBackResource", bill.getString("call_back_resource"));
        try {
            JSONObject answer = JSON.parseObject(HttpUtil.doPostJson(url + path, request.toJSONString()));
            LOGGER.info("推送影像状态{}：{}", imageNo, answer);
            return answer.getBooleanValue("success");
        } catch (IOException e) {
            LOGGER.error("推送影像状态失败：" + imageNo, e);
            return false;
        }
    }
}
