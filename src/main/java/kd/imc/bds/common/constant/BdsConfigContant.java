package kd.imc.bds.common.constant;

import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 影像系统开关：bds_config 中同名参数为 "1" 时开启
 */
public class BdsConfigContant {
    /**
     * 开启人工签收方式
     */
    public static boolean openManualBillSignWay() {
        return isOpen("openManualBillSignWay");
    }

    /**
     * 显示人工签收按钮（不校验影像方案和影像状态）
     */
    public static boolean showManualSignBillBtn() {
        return isOpen("showManualSignBillBtn");
    }

    /**
     * 扫描上传后匹配（多影像明细）
     */
    public static boolean scanUploadMatch() {
        return isOpen("scanUploadMatch");
    }

    /**
     * 单元测试环境（bds_config 的 isUnitTest 为 "1"）
     */
    public static boolean isUnitTest() {
        return isOpen("isUnitTest");
    }

    private static boolean isOpen(String key) {
        return "1".equals(ImcConfigUtil.getValue("bds_config", key));
    }
}
