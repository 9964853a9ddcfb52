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
     * 采集方式 file_collect_type：本系统采集（resource collect）的文件为 "1"，随单据从来源系统同步的文件为 "7"
     */
    public enum FileCollectType {
        COLLECT("1"),
        BILL_SYNC("7");

        private final String displayName;

        FileCollectType(String displayName) {
            this.displayName = displayName;
        }

        /**
         * The collect type of files of the resource: files of any other resource came with a bill.
         */
        public static FileCollectType getFileCollectType(String resource) {
            return "collect".equals(resource) ? COLLECT : BILL_SYNC;
        }

        /**
         * The value file_collect_type shows the collect type by.
         */
        public String getDisplayName() {
            return displayName;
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
