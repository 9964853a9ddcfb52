/*
 * Edit form for the current user's image view configuration, a bds_view_config record holding
 * image_info, summary_info and original_info. When the form is created, it loads the user's
 * record, matched on creater, into the id field and the three group fields. On btnok it saves
 * either a new record or the one loaded by id, returns the saved object as a map to the parent and
 * closes. The model's id field carries the link between those two steps.
 */
package kd.imc.bds.formplugin.collect;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.DynamicObjectUtil;

/**
 * 影像分组表单
 */
public class ViewConfigEditPlugin extends LicenseFormPlugin {

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The user id is parsed to long for this filter, while click stores the user id string
        // into creater on new records.
        QFilter filter = new QFilter("creater", "=", Long.parseLong(RequestContext.get().getUserId()));
        DynamicObject config = QueryServiceHelper.queryOne("bds_view_config", "id,creater,image_info,summary_info,original_info", filter.toArray());
        // With no stored record the fields keep their defaults and id stays empty, which leads
        // click to create a new record.
        if(!ObjectUtils.isEmpty(config)) {
            this.getModel().setValue("id", config.get("id"));
            this.getModel().setValue("image_info_group", config.get("image_info"));
            this.getModel().setValue("summary_info_group", config.get("summary_info"));
            this.getModel().setValue("original_info_group", config.get("original_info"));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if ("btnok".equals(controlKey)) {
            DynamicObject config = null;
            Long id = (Long)this.getModel().getValue("id");
            // An empty or non-positive id means no stored configuration exists, so a fresh object
            // is built instead of loading one.
            if(ObjectUtils.isEmpty(id) || id <= 0) {
                config = BusinessDataServiceHelper.newDynamicObject("bds_view_config");
                config.set("creater", RequestContext.get().getUserId());
            } else {
                config = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("bds_view_config"));
            }
            config.set("image_info", this.getModel().getValue("image_info_group"));
            config.set("summary_info", this.getModel().getValue("summary_info_group"));
            config.set("original_info", this.getModel().getValue("original_info_group"));

            SaveServiceHelper.save(new DynamicObject[]{config});
            // The map is built from config after the save, so the parent receives the values just
            // written.
            Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(config);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
