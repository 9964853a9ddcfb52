package kd.imc.bds.common.constant;

/**
 * 影像文件（bds_file）常量
 */
public class BdsFileConstant {
    /**
     * 文件类型 file_type
     */
    public enum FileType {
        COVER("cover"),
        INVOICE("invoice"),
        ATTACH("attach");

        private final String key;

        FileType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 退扫状态 rescan_status 的显示文字："1" 需退扫，"2" 已重扫，其他为空
     */
    public static String getRescanStatusDes(String rescanStatus) {
        if ("1".equals(rescanStatus)) {
            return "需退扫";
        }
        if ("2".equals(rescanStatus)) {
            return "已重扫";
        }
        return "";
    }
}
