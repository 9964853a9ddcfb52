/*
 * Opens a form in a new main tab using values typed into this form. Clicking buttonap parses the
 * json field into a map of custom parameters and shows the form named in page_field, falling back
 * to bds_scanner.
 */
package kd.imc.bds.formplugin.bill;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.imc.bds.common.license.LicenseFormPlugin;

public class ImageCollectTestPlugin extends LicenseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        Button button = this.getControl("buttonap");
        button.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)  evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "buttonap")){
            String jsonString = (String) this.getModel().getValue("json");
            // An empty json field makes the click do nothing, and malformed JSON makes the parse
            // throw.
            if (StringUtils.isNotEmpty(jsonString)) {
                Map map = JSON.parseObject(jsonString, Map.class);
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                String field = (String) this.getModel().getValue("page_field");
                if (StringUtils.isEmpty(field)){
                    field = "bds_scanner";
                }
                parameter.setFormId(field);
                // Every key of the parsed JSON object is passed on as a custom parameter, so
                // {"billId":1} reaches the opened form as getCustomParam("billId").
                parameter.setCustomParams(map);
                this.getView().showForm(parameter);
            }
        }
    }
}
