package kd.imc.bds.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 金额工具
 */
public class BigDecimalUtil {
    /**
     * The amount of a text; 0 for an empty one.
     */
    public static BigDecimal transDecimal(String text) {
        return text == null || text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }

    /**
     * The amount of a value: a number as it is, anything else by its text; 0 for null.
     */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : transDecimal(value == null ? null : value.toString());
    }

    /**
     * Two decimals, e.g. 12.5 gives "12.50"; "" for null.
     */
    public static String format(BigDecimal amount) {
        return amount == null ? "" : amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Two decimals with thousands separators, e.g. 1234.5 gives "1,234.50".
     */
    public static String decimalFormat(BigDecimal amount) {
        return new DecimalFormat("#,##0.00").format(amount);
    }

    /**
     * Whether the text is a number, e.g. "12", "-3.50"; false for an empty text or a date.
     */
    public static boolean isNumber(String text) {
        return text != null && text.trim().matches("-?\\d+(\\.\\d+)?");
    }
}
