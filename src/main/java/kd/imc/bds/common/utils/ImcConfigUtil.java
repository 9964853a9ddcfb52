package kd.imc.bds.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 参数配置：invsm_param_configuration 中 config_type 下的 config_key = config_type + "_" + key，按类型缓存
 * (in this server's memory, not in the shared cache that outlives a Host run, whose seed gives the settings anew)
 */
public class ImcConfigUtil {
    private static final String ENTITY = "invsm_param_configuration";
    private static final String BDS_CONFIG = "bds_config";
    private static final int CACHE_SECONDS = 3600;
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static String getValue(String type, String key) {
        Object[] cached = CACHE.get(type);
        JSONObject values;
        if (cached == null || (Long) cached[1] < System.currentTimeMillis()) {
            values = new JSONObject();
            DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "config_type,config_key,config_value",
                    new QFilter[]{new QFilter("config_type", "=", type)});
            for (DynamicObject row : rows) {
                values.put(row.getString("config_key"), row.getString("config_value"));
            }
            CACHE.put(type, new Object[]{values, System.currentTimeMillis() + CACHE_SECONDS * 1000L});
        } else {
            values = (JSONObject) cached[0];
        }
        return values.getString(type + "_" + key);
    }

    /**
     * The config value as a whole number; the default when it is not set or not a number.
     */
    public static int getSizeFromConfig(int defaultSize, String type, String key) {
        String value = getValue(type, key);
        return CommonUtils.isNumeric(value) ? Integer.parseInt(value) : defaultSize;
    }

    public static String getBdsConfigValue(String key) {
        return getValue(BDS_CONFIG, key);
    }

    /**
     * The bds_config value of the key, or the default when it is not set or empty.
     */
    public static String getBdsConfigValueIfEmpty(String key, String defaultValue) {
        String value = getBdsConfigValue(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Replaces the stored bds_config value of the key.
     */
    public static void setNewBdsConfig(String key, String value) {
        String configKey = BDS_CONFIG + "_" + key;
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("config_type", "=", BDS_CONFIG),
                new QFilter("config_key", "=", configKey)});
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        object.set("config_type", BDS_CONFIG);
        object.set("config_key", configKey);
        object.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[]{object});
        removeCache(BDS_CONFIG);
    }

    public static void removeCache(String type) {
        CACHE.remove(type);
    }
}
