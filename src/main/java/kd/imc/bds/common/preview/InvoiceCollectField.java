/*
 * Builds, for one invoice type, the list of preview items to fill in for an invoice. The type
 * label comes first, then that type's view fields from ViewImageFieldEnum, then extra items for
 * vehicle and oversea types. Each call returns a fresh list, so filling it in changes no shared
 * state.
 */
package kd.imc.bds.common.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.ViewImageField;
import kd.imc.bds.common.enums.ViewImageFieldEnum;

/**
 * 文件预览中各类发票展示的字段：发票类型，影像调阅的发票字段，机动车和二手车发票加购方证件号码，海外票据加境内外
 */
public class InvoiceCollectField {
    /**
     * 金额字段（两位小数展示）
     */
    public static final List<String> AMOUNT_FIELD_LIST = Arrays.asList("invoiceAmount", "totalTaxAmount", "totalAmount");

    private static final List<InputInvoiceTypeEnum> ID_NO_TYPES = Arrays.asList(InputInvoiceTypeEnum.MOTOR_INVOICE,
            InputInvoiceTypeEnum.USEDCAR_INVOICE, InputInvoiceTypeEnum.MOTOR_ELE_INVOICE, InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE);
    private static final List<InputInvoiceTypeEnum> OVERSEA_TYPES = Arrays.asList(InputInvoiceTypeEnum.OVERSEA_INVOICE,
            InputInvoiceTypeEnum.OVERSEA_RECEIPT);

    /**
     * The fields shown for an invoice of the type, without values, in a new list.
     */
    public static List<FileInfoBean> getInvoiceField(Long invoiceType) {
        // Null when the code matches no type; neither extra list then adds anything, and the label
        // item falls back to the json's own value.
        InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
        List<FileInfoBean> fields = new ArrayList<>();
        // the json's own type code may be another system's: the name is that of the type given
        fields.add(new FileInfoBean("发票类型", "invoiceType", value -> type == null ? value : type.getName()));
        for (ViewImageField field : ViewImageFieldEnum.getInvoiceViewFields(invoiceType)) {
            // The type is already the first item, so a view field with the same number is skipped
            // rather than shown twice.
            if (!ViewImageFieldEnum.INVOICE_TYPE.getNumber().equals(field.getNumber())) {
                FileInfoBean bean = new FileInfoBean(field.getName(), "", field.getNumber());
                // Date fields get type "1"; all other fields keep a null type and show the raw
                // value.
                bean.setValueType(field.getClazz() == Date.class ? "1" : null);
                fields.add(bean);
            }
        }
        if (ID_NO_TYPES.contains(type)) {
            fields.add(new FileInfoBean("购方身份证号码/组织机构代码", "", "customerIdentityNum,customerIdNo"));
        }
        if (OVERSEA_TYPES.contains(type)) {
            fields.add(new FileInfoBean("境内外", "", "internationalFlag"));
        }
        return fields;
    }
}
