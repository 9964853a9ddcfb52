package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's code rule service. No code rule is configured on this host, so it gives
 * no number and callers fall back to their own.
 */
public class CodeRuleServiceHelper {
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return null;
    }
}
