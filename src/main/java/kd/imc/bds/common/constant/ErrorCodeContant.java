/*
 * Holds four shared ErrorCode constants for looking up a bill by its image number. Each message
 * has a {0} placeholder for that number, and callers compare by reference to these instances.
 */
package kd.imc.bds.common.constant;

import kd.bos.exception.ErrorCode;

/**
 * 影像单据查询的错误码（按引用比较）
 */
public class ErrorCodeContant {
    public static final ErrorCode BILL_NOTEXISTS = new ErrorCode("bds.bill.notexists", "影像编号{0}的单据不存在");
    public static final ErrorCode BILL_CANCEL = new ErrorCode("bds.bill.cancel", "影像编号{0}的单据已作废");
    public static final ErrorCode BILL_SUBMITED = new ErrorCode("bds.bill.submited", "影像编号{0}的单据已提交");
    public static final ErrorCode BILL_SCAN_NOT_ALLOW = new ErrorCode("bds.bill.scannotallow", "影像编号{0}的单据不允许在当前扫描点采集");
}
