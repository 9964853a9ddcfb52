package kd.imc.bds.common.utils;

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
}
