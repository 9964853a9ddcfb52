package kd.imc.bds.common.constant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 影像文件常量：影像类型（1 封面、2 电子发票、3 纸质发票、4 附件、5 海外发票）与文件格式（1 pdf、2 图片、3 xml、4 ofd、5 其他）；
 * 节点状态，处理状态 deal_status："1" 识别中，"2" 上传失败，"3" 识别成功，"4" 识别失败，"5" 已处理
 */
public class FileContant {
    /**
     * 节点状态的简短说明
     */
    public static final Map<String, String> STATUS_DES_MAP = new HashMap<>();

    /**
     * 封面节点状态对应的提示：[根节点状态, 根节点说明, 根节点完整说明（imageStatusName 替换为单据状态名）, 封面节点状态]
     */
    public static final Map<String, String[]> COVER_TIPS_MAP = new HashMap<>();

    private static final List<String> PAGED_SUFFIX = Arrays.asList("pdf", "ofd");
    private static final Map<String, String> FILE_TYPE_DES = new HashMap<>();

    static {
        STATUS_DES_MAP.put("1", "识别中");
        STATUS_DES_MAP.put("2", "上传失败");
        STATUS_DES_MAP.put("3", "识别成功");
        STATUS_DES_MAP.put("4", "识别失败");
        STATUS_DES_MAP.put("6", "封面重复采集");
        STATUS_DES_MAP.put("7", "单据不存在");
        STATUS_DES_MAP.put("12", "编号重复，文件补充");
        STATUS_DES_MAP.put("16", "单据不允许采集");
        COVER_TIPS_MAP.put("6", new String[]{"6", "封面重复采集", "影像单据状态为【imageStatusName】，请勿重复采集。", "5"});
        COVER_TIPS_MAP.put("7", new String[]{"7", "单据不存在", "待签收单据列表无当前单据数据，请确认单据业务单据状态是否为已提交状态。", "5"});
        COVER_TIPS_MAP.put("12", new String[]{"12", "编号重复，文件补充", "", "5"});
        FILE_TYPE_DES.put("1", "封面");
        FILE_TYPE_DES.put("2", "电子发票");
        FILE_TYPE_DES.put("3", "纸质发票");
        FILE_TYPE_DES.put("4", "附件");
        FILE_TYPE_DES.put("5", "海外发票");
        COVER_TIPS_MAP.put("16", new String[]{"16", "单据不允许采集", "影像单据状态为【imageStatusName】，当前扫描点不允许采集。", "5"});
    }

    /**
     * Whether files of the suffix count as collected pages (PDF, OFD and images), their count kept in
     * pagenum.
     */
    public static boolean hasPageNum(String suffix) {
        return suffix != null && (PAGED_SUFFIX.contains(suffix.toLowerCase())
                || isImage(suffix));
    }

    /**
     * Whether the image type is an invoice (electronic, paper or overseas).
     */
    public static boolean isInvoice(String type) {
        return "2".equals(type) || "3".equals(type) || "5".equals(type);
    }

    /**
     * The name of the image type; 其他 for an unknown one.
     */
    public static String getFileTypeDes(String type) {
        return FILE_TYPE_DES.getOrDefault(type, "其他");
    }

    /**
     * Whether the address is one of the system's own icons (a static path), not a stored file.
     */
    public static boolean isIconPicture(String url) {
        return url != null && (url.startsWith("/icons/") || url.startsWith("/kingdee/imc/images/"));
    }

    /**
     * Whether the extension (any case) is a picture's.
     */
    public static boolean isImage(String extension) {
        return extension != null && ScannerConstant.IMG_EXT_LIST.contains(extension.toLowerCase());
    }

    /**
     * The file format code of an extension: 1 pdf, 2 picture, 3 xml, 4 ofd, 5 anything else.
     */
    public static String getFileType(String extension) {
        String ext = extension == null ? "" : extension.toLowerCase();
        if ("pdf".equals(ext)) {
            return "1";
        }
        if (isImage(ext)) {
            return "2";
        }
        if ("xml".equals(ext)) {
            return "3";
        }
        return "ofd".equals(ext) ? "4" : "5";
    }

    /**
     * The extension (lower case) of a file's original type, given as an extension (".pdf", "PDF") or a
     * media type ("image/jpeg" gives "jpeg"); "" for none.
     */
    public static String getFileExtension(String originalType) {
        if (originalType == null) {
            return "";
        }
        String type = originalType.trim().toLowerCase();
        return type.substring(Math.max(type.lastIndexOf('/'), type.lastIndexOf('.')) + 1);
    }
}
