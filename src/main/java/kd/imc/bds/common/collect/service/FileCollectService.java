package kd.imc.bds.common.collect.service;

/**
 * 影像采集服务
 */
public class FileCollectService {
    /**
     * The sources whose files are scanned (PC collection and the acquisition machine), which may be marked for
     * rescanning.
     */
    public static String[] getScanResourceArr() {
        return new String[]{"collect", "REG_SDJ"};
    }
}
