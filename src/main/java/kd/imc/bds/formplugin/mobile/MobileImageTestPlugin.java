/*
 * Test form with two buttons for trying out image viewing. "view_button" reads image numbers and
 * comma-separated bill ids from the model and opens "bds_mobile_image_list" floating with those
 * values. "view_button1" asks the ImageReceiveService business service for an H5 view page URL for
 * the image numbers. On success it opens that URL, otherwise it shows the raw result.
 */
package kd.imc.bds.formplugin.mobile;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.bds.common.constant.ResultContant;

public class MobileImageTestPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("view_button", "view_button1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Keys are lowercased, so the comparisons below must use lowercase names.
        String key = control.getKey().toLowerCase();
        if ("view_button".equals(key)) {
            String scanBillNo = (String) getModel().getValue("scan_image_nos");
            String billIdsStr = (String) getModel().getValue("bill_id");
            List<Long> billIds = new ArrayList<>(8);
            if(!StringUtils.isEmpty(billIdsStr)) {
                // For example, "12,34" becomes [12, 34]. A part that is not a plain number, such
                // as " 34" with a space, makes Long.parseLong throw NumberFormatException.
                String[] billIdsArray = billIdsStr.split(",");
                if(billIdsArray.length > 0) {
                    for(int i=0;i< billIdsArray.length;i++) {
                        billIds.add(Long.parseLong(billIdsArray[i]));
                    }
                }
            }

            // Nothing opens when both fields are empty.
            if(StringUtils.isBlank(scanBillNo) && CollectionUtils.isEmpty(billIds)) {
                getView().showErrorNotification("请传入参数");
                return;
            }
            // billIds may be an empty list here. MobileImageListPlugin then relies on scanBillNo
            // alone.
            showImageList(scanBillNo, billIds);
        }

        if ("view_button1".equals(key)) {
            Map<String, Object> param = new HashMap<>();
            param.put("scanBillNo", (String) getModel().getValue("scan_image_nos"));
            Object response = DispatchServiceHelper.invokeBizService("imc", "bds", "ImageReceiveService",
                    "getH5ViewPageUrl", new Object[]{param});
            // The service result is serialized and reparsed into a JSONObject, so its success flag
            // and data.url can be read without knowing its type.
            String json = SerializationUtils.toJsonString(response);
            JSONObject result = JSONObject.parseObject(json);
            if(ResultContant.isSuccess(result)) {
                String url = result.getJSONObject("data").getString("url");
                getView().openUrl(url);
            }else {
                // On failure the whole result JSON is shown to the user.
                getView().showMessage(result.toJSONString());
            }
        }

    }

    private void showImageList(String scanBillNo, List<Long> billIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bds_mobile_image_list");
        Map<String, Object> param = new HashMap<>(2);
        // These keys are the ones MobileImageListPlugin reads from its custom parameters.
        param.put("scanBillNo", scanBillNo);
        param.put("billIds", billIds);
        formShowParameter.setCustomParams(param);
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bds_mobile_image_list"));
        getView().showForm(formShowParameter);
    }


}
