package kd.imc.bds.common.service.scheme;

import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 后台配置运维操作
 */
public class BaseConfigService {
    /**
     * Runs an admin operation on the settings: getConfig gives the bds_config value named by param,
     * removeCache drops the cached settings of the type named by param (bds_config when empty). Any
     * other operation does nothing here and gives an empty result.
     */
    public String opera(Object opera, Object param) {
        String p = param == null ? "" : param.toString();
        if ("getConfig".equals(opera)) {
            return ImcConfigUtil.getBdsConfigValue(p);
        }
        if ("removeCache".equals(opera)) {
            ImcConfigUtil.removeCache(p.isEmpty() ? "bds_config" : p);
            return "ok";
        }
        return "";
    }
}
