/*
 * Handles an external image query identified by billImageNo, billNo or both. When billNo is given,
 * the bill id is looked up in bds_bill. ImageQueryService.queryImageInfo then receives the image
 * number, that id (null if not found) and an empty third argument, and its data is returned as a
 * success result.
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.query.ImageQueryService;

import org.apache.commons.lang3.StringUtils;

/**
 * 影像查询外部接口
 *
 */
public class QueryImageOpenService implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(QueryImageOpenService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        try {
            if ( params == null || params.isEmpty() ) {
                return OpenServiceConstant.failResult(ErrorType.PARAM_NULL);
            }

            JSONObject paramJson = JSONObject.parseObject(SerializationUtils.toJsonString(params));
            LOGGER.info("【发票云API】影像查询，请求信息：{}", paramJson.toJSONString());

            // 获取参数
            String imageNo = paramJson.getString("billImageNo");

            String billNo = paramJson.getString("billNo");
            // At least one identifier is required; a billNo that matches no bill is not rejected,
            // so with a blank image number queryImageInfo gets neither value.
            if (StringUtils.isBlank(imageNo) && StringUtils.isBlank(billNo)) {
                return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(),"影像编码和单据编号不能都为空。");
            }

            Long billId = null;
            if (StringUtils.isNotBlank(billNo)) {
                // 根据billno查询单据id
                QFilter filter = new QFilter("billno", "=",billNo);
                DynamicObject billInfo = QueryServiceHelper.queryOne("bds_bill", "id,billno,image_no", new QFilter[]{filter});
                if (billInfo != null) {
                    billId = billInfo.getLong("id");
                }
            }

            // 查询影像信息
            JSONObject data = ImageQueryService.queryImageInfo(imageNo, billId, "");

            return OpenServiceConstant.successResult(data);

        } catch (Exception e) {
            // Any exception, whether from parsing, the bill lookup or queryImageInfo, becomes a
            // FAIL result carrying the exception message.
            LOGGER.info("【发票云API】影像查询错误：{}", e);
            return OpenServiceConstant.failResult(ErrorType.FAIL.getCode(), "失败信息：" + e.getMessage());
        }
    }

}
