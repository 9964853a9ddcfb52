package kd.imc.bds.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 扫描采集常量
 */
public class ScannerConstant {
    /**
     * 可按图片预览、可作抵扣联采集的文件扩展名（小写）
     */
    public static final List<String> IMG_EXT_LIST = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff");
}
