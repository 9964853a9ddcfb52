/*
 * Narrows a bill list before its data loads, using filter rules stored as JSON in the bds_config
 * setting bill_list_filter_val. The rules are keyed by the list's identify form id. An unset
 * setting, or a form with no entry, leaves the list unfiltered.
 */
package kd.imc.bds.formplugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

//过滤单据列表
public class BillFilterPlugin extends AbstractListPlugin {

    private static Log LOGGER = LogFactory.getLog(BillFilterPlugin.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //单据过滤参数
        String billFilterVal = ImcConfigUtil.getValue("bds_config", "bill_list_filter_val");
        if (StringUtils.isNotEmpty(billFilterVal)) {
            JSONObject config = JSONObject.parseObject(billFilterVal);
            String identifyFormId = this.getView().getFormShowParameter().getIdentifyFormId();

            // Each array entry supplies property, cp and value for one QFilter, for example
            // {"property":"org","cp":"=","value":1}.
            JSONArray billFilterArr = config.getJSONArray(identifyFormId);
            LOGGER.info("单据过滤参数 {} {}", identifyFormId, config);
            if (billFilterArr != null) {
                QFilter qFilter = null;
                for (int i = 0; i < billFilterArr.size(); i++) {
                    JSONObject filterJson = billFilterArr.getJSONObject(i);
                    QFilter qFilterTemp = new QFilter(filterJson.getString("property"), filterJson.getString("cp"), filterJson.get("value"));
                    // The first entry becomes the base filter and every later one is ANDed onto
                    // it; an empty array leaves qFilter null, which is still passed to setFilter.
                    if (qFilter == null) {
                        qFilter = qFilterTemp;
                    } else {
                        qFilter.and(qFilterTemp);
                    }
                }
                ((BillList) args.getSource()).setFilter(qFilter);
            }
        }
    }
}
