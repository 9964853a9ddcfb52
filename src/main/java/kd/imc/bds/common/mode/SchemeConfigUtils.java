/*
 * Finds the image scheme for a bill: first the scheme whose org list holds the bill's org,
 * otherwise the scheme marked for all orgs. A missing bill goes straight to that fallback. When
 * neither scheme exists, the returned SchemeConfig wraps null and reports no manual signing.
 */
package kd.imc.bds.common.mode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 影像方案查找：单据组织所在的方案（费用承担组织 org_list），否则适用全部组织（scope）的方案
 */
public class SchemeConfigUtils {
    public static SchemeConfig getSchemeConfig(long billId) {
        DynamicObject bill = QueryServiceHelper.queryOne("bds_bill", "id,org", new QFilter[]{new QFilter("id", "=", billId)});
        DynamicObject scheme = bill == null ? null : BusinessDataServiceHelper.loadSingle("bds_scheme_config", "id,sign_way",
                new QFilter[]{new QFilter("org_list.fbasedataid", "=", bill.getLong("org"))});
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.loadSingle("bds_scheme_config", "id,sign_way",
                    new QFilter[]{new QFilter("scope", "=", true)});
        }
        return new SchemeConfig(scheme);
    }
}
