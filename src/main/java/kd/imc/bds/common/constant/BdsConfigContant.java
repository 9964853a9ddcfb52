package kd.imc.bds.common.constant;

import kd.bos.dataentity.TypesContainer;
import kd.imc.bds.common.utils.CommonUtils;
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
     * 采集树按单据分组显示
     */
    public static boolean scanTreeShowType() {
        return isOpen("scanTreeShowType");
    }

    /**
     * 允许无封面保存
     */
    public static boolean noCoverSave() {
        return isOpen("noCoverSave");
    }

    /**
     * 允许采集其他单据的封面
     */
    public static boolean scanOtherCover() {
        return isOpen("scanOtherCover");
    }

    /**
     * 开启多页封面（连续同号封面合为一份）
     */
    public static boolean openMultiCover() {
        return isOpen("openMultiCover");
    }

    /**
     * 显示图片锐化选项
     */
    public static boolean showSharpenImage() {
        return isOpen("showSharpenImage");
    }

    /**
     * 扫描、上传的影像放到选中文件之后
     */
    public static boolean openScanImageToPosition() {
        return isOpen("openScanImageToPosition");
    }

    /**
     * 开启全球发票采集
     */
    public static boolean openGlobalInvoice() {
        return isOpen("openGlobalInvoice");
    }

    /**
     * 开启单据附件退扫（同步生成的附件受保护）
     */
    public static boolean openBillAttachRescan() {
        return isOpen("openBillAttachRescan");
    }

    /**
     * 批量旋转勾选的图片
     */
    public static boolean isBatchRotation() {
        return isOpen("isBatchRotation");
    }

    /**
     * 关闭采集树按封面分组排序
     */
    public static boolean closeScanSortFileList() {
        return isOpen("closeScanSortFileList");
    }

    /**
     * 单据附件需要签收
     */
    public static boolean openBillAttachNeedSign() {
        return isOpen("openBillAttachNeedSign");
    }

    /**
     * 单元测试模式（校验全部错误码的状态映射）
     */
    public static boolean isUnitTest() {
        return isOpen("isUnitTest");
    }

    /**
     * 采集树预览方式："1" 全部用下载地址，"2" 图片用下载地址，其他用附件预览
     */
    public static String scanPreviewDownUrl() {
        return ImcConfigUtil.getValue("bds_config", "scanPreviewDownUrl");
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

    /**
     * Whether the values of the config (separated by commas, semicolons or blanks) hold the key, e.g.
     * "a,b" holds "b"; an empty config holds nothing.
     */
    public static boolean containKey(String config, String key) {
        return CommonUtils.getMultiValues(config).contains(key);
    }

    /**
     * Whether the pushed bills of the bill type are kept as image bills (bds_config needSavePushExpenseType
     * lists the types)
     */
    public static boolean needSavePushExpenseType(String expenseType) {
        return containKey(ImcConfigUtil.getValue("bds_config", "needSavePushExpenseType"), expenseType);
    }

    /**
     * Whether the saved images of the bill type take their attachments from the bill's attachment panel
     * (bds_config needAttachType lists the types)
     */
    public static boolean needAttachType(String billType) {
        return containKey(ImcConfigUtil.getValue("bds_config", "needAttachType"), billType);
    }

    private static boolean isOpen(String key) {
        return "1".equals(ImcConfigUtil.getValue("bds_config", key));
    }

    /**
     * 影像匹配完成后通知第三方的地址（bds_config 参数名）
     */
    public static final String MATCH_NOTIFY_URL = "MATCH_NOTIFY_URL";
}
