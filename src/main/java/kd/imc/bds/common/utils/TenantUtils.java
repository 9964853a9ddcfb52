package kd.imc.bds.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织工具
 */
public class TenantUtils {
    /**
     * 按组织编码或税号找组织 id；找不到时给 defaultOrgId
     */
    public static Long getOrgByNumberOrTaxNo(String numberOrTaxNo, Long defaultOrgId) {
        QFilter filter = new QFilter("number", "=", numberOrTaxNo).or(new QFilter("tax_no", "=", numberOrTaxNo));
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        return org == null ? defaultOrgId : Long.valueOf(org.getLong("id"));
    }
}
