package kd.imc.bds.common.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 影像方案（bds_scheme_config）：签收方式 sign_way 为 "2" 时人工签收
 */
public class SchemeConfig {
    private final DynamicObject scheme;

    SchemeConfig(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /**
     * Whether the scheme signs manually; false without a scheme.
     */
    public Boolean openManualBillSignWay() {
        return scheme != null && "2".equals(scheme.getString("sign_way"));
    }
}
