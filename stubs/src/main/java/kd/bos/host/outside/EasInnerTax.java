package kd.bos.host.outside;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

/**
 * Replacement of the EAS inner-trade lookup (setting eas_inner_tax_url): /innerTaxNos answers the tax
 * numbers of the group's own companies, comma-separated, from the rows eas_inner_company (tax_no) that
 * the seed gives this outside system.
 */
public class EasInnerTax extends OutsideServer {
    public static final EasInnerTax INSTANCE = new EasInnerTax();

    @Override
    protected String settingKey() {
        return "eas_inner_tax_url";
    }

    @Override
    protected JSONObject answer(String path, JSONObject request) {
        JSONObject answer = new JSONObject();
        boolean known = "/innerTaxNos".equals(path);
        List<String> taxNos = new ArrayList<>();
        for (DynamicObject company : DataStore.rows("eas_inner_company")) {
            taxNos.add(company.getString("tax_no"));
        }
        answer.put("success", known);
        answer.put("data", known ? String.join(",", taxNos) : null);
        return answer;
    }
}
