/*
 * Collects a start date and an end date and, when bar_save is clicked, hands them back to the
 * parent form as a JSON string, then closes.
 */
package kd.imc.bds.formplugin.migration;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.DateUtils;

/**
 * 更新任务查询条件
 */
public class MigrationDownFilterFormPlugin extends LicenseFormPlugin {

    /**
     * registerListener
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    /**
     * 点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if (StringUtils.equals("bar_save", itemKey)) {
            // The model fields start and end are cast straight to Date and then formatted as
            // yyyy-MM-dd text.
            Date start = (Date)this.getModel().getValue("start");
            Date end = (Date)this.getModel().getValue("end");

            String startDate = DateUtils.format(start, "yyyy-MM-dd");
            String endDate = DateUtils.format(end, "yyyy-MM-dd");

            //返回json，开始日期、结束日期
            JSONObject returnData = new JSONObject();
            returnData.put("startDate", startDate);
            returnData.put("endDate", endDate);
            // The parent receives JSON text with the keys startDate and endDate rather than a map,
            // so it has to parse the string itself.
            this.getView().returnDataToParent(returnData.toJSONString());
            this.getView().close();
        }
    }
}
