package kd.imc.bds.common.utils;

/**
 * 金额工具
 */
public class BigDecimalUtil {
    /**
     * Whether the text is a number, e.g. "12", "-3.50"; false for an empty text or a date.
     */
    public static boolean isNumber(String text) {
        return text != null && text.trim().matches("-?\\d+(\\.\\d+)?");
    }
}
