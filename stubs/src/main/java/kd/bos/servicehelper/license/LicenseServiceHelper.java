package kd.bos.servicehelper.license;

import java.util.Date;

/**
 * Stand-in for the platform's licence service. It holds no licence and verifies no licence file: every
 * check refuses.
 */
public class LicenseServiceHelper {
    /**
     * Whether the tenant holds the licence of this product group.
     */
    public static boolean hasLicense(Long groupId) {
        return false;
    }

    /**
     * The expiry of the product group's licence; null when none is held.
     */
    public static Date getLicenseExpire(Long groupId) {
        return null;
    }

    /**
     * The content of a signed licence file, once its signature is verified; null when refused.
     */
    public static String verifyLicenseFile(String licenseText) {
        return null;
    }
}
