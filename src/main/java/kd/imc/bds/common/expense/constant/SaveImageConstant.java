package kd.imc.bds.common.expense.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 影像保存常量：影像来源（采集方式）
 */
public class SaveImageConstant {
    private static final Map<String, String> RESOURCE_DES = new HashMap<>();

    static {
        RESOURCE_DES.put("collect", "影像采集");
        RESOURCE_DES.put("REG_SDJ", "收单机采集");
        RESOURCE_DES.put("resource_rim", "收票同步");
    }

    /**
     * The name of a source; an unknown source as its code, none as 未知来源.
     */
    public static String getResourceDes(String resource) {
        if (resource == null || resource.isEmpty()) {
            return "未知来源";
        }
        return RESOURCE_DES.getOrDefault(resource, resource);
    }
}
