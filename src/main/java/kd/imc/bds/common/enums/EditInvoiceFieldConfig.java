/*
 * An immutable description of one field on the invoice edit page. It links a key in the invoice
 * JSON (number) to a page field and to the value type clazz that field holds, and all six values
 * are fixed by the constructor.
 */
package kd.imc.bds.common.enums;

/**
 * 发票编辑页的一个字段：发票 JSON 中的字段名（number）、名称、值类型、页面字段（field）、是否必填、是否可编辑
 */
public class EditInvoiceFieldConfig {
    private final String number;
    private final String name;
    private final Class<?> clazz;
    private final String field;
    private final boolean mustInput;
    private final boolean canEdit;

    public EditInvoiceFieldConfig(String number, String name, Class<?> clazz, String field, boolean mustInput, boolean canEdit) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
        this.field = field;
        this.mustInput = mustInput;
        this.canEdit = canEdit;
    }

    public String getNumber() {
        return number;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getField() {
        return field;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
