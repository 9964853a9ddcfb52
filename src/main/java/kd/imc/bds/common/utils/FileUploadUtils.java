package kd.imc.bds.common.utils;

import java.util.Date;

/**
 * 文件上传工具
 */
public class FileUploadUtils {
    /**
     * 影像文件在附件服务中的存放目录：bds/来源/日期/，如 bds/DKWS/20260105/
     */
    public static String getBdsFileDir(String sub) {
        return "bds/" + sub + "/" + DateUtils.format(new Date(), "yyyyMMdd") + "/";
    }
}
