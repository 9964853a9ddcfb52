/*
 * Answers a status query for a scanned bill. It checks that scanBillNo and resource are present,
 * then loads the bds_bill record whose image_no matches. From that record it returns status, bill
 * type, organisation, sign flag and remark, plus the creator's name and phone. For a rejected bill
 * it also returns the name and phone of the user who sent it back.
 */
package kd.imc.bds.formplugin.open.service.operate.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 *@description: 查询影像单据状态
 **/
public class QueryBillStatusService extends AbstractOperateService {

    private static Log LOGGER = LogFactory.getLog(QueryBillStatusService.class);



    @Override
    public ApiResult doBusiness(JSONObject reqObject) {
        // The request is turned into text, logged, then parsed back, and every later field is read
        // from the parsed object.
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("查询影像单据状态接口请求参数："+json);
        JSONObject param = JSONObject.parseObject(json);
        // 校验影像编号
        String billNo = param.getString("scanBillNo");
        // A null or empty scanBillNo fails with PARAM_NULL before any database access.
        if(StringUtils.isEmpty(billNo)) {
            return ApiResult.fail("scanBillNo为空", ErrorType.PARAM_NULL.getCode());
        }
        //校验来源
        String resource = param.getString("resource");
        // This failure is built with failResult, which takes the code first and the message
        // second, unlike ApiResult.fail above.
        if(kd.bos.util.StringUtils.isEmpty(resource)){
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(),"resource为空");
        }

        // The bill is matched on image_no equal to the scanned bill number.
        QFilter imageNoQF = new QFilter("image_no", "=", billNo);

        // 查询后端单据
        DynamicObject obj = QueryServiceHelper.queryOne("bds_bill", "image_status,bill_type.number,bill_type.name,creator,org.name,org.number,sign_flag,backscan_remark,backscan_user", new QFilter[]{imageNoQF});

        // A null result means no bill carries this image number.
        if(obj == null) {
            return ApiResult.fail(ErrorType.IMAGE_NO_EMPTY.getName(), ErrorType.IMAGE_NO_EMPTY.getCode());
        }

        //查询到影像状态
        String imageStatus = obj.getString("image_status");
        //回参组装数据
        JSONObject data = new JSONObject();
        // Each response key takes a string from one selected field, using the same alias as in the
        // select list.
        data.put("imageStatus",imageStatus);
        data.put("billType",obj.getString("bill_type.number"));
        data.put("billTypeName",obj.getString("bill_type.name"));
        data.put("org",obj.getString("org.number"));
        data.put("orgName",obj.getString("org.name"));
        data.put("signFlag",obj.getString("sign_flag"));
        data.put("backscanRemark",obj.getString("backscan_remark"));

        // The creator is stored as a user id, and the name and phone come from the map that
        // UserServiceHelper returns for it.
        long creatorId = obj.getLong("creator");
        Map<String, Object> creatorInfo = UserServiceHelper.getUserInfoByID(creatorId);
        data.put("creator",creatorInfo.get("name"));
        data.put("creatorPhone",creatorInfo.get("phone"));

        //状态：已驳回
        if(imageStatus.equals(BdsBillStatusEnum.STATUS_REJECT.getStatus())){
            //返回驳回人的姓名及手机号
            long backscanUser = obj.getLong("backscan_user");
            // A backscan_user of 0 means no user is recorded, so returnApproverName and
            // returnApproverPhone are left out of the response.
            if(backscanUser != 0){
                Map<String, Object> backScanInfo = UserServiceHelper.getUserInfoByID(backscanUser);
                data.put("returnApproverName",backScanInfo.get("name"));
                data.put("returnApproverPhone",backScanInfo.get("phone"));
            }
        }
        LOGGER.info("影像状态查询接口返回:{}", JSONObject.toJSONString(data));

        return OpenServiceConstant.successResult(data);
    }

    @Override
    public String getOperateType() {
        return null;
    }
}
