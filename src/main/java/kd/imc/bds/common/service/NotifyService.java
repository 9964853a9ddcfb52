package kd.imc.bds.common.service;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformK2ServiceImpl;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 影像就绪通知：单据影像齐全后通知 K2 影像平台（bds_config k2_image_platform_url，未配置时不通知）
 */
public class NotifyService {
    private static final Log LOGGER = LogFactory.getLog(NotifyService.class);

    /**
     * After a request for an added scan: tells the platform that the images are ready for the bills that do
     * not wait for one.
     */
    public static void notifyWhenAddComplete(List<Long> billIds) {
        notifyReady(billIds, bill -> !BdsBillStatusEnum.STATUS_WAITING_ADD.getStatus().equals(bill.getString("image_status")));
    }

    /**
     * After the open API submitted the bills' images: tells the platform that they are ready.
     */
    public static void notifyWhenOpenSubmitErp(List<Long> billIds) {
        notifyReady(billIds, bill -> true);
    }

    private static void notifyReady(List<Long> billIds, Predicate<DynamicObject> ready) {
        if (billIds == null || billIds.isEmpty() || StringUtils.isEmpty(ImcConfigUtil.getBdsConfigValue("k2_image_platform_url"))) {
            return;
        }
        for (DynamicObject bill : QueryServiceHelper.query("bds_bill", "id,image_no,image_status", new QFilter[]{new QFilter("id", "in", billIds)})) {
            if (ready.test(bill)) {
                LOGGER.info("通知影像就绪{} {}", bill.getString("image_no"), new ImagePlatformK2ServiceImpl()
                        .pushImageReadyToImagePlatform(Collections.<String, Object>singletonMap("imageNo", bill.getString("image_no"))));
            }
        }
    }
}
