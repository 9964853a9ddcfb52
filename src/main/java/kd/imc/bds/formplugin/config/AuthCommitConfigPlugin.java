/*
 * Edits the bds_config parameters as a form. Each field is stored as its own row in
 * invsm_param_configuration, keyed by "bds_config_" plus the field name. A new form opens
 * read-only and is filled by loadData. Edit makes the fields editable; Save writes them back,
 * clears the cached bds_config entry and locks the form again; Cancel drops edits by reloading
 * from storage. enable and isSave keep field editability and the toolbar buttons in step, so Save
 * and Cancel show only while editing.
 */
package kd.imc.bds.formplugin.config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class AuthCommitConfigPlugin extends AbstractFormPlugin {
    /**
     * Value of config_type on every row this form reads or writes, and the cache name cleared
     * after saving.
     */
    private static final String BDS_CONFIG = "bds_config";

    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 创建页面
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        enable(false);
        loadData();
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("bar_edit".equals(itemKey) || "bar_close".equals(itemKey)) {
            enable(true);
        } else if ("bar_save".equals(itemKey)) {
            save();
            // Clears the cached bds_config entry once its rows have been rewritten, so the cache
            // does not keep the old values.
            ImcConfigUtil.removeCache(BDS_CONFIG);
            enable(false);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AuthCommitConfigPlugin_1", "imc-bds-formplugin", new Object[0]));

        } else if ("bar_cancel".equals(itemKey)) {
            enable(false);
            loadData();
            this.getView().updateView();
        }

    }

    /**
     * Each property with a non-null value has its key collected, but only non-empty text gets a
     * new row. Because the delete covers all collected keys, a field set to an empty string loses
     * its row. A field whose value is null keeps whatever row was already stored.
     */
    private void save() {
        MainEntityType entityType = this.getModel().getDataEntityType();
        List<DynamicObject> list = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<String> keyList = new ArrayList<>(8);
        for (IDataEntityProperty property : entityType.getProperties()) {
            String name = property.getName();
            Object value = this.getModel().getValue(name);
            if (value != null) {
                String value_str = null;
                if (value instanceof Date) {
                    // Dates are stored as yyyy-MM-dd text; every other value is stored with
                    // toString.
                    value_str = sdf.format(value);
                } else {
                    value_str = value.toString();
                }
                String config_key = "bds_config_" + property.getName();
                keyList.add(config_key);
                if (!StringUtils.isEmpty(value_str)) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                    object.set("config_type", BDS_CONFIG);
                    object.set("config_key", config_key);
                    object.set("config_value", value_str);
                    list.add(object);
                }
            }
        }
        // Old rows are deleted by type and key before the new ones are saved, so each key ends up
        // with at most one row.
        QFilter filter = new QFilter("config_type", "=", BDS_CONFIG);
        QFilter keyfilter = new QFilter("config_key", "in", keyList);
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter[]{filter, keyfilter});
        if (!list.isEmpty()) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    private void loadData() {
        QFilter filter = new QFilter("config_type", "=", BDS_CONFIG);
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration", "config_type,config_key,config_value", new QFilter[]{filter});
        // Length of the "bds_config_" prefix, 11. Cutting it off gives back the field name, e.g.
        // key bds_config_abc becomes abc.
        int length = (BDS_CONFIG + "_").length();
        // Values are set between beginInit and endInit so they load as initial data rather than as
        // user edits.
        this.getModel().beginInit();
        for (DynamicObject object : collection) {
            String type = object.getString("config_key");
            String value = object.getString("config_value");
            String controlKey = type.substring(length);
            Control control = this.getView().getControl(controlKey);
            // Rows with no matching control on the form, or with a null value, are skipped.
            if (control != null && value != null) {

                this.getModel().setValue(controlKey, value);
            }
        }
        this.getModel().endInit();

    }

    /**
     * true makes every entity field editable and shows Save and Cancel; false locks the fields and
     * shows only Edit.
     */
    private void enable(Boolean isSave) {
        MainEntityType entityType = this.getModel().getDataEntityType();
        for (IDataEntityProperty property : entityType.getProperties()) {
            this.getView().setEnable(isSave, new String[]{property.getName()});
        }
        isSave(isSave);

    }

    private void isSave(Boolean isSave) {
        this.getView().setVisible(isSave, "bar_save");
        this.getView().setVisible(!isSave, "bar_edit");
        this.getView().setVisible(isSave, "bar_cancel");
    }

}
