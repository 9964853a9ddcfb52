/*
 * Holds two separate three-value status sets, sync and running. Both use the codes 0 to 2, so the
 * meaning of a code depends on which set its column stores.
 */
package kd.imc.bds.common.constant;

/**
 * 影像迁移（数据源）批次的同步状态与运行状态
 */
public class NewMigrationConstant {
    public static final String SYN_STATUS_WAIT = "0";
    public static final String SYN_STATUS_SUCCESS = "1";
    public static final String SYN_STATUS_FAIL = "2";

    public static final String RUNNING_STATUS_WAIT = "0";
    public static final String RUNNING_STATUS_RUNNING = "1";
    public static final String RUNNING_STATUS_END = "2";
}
