package kd.imc.bds.common.utils;

import kd.imc.bds.common.enums.InvoicePlatformEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统参数工具
 */
public class SysConfigUtils {
    /**
     * Whether the image number is a cover of the K2 workflow: it starts with the prefix set as bds_config
     * k2_cover_prefix (no prefix set: no K2 covers).
     */
    public static boolean isK2Cover(String imageNo) {
        String prefix = ImcConfigUtil.getValue("bds_config", "k2_cover_prefix");
        return StringUtils.isNotEmpty(prefix) && StringUtils.startsWith(imageNo, prefix);
    }

    /**
     * The invoice platform set as bds_config invoice_platform (its name, any case); null when none is set.
     */
    public static InvoicePlatformEnum getInvoicePlatform() {
        String platform = ImcConfigUtil.getValue("bds_config", "invoice_platform");
        for (InvoicePlatformEnum value : InvoicePlatformEnum.values()) {
            if (value.name().equalsIgnoreCase(platform)) {
                return value;
            }
        }
        return null;
    }
}
