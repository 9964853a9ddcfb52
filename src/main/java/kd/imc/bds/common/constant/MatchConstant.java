package kd.imc.bds.common.constant;

/**
 * 匹配常量：影像介质（电子、纸质、纸电待定）
 */
public class MatchConstant {
    public static final String ELE_IMAGE_DES = "电子";
    public static final String PAPER_IMAGE_DES = "纸质";
    public static final String UNDETERMINED_DES = "纸电待定";

    /**
     * The medium of a bill file's ele_image: 1 electronic, 0 paper, anything else undetermined.
     */
    public static String getEleImageDes(String eleImage) {
        if ("1".equals(eleImage)) {
            return ELE_IMAGE_DES;
        }
        return "0".equals(eleImage) ? PAPER_IMAGE_DES : UNDETERMINED_DES;
    }

    /**
     * The medium of an invoice by its type code: electronic or paper; undetermined without a numeric type or
     * with type 0 (none recognised).
     */
    public static String getEleTypeDesByInvoiceType(String invoiceType) {
        if (invoiceType == null || !invoiceType.matches("\\d+") || Long.parseLong(invoiceType) == 0L) {
            return UNDETERMINED_DES;
        }
        return InputInvoiceTypeEnum.isElectricInvoice(Long.valueOf(invoiceType)) ? ELE_IMAGE_DES : PAPER_IMAGE_DES;
    }
}
