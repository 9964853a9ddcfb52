package kd.imc.bds.common.constant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 影像文件常量：影像类型（1 封面、2 电子发票、3 纸质发票、4 附件、5 海外发票）与文件格式（1 pdf、2 图片、3 xml、4 ofd、5 其他）
 */
public class FileContant {
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff");
    private static final Map<String, String> FILE_TYPE_DES = new HashMap<>();

    static {
        FILE_TYPE_DES.put("1", "封面");
        FILE_TYPE_DES.put("2", "电子发票");
        FILE_TYPE_DES.put("3", "纸质发票");
        FILE_TYPE_DES.put("4", "附件");
        FILE_TYPE_DES.put("5", "海外发票");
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
        return extension != null && IMAGE_EXTENSIONS.contains(extension.toLowerCase());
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
}
