/*
 * Holds one item of a file preview: its label, its value once found, the json key or keys it is
 * read from, and how that value is treated. Items are built with their keys and setValue fills the
 * value later. getDealFunc is kept out of fastjson in both directions, so only the data fields go
 * into json.
 */
package kd.imc.bds.common.preview;

import java.util.function.Function;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 文件预览的一项展示内容：名称、值，及取值的 json 键（逗号分隔的为同义键，取第一个有值的）、值类型（1 日期，3 由处理函数转换）
 */
public class FileInfoBean {
    private String displayName;
    private String value;
    private String fieldKey;
    private String valueType;
    /**
     * Set only by the function constructor; null on items built any other way.
     */
    private Function<Object, Object> dealFunc;

    public FileInfoBean() {
    }

    public FileInfoBean(String displayName, String value, String fieldKey) {
        this.displayName = displayName;
        this.value = value;
        this.fieldKey = fieldKey;
    }

    /**
     * An item whose value the function makes from the json value (value type 3).
     */
    public FileInfoBean(String displayName, String fieldKey, Function<Object, Object> dealFunc) {
        // Chains with "" as the value, so a function item starts with an empty value rather than
        // null.
        this(displayName, "", fieldKey);
        this.valueType = "3";
        this.dealFunc = dealFunc;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    @JSONField(serialize = false, deserialize = false)
    public Function<Object, Object> getDealFunc() {
        return dealFunc;
    }
}
