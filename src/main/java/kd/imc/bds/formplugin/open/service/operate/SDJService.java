package kd.imc.bds.formplugin.open.service.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;

public interface SDJService {


    /**
     * 收单机接口业务处理
     * @param param 请求数据
     * @return 处理结果
     */
    ApiResult doSDJBusiness(JSONObject param);
}
