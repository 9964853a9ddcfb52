/*
 * Edits the bds_config settings, which are kept as key/value rows of invsm_param_configuration
 * with config_type bds_config and a config_key built from the prefix bds_config_ plus a form
 * property name. On new data the fields are locked and the stored values are loaded back by
 * stripping that prefix. The toolbar switches between a locked view and an edit mode. Saving
 * clears the bds_config cache, rewrites the rows for the form's properties and locks the fields
 * again.
 */
package kd.imc.bds.formplugin.migration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * bds_config数据项编辑页面
 */
public class MigrationConfig extends LicenseFormPlugin {

    /**bds_config*/
    private final static String BDS_CONFIG = "bds_config";

    /**
     * registerListener
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Locking before loading means the page always opens read-only, with only bar_edit
        // visible.
        enable(false);
        loadData();
    }

    /**
     * itemClick
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("bar_edit".equals(itemKey)) {
            enable(true);
        } else if ("bar_save".equals(itemKey)) {
            //清缓存
            ImcConfigUtil.removeCache(BDS_CONFIG);

            save();
            enable(false);
            this.getView().showSuccessNotification("保存成功。");
        } else if ("bar_cancel".equals(itemKey)) {
            // Cancel only locks the fields and restores the buttons; it does not reload stored
            // values, so edits made since bar_edit stay in the model.
            enable(false);
        }
    }

    /**
     * save
     */
    private void save() {
        MainEntityType entityType = (MainEntityType) this.getModel().getDataEntityType();

        List<DynamicObject> list = new ArrayList<>();
        //日期入库格式要yyyy-MM-dd
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //config_key集合
        List<String> keyList = new ArrayList<>(8);
        // Every property of the form's entity is visited. A null value is skipped entirely, so its
        // key is not added and any stored row for it is left untouched.
        for (IDataEntityProperty property : entityType.getProperties()) {
        	String name = property.getName();
            Object value = this.getModel().getValue(name);
            if (value != null) {
                String valueStr = null;
                // Dates become yyyy-MM-dd text; every other value is stored through toString.
                if (value instanceof Date) {
                    valueStr = sdf.format(value);
                } else {
                	valueStr = value.toString();
                }

                String config_key = BDS_CONFIG + "_" + property.getName();
                //config_key集合
                keyList.add(config_key);
                // The key is already in keyList, so a value whose text is empty still has its old
                // row deleted but gets no new row, which clears that setting.
                if (!StringUtils.isEmpty(valueStr)) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                    object.set("config_type", BDS_CONFIG);
                    object.set("config_key", config_key);
                    object.set("config_value", valueStr);
                    list.add(object);
                }
            }
        }
        //删除已有的，并批量插入
        QFilter filter = new QFilter("config_type", "=", BDS_CONFIG);
        // Only the keys collected in this save are deleted, so rows under bds_config whose keys
        // were not collected here survive.
        QFilter keyfilter = new QFilter("config_key", "in", keyList);
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter[]{filter, keyfilter});

        // The save call is skipped when nothing is left to insert, which happens when every value
        // was null or empty.
        if (!list.isEmpty()) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 加载数据项
     */
    private void loadData() {
        QFilter filter = new QFilter("config_type", "=", BDS_CONFIG);
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration",
                "config_type,config_key,config_value", new QFilter[]{filter});
        // The prefix bds_config_ is 11 characters long, so a stored key such as bds_config_abc
        // maps to the control key abc.
        int length = (BDS_CONFIG + "_").length();
        // The writes are wrapped in the model's init mode, and endInit is reached after the loop
        // because the loop has no early exit.
        this.getModel().beginInit();
        for (DynamicObject object : collection) {
            String type = object.getString("config_key");
            String value = object.getString("config_value");
            String controlKey = type.substring(length);
            Control control = this.getView().getControl(controlKey);
            // Rows whose suffix has no matching control on this form, or whose stored value is
            // null, are ignored.
            if (control != null && value != null) {
                this.getModel().setValue(controlKey, value);
            }
        }
        this.getModel().endInit();
    }

    /**
     * 视图置灰和可用
     *
     * @param isSave
     */
    private void enable(Boolean isSave) {
        MainEntityType entityType = (MainEntityType) this.getModel().getDataEntityType();
        for (IDataEntityProperty property : entityType.getProperties()) {
            // Each property is enabled or disabled by its name, one call per property.
            this.getView().setEnable(isSave,new String[]{property.getName()});
        }
        isSave(isSave);
    }

    /**
     * 按钮显隐
     */
    private void isSave(Boolean isSave) {
        // bar_save and bar_cancel show only in edit mode and bar_edit only in the locked mode, so
        // the two sets are never visible together.
        this.getView().setVisible(isSave, "bar_save");
        this.getView().setVisible(!isSave, "bar_edit");
        this.getView().setVisible(isSave, "bar_cancel");
    }
}
