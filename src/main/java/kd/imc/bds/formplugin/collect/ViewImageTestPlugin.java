/*
 * Test form that looks up the viewing URL for an image bill number. Clicking view_image on
 * toolbarap reads scanbillno and strips its whitespace. It then calls the bds ImageReceiveService
 * viewPhoto service and either opens the returned data.url or shows the whole result as a message.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.common.constant.ResultContant;

/**
 * @description:查看影像测试插件
 */
public class ViewImageTestPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if ("view_image".equals(itemKey)) {
            Map<String, Object> param = new HashMap<>(8);

            String scanBillNo = (String)getModel().getValue("scanbillno");

            if (StringUtils.isNotEmpty(scanBillNo)) {
                // The pattern removes whitespace anywhere in the code, e.g. " AB 12\n" becomes
                // "AB12"; the empty check follows, so whitespace-only input is rejected too.
                scanBillNo = scanBillNo.replaceAll("\\s*|\t|\r|\n", "");
            }

            if (StringUtils.isEmpty(scanBillNo)) {
                this.getView().showTipNotification("影像编码不能为空");
                return;
            }

            param.put("scanBillNo", scanBillNo);
            Object rawResult = DispatchServiceHelper.invokeBizService("imc", "bds", "ImageReceiveService", "viewPhoto", new Object[]{param});
            // The raw result is serialized to JSON and parsed again, so its fields can be read
            // with fastjson whatever object type the service returned.
            String json = SerializationUtils.toJsonString(rawResult);
            JSONObject result = JSONObject.parseObject(json);
            // On success the URL is read from the nested "data" object; otherwise the full result
            // JSON is shown so the failure details stay visible.
            if (ResultContant.isSuccess(result)) {
                String url = result.getJSONObject("data").getString("url");
                this.getView().openUrl(url);
            } else {
                this.getView().showMessage(result.toJSONString());
            }
        }
    }

}
