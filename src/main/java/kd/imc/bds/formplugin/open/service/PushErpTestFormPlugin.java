/*
 * Form plugin with a push button that calls the remote ImageFileService.invoiceHisDataSyncBill
 * with the form's client_id and billid, then shows the returned value as JSON in a confirm box.
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PushErpTestFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click is never raised for the push control.
        this.addClickListeners("push");

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals(key, "push")) {
            Map<String, Object> syncParam = Maps.newHashMapWithExpectedSize(2);
            syncParam.put("clientId", getModel().getValue("client_id"));
            syncParam.put("billId", getModel().getValue("billid"));
            Object syncResult = DispatchServiceHelper.invokeBizService("imc",
                    "rim", "ImageFileService", "invoiceHisDataSyncBill", new Object[]{syncParam});
            // The result is serialized and reparsed so that it can be shown as a JSON string.
            JSONObject syncResultJson = JSONObject.parseObject(SerializationUtils.toJsonString(syncResult));
            this.getView().showConfirm(syncResultJson.toJSONString(), MessageBoxOptions.OK);
        }

    }

}
