package kd.imc.bds.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 通用工具
 */
public class CommonUtils {
    /**
     * Whether the text is a whole number (digits, with an optional minus sign).
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+");
    }

    /**
     * The text as a whole number; 0 when it is not one.
     */
    public static int parseIntDefZero(String text) {
        try {
            return isNumeric(text) ? Integer.parseInt(text) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The values of a text holding several, separated by commas (half or full width), semicolons or
     * blanks; none for an empty text.
     */
    public static List<String> getMultiValues(String text) {
        List<String> values = new ArrayList<>();
        for (String value : text == null ? new String[0] : text.split("[,，;；\\s]+")) {
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The value of the first key that holds one (skipEmpty: a non-empty one), as the class; null if none.
     */
    public static <T> T getJsonValue(JSONObject json, Class<T> clazz, boolean skipEmpty, String... keys) {
        for (String key : keys) {
            Object value = json.get(key);
            if (value != null && !(skipEmpty && value.toString().isEmpty())) {
                return json.getObject(key, clazz);
            }
        }
        return null;
    }

    /**
     * The value of the first key that holds one, empty texts included.
     */
    public static <T> T getJsonValue(JSONObject json, Class<T> clazz, String... keys) {
        return getJsonValue(json, clazz, false, keys);
    }
}
