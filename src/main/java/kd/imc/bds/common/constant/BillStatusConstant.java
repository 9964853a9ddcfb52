package kd.imc.bds.common.constant;

import java.util.Arrays;

import kd.imc.bds.common.enums.BdsBillStatusEnum;

/**
 * 影像处理进度：五步（收单、识别、匹配、签收、提交ERP），由处理状态 handle_status 与影像状态得出。
 * handle_status：1 待处理，2 识别失败，3 识别中，4 识别完成，5 待匹配，6 匹配失败，7 已登记，8 已签收
 */
public class BillStatusConstant {
    /**
     * "0" when the handle status is a failure (recognition or matching failed), else "1".
     */
    public static String isFail(String handleStatus) {
        return "2".equals(handleStatus) || "6".equals(handleStatus) ? "0" : "1";
    }

    /**
     * The step the bill is at, 1 to 5: a status pushed to the ERP is step 5, a failed push step 4 (step 5
     * not passed), else the handle status decides.
     */
    public static int getStep(String imageStatus, String handleStatus) {
        BdsBillStatusEnum status = BdsBillStatusEnum.getStatus(imageStatus);
        if (status != null && status.name().contains("SUBMIT_ERP")) {
            return status.name().endsWith("_FAIL") ? 4 : 5;
        }
        if ("8".equals(handleStatus)) {
            return 4;
        }
        if (Arrays.asList("5", "6", "7").contains(handleStatus)) {
            return 3;
        }
        return Arrays.asList("2", "3", "4").contains(handleStatus) ? 2 : 1;
    }
}
