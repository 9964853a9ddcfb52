package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * Stand-in for the platform's open API plug-in: the host calls doCustomService with the request of an
 * API registered for the plug-in (Host's api: action).
 */
public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
