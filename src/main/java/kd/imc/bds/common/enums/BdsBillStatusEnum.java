package kd.imc.bds.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 影像单据状态（bds_bill.image_status 的数字编码）
 */
public enum BdsBillStatusEnum {
    STATUS_CANCEL("0", "已作废"),
    STATUS_WAITING("1", "待收单"),
    STATUS_SUBMIT("2", "已提交"),
    STATUS_REJECT("3", "已驳回"),
    STATUS_RESUBMIT("4", "重新提交"),
    STATUS_SIGN_FAIL("5", "签收失败"),
    STATUS_RE_SIGN_FAIL("9", "重新签收失败"),
    STATUS_SUBMIT_ERP_SUCCESS("10", "提交ERP成功"),
    STATUS_SUBMIT_ERP_FAIL("11", "提交ERP失败"),
    STATUS_ALL_READY("12", "影像已就绪"),
    STATUS_SIGN_SUCCESS("13", "签收成功"),
    STATUS_RE_SIGN_SUCCESS("14", "重新签收成功"),
    STATUS_RE_SUBMIT_ERP_FAIL("15", "重新提交ERP失败"),
    STATUS_RE_SUBMIT_ERP_SUCCESS("16", "重新提交ERP成功"),
    STATUS_AUDIT_SUCCESS("18", "审核通过"),
    STATUS_WAITING_ADD("19", "待补扫"),
    STATUS_ADD_SUBMIT_ERP_SUCCESS("20", "补扫提交ERP成功"),
    STATUS_ADD_SUBMIT_ERP_FAIL("21", "补扫提交ERP失败"),
    STATUS_ADD_SUBMIT("22", "补扫已提交");

    private final String status;
    private final String name;

    BdsBillStatusEnum(String status, String name) {
        this.status = status;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    /**
     * The status of the code, or null for an unknown code.
     */
    public static BdsBillStatusEnum getStatus(String status) {
        for (BdsBillStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 影像已提交（可退扫重扫）的状态：已提交、重新提交、补扫已提交
     */
    public static boolean scan(String status) {
        return Arrays.asList(STATUS_SUBMIT, STATUS_RESUBMIT, STATUS_ADD_SUBMIT).contains(getStatus(status));
    }

    /**
     * 退回待重扫的状态：已驳回、签收失败、重新签收失败
     */
    public static boolean rescan(String status) {
        return Arrays.asList(STATUS_REJECT, STATUS_SIGN_FAIL, STATUS_RE_SIGN_FAIL).contains(getStatus(status));
    }

    /**
     * 可补改的状态：提交ERP成功（含重新提交、补扫提交）和审核通过
     */
    public static List<BdsBillStatusEnum> getStatusOfSupplementList() {
        return Arrays.asList(STATUS_SUBMIT_ERP_SUCCESS, STATUS_RE_SUBMIT_ERP_SUCCESS, STATUS_ADD_SUBMIT_ERP_SUCCESS,
                STATUS_AUDIT_SUCCESS);
    }

    /**
     * 可人工签收的状态：已提交、重新提交、签收失败、重新签收失败
     */
    public static boolean canManual(String status) {
        return Arrays.asList(STATUS_SUBMIT, STATUS_RESUBMIT, STATUS_SIGN_FAIL, STATUS_RE_SIGN_FAIL).contains(getStatus(status));
    }

    /**
     * 可提交影像（开放接口匹配）的状态：未推送ERP、未签收成功、未作废的状态，无状态也可
     */
    public static boolean canSubmit(String status) {
        return status == null || status.isEmpty() || Arrays.asList(STATUS_WAITING, STATUS_SUBMIT, STATUS_REJECT, STATUS_RESUBMIT,
                STATUS_SIGN_FAIL, STATUS_RE_SIGN_FAIL, STATUS_ALL_READY, STATUS_WAITING_ADD, STATUS_ADD_SUBMIT).contains(getStatus(status));
    }

    /**
     * 可审核通过（归档）的状态：提交ERP成功（含重新提交、补扫提交）
     */
    public static boolean canAuditStatus(String status) {
        return Arrays.asList(STATUS_SUBMIT_ERP_SUCCESS, STATUS_RE_SUBMIT_ERP_SUCCESS, STATUS_ADD_SUBMIT_ERP_SUCCESS)
                .contains(getStatus(status));
    }

    /**
     * 可要求补扫的状态：与可补改的状态相同
     */
    public static boolean canAddscan(String status) {
        return getStatusOfSupplementList().contains(getStatus(status));
    }
}
