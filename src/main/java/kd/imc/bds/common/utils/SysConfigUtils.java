package kd.imc.bds.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.imc.bds.common.enums.InvoicePlatformEnum;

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
     * The invoice platform in use: AWS when bds_config invoice_platform is "aws", else this system's (rim).
     */
    public static InvoicePlatformEnum getInvoicePlatform() {
        return InvoicePlatformEnum.AWS.getCode().equals(ImcConfigUtil.getValue("bds_config", "invoice_platform"))
                ? InvoicePlatformEnum.AWS : InvoicePlatformEnum.RIM;
    }
}
