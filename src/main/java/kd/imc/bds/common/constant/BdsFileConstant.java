package kd.imc.bds.common.constant;

/**
 * 影像文件（bds_file）常量
 */
public class BdsFileConstant {
    /**
     * 文件类型 file_type
     */
    public enum FileType {
        COVER("cover", "封面"),
        INVOICE("invoice", "发票"),
        ATTACH("attach", "附件");

        private final String key;
        private final String name;

        FileType(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        /**
         * The name of a file type key; the key itself when unknown, "" for none.
         */
        public static String getDisplayName(String key) {
            for (FileType type : values()) {
                if (type.key.equals(key)) {
                    return type.name;
                }
            }
            return key == null ? "" : key;
        }
    }

    /**
     * 采集方式 file_collect_type：1 扫描仪（扫描页面）、2 本地上传（上传页面）、3 接口采集（文件采集接口）、7 收票同步（单据文件）
     */
    public enum FileCollectType {
        SCANNER("1", "扫描仪采集"),
        UPLOAD("2", "本地上传"),
        API("3", "接口采集"),
        RIM("7", "收票同步");

        private final String code;
        private final String name;

        FileCollectType(String code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * The name of a collect type code; the code itself when unknown, "" for none.
         */
        public static String getDisplayName(String code) {
            for (FileCollectType type : values()) {
                if (type.code.equals(code)) {
                    return type.name;
                }
            }
            return code == null ? "" : code;
        }

        /**
         * The collect type of files of the resource: files this system collected (resource collect) are
         * scanned ones, files of any other resource came with a bill.
         */
        public static FileCollectType getFileCollectType(String resource) {
            return "collect".equals(resource) ? SCANNER : RIM;
        }

        /**
         * The value file_collect_type holds for the collect type.
         */
        public String getCode() {
            return code;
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
