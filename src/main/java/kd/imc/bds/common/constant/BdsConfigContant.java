package kd.imc.bds.common.constant;

import kd.bos.dataentity.TypesContainer;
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
     * 开启指定退扫
     */
    public static Boolean openMarkRescan() {
        return isOpen("openMarkRescan");
    }

    /**
     * 影像调阅图片直接用下载地址展示（不经预览服务）
     */
    public static boolean viewImageByDownloadUrl() {
        return isOpen("viewImageByDownloadUrl");
    }

    /**
     * 该格式的文件是否用通用查看器（而非图片查看器）展示：bds_config canShowOther 列出的格式（逗号分隔）
     */
    public static boolean canShowOther(String suffix) {
        String suffixes = ImcConfigUtil.getValue("bds_config", "canShowOther");
        return suffix != null && kd.imc.bds.common.utils.CommonUtils.getMultiValues(suffixes).contains(suffix.toLowerCase());
    }

    /**
     * 影像调阅缩略图按影像的旋转角度旋转
     */
    public static boolean viewImagePicRotation() {
        return isOpen("viewImagePicRotation");
    }

    /**
     * 影像调阅默认查看原影像
     */
    public static boolean isOriginalView() {
        return isOpen("isOriginalView");
    }

    /**
     * 影像调阅的第三方过滤器：bds_config viewImageFilter 配置的类（实现 IViewImageFilter）的实例，未配置为 null
     */
    public static Object viewImageFilter() {
        String className = ImcConfigUtil.getValue("bds_config", "viewImageFilter");
        return className == null || className.isEmpty() ? null : TypesContainer.getOrRegisterSingletonInstance(className);
    }

    private static boolean isOpen(String key) {
        return "1".equals(ImcConfigUtil.getValue("bds_config", key));
    }
}
