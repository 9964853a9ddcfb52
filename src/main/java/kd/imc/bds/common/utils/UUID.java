package kd.imc.bds.common.utils;

import java.security.SecureRandom;
import java.util.Date;

/**
 * 批次号工具
 */
public class UUID {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A batch number: the time to the millisecond and four random digits, e.g. 202612160830151234567.
     */
    public static String getBatchNumber() {
        return DateUtils.format(new Date(), "yyyyMMddHHmmssSSS") + String.format("%04d", RANDOM.nextInt(10000));
    }
}
