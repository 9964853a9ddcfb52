package kd.imc.bds.common.constant;

/**
 * 进项发票类型（bds_invoice.invoice_type 与识别结果 invoiceType 的编码）：编码、名称、是否电子票、是否需查验（增值税类发票）
 */
public enum InputInvoiceTypeEnum {
    ORDINARY_ELECTRON(1L, "增值税电子普通发票", true, true),
    SPECIAL_ELECTRON(2L, "增值税电子专用发票", true, true),
    ORDINARY_PAPER(3L, "增值税普通发票", false, true),
    SPECIAL_PAPER(4L, "增值税专用发票", false, true),
    ORDINARY_ROLL(5L, "增值税普通发票(卷票)", false, true),
    TOLL_ELECTRON(6L, "通行费电子普通发票", true, true),
    GENERAL_PAPER(7L, "通用机打发票", false, false),
    GENERAL_ELECTRON(8L, "通用机打电子发票", true, false),
    MOTOR_INVOICE(9L, "机动车销售统一发票", false, true),
    USEDCAR_INVOICE(10L, "二手车销售统一发票", false, true),
    TRAIN_INVOICE(11L, "火车票", false, false),
    AIR_INVOICE(12L, "航空运输电子客票行程单", false, false),
    TRANSPORT_INVOICE(13L, "客运汽车票", false, false),
    BOAT_INVOICE(14L, "轮船票", false, false),
    TAXI_INVOICE(15L, "出租车票", false, false),
    QUOTA_INVOICE(16L, "定额发票", false, false),
    ROAD_BRIDGE(17L, "过路过桥费发票", false, false),
    TAX_PROOF(18L, "完税证明", false, false),
    HGJKS(19L, "海关缴款书", false, false),
    TRAIN_REFUND(20L, "火车票退票凭证", false, false),
    FINANCIAL_INVOICE(21L, "财政电子票据", true, false),
    OVERSEA_INVOICE(22L, "海外发票", false, false),
    OVERSEA_RECEIPT(23L, "海外收据", false, false),
    ELECTRIC_ORDINARY(24L, "电子发票(普通发票)", true, true),
    ELECTRIC_SPECIAL(25L, "电子发票(增值税专用发票)", true, true),
    AIR_ELE_INVOICE(26L, "电子发票(航空运输电子客票行程单)", true, true),
    TRAIN_ELE_INVOICE(27L, "电子发票(铁路电子客票)", true, true),
    TOLL_ELE_INVOICE(28L, "电子发票(通行费)", true, true),
    USEDCAR_ELE_INVOICE(29L, "电子发票(二手车销售统一发票)", true, true),
    MOTOR_ELE_INVOICE(30L, "电子发票(机动车销售统一发票)", true, true),
    OTHER_INVOICE(31L, "其他发票", false, false);

    private final Long code;
    private final String name;
    private final boolean electric;
    private final boolean check;

    InputInvoiceTypeEnum(Long code, String name, boolean electric, boolean check) {
        this.code = code;
        this.name = name;
        this.electric = electric;
        this.check = check;
    }

    public Long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The type of the code, or null.
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type of the code written as text, or null for a blank or unknown code.
     */
    public static InputInvoiceTypeEnum getInvoiceType(String code) {
        return code == null || !code.trim().matches("\\d+") ? null : getInvoiceType(Long.valueOf(code.trim()));
    }

    /**
     * The type of an invoice platform (AWS) type code, the tax authority's invoice kind code taken by its number
     * ("01" or 1 专票, 4 普票, 10 电子普票, ...), or for a kind without one 100 + its own code (111 火车票, 112 行程单,
     * 118 完税证明, 119 海关缴款书, 120 火车票退票凭证, ...); 0 for a code without a type.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        String code = awsType == null ? "" : awsType.trim();
        InputInvoiceTypeEnum type = code.matches("\\d{1,9}") ? AwsTypes.TYPES.get(Integer.valueOf(code)) : null;
        return type == null ? 0L : type.code;
    }

    private static final class AwsTypes {
        private static final java.util.Map<Integer, InputInvoiceTypeEnum> TYPES = new java.util.HashMap<>();

        static {
            TYPES.put(1, SPECIAL_PAPER);
            TYPES.put(3, MOTOR_INVOICE);
            TYPES.put(4, ORDINARY_PAPER);
            TYPES.put(8, SPECIAL_ELECTRON);
            TYPES.put(10, ORDINARY_ELECTRON);
            TYPES.put(11, ORDINARY_ROLL);
            TYPES.put(14, TOLL_ELECTRON);
            TYPES.put(15, USEDCAR_INVOICE);
            TYPES.put(51, TRAIN_ELE_INVOICE);
            TYPES.put(61, AIR_ELE_INVOICE);
            TYPES.put(81, ELECTRIC_SPECIAL);
            TYPES.put(82, ELECTRIC_ORDINARY);
            // Kinds without a tax authority kind code: 100 + their own code, chosen here, as no caller names theirs.
            TYPES.put(107, GENERAL_PAPER);
            TYPES.put(108, GENERAL_ELECTRON);
            TYPES.put(111, TRAIN_INVOICE);
            TYPES.put(112, AIR_INVOICE);
            TYPES.put(113, TRANSPORT_INVOICE);
            TYPES.put(114, BOAT_INVOICE);
            TYPES.put(115, TAXI_INVOICE);
            TYPES.put(116, QUOTA_INVOICE);
            TYPES.put(117, ROAD_BRIDGE);
            TYPES.put(118, TAX_PROOF);
            TYPES.put(119, HGJKS);
            TYPES.put(120, TRAIN_REFUND);
            TYPES.put(121, FINANCIAL_INVOICE);
            TYPES.put(122, OVERSEA_INVOICE);
            TYPES.put(123, OVERSEA_RECEIPT);
            TYPES.put(128, TOLL_ELE_INVOICE);
            TYPES.put(129, USEDCAR_ELE_INVOICE);
            TYPES.put(130, MOTOR_ELE_INVOICE);
            TYPES.put(131, OTHER_INVOICE);
        }
    }

    /**
     * Whether invoices of the type are electronic; false for an unknown type.
     */
    public static boolean isElectricInvoice(Long code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        return type != null && type.electric;
    }

    /**
     * Whether invoices of the type are checked with the tax authority (the VAT invoices).
     */
    public static boolean needCheck(Long code) {
        InputInvoiceTypeEnum type = getInvoiceType(code);
        return type != null && type.check;
    }

    /**
     * Whether the layout file of an invoice of the type can be generated from its data: the electronic VAT
     * invoices.
     */
    public static boolean canGeneratePdf(Long code) {
        return isElectricInvoice(code) && needCheck(code);
    }

    /**
     * The invoice platform's (AWS) type of the code, as getInvoiceTypeByAwsType reads it; "" for a code
     * without one.
     */
    public static String getAwsType(Long code) {
        for (java.util.Map.Entry<Integer, InputInvoiceTypeEnum> e : AwsTypes.TYPES.entrySet()) {
            if (e.getValue().code.equals(code)) {
                return String.valueOf(e.getKey());
            }
        }
        return "";
    }
}
