package kd.imc.bds.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 控件样式工具
 */
public class FieldTypeUtils {
    /**
     * Sets the control's fore colour, a CSS colour such as rgb(187, 187, 187).
     */
    public static void setForeColor(IFormView view, String key, String color) {
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("fc", color);
        view.updateControlMetadata(key, metadata);
    }
}
