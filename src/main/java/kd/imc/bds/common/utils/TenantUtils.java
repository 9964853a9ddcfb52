package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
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

    /**
     * The org of a request, {orgId}: the id given, else the org of the org number, else of the tax number,
     * else the current one.
     */
    public static JSONObject getOrgId(Long orgId, String taxNo, String orgNum) {
        Long id = orgId;
        if (id == null || id == 0L) {
            id = RequestContext.get().getOrgId();
            for (String numberOrTaxNo : new String[]{taxNo, orgNum}) {
                id = numberOrTaxNo == null || numberOrTaxNo.isEmpty() ? id : getOrgByNumberOrTaxNo(numberOrTaxNo, id);
            }
        }
        JSONObject result = new JSONObject();
        result.put("orgId", id);
        return result;
    }
}
