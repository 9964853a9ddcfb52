/*
 * Fills a read-only detail form for one bds_bill record, named by the billId custom parameter, and
 * then draws a step-by-step progress bar. afterCreateNewData copies the bill's fields into the
 * model. It then passes a fail flag and a step number to setStatueStyle. That method hides every
 * step icon before setFlexColor recolours and re-shows the reached steps and writes the percentage
 * label.
 */
package kd.imc.bds.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.constant.BillStatusConstant;
import kd.imc.bds.common.license.LicenseFormPlugin;

public class BillDetailPlugin extends LicenseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        Object billId = getView().getFormShowParameter().getCustomParam("billId");
        // Without a bill id the bar is drawn as failed at step 0, so no step turns green and the
        // label reads 0%.
        if (billId == null) {
            getView().showTipNotification("单据不能为空", 3000);
            setStatueStyle("0", 0);
        } else {
            // Loads the full bds_bill record whose two status codes drive the progress bar below.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(billId, "bds_bill");

            String imageStatus = obj.getString("image_status");
            String handleStatus = obj.getString("handle_status");
            getModel().setValue("billno", obj.getString("billno"));
            getModel().setValue("image_no", obj.getString("image_no"));
            getModel().setValue("bill_type", obj.get("bill_type"));
            getModel().setValue("bill_user", obj.get("creator"));
            getModel().setValue("bill_org", obj.get("org"));
            getModel().setValue("bill_time", obj.get("createtime"));
            getModel().setValue("bill_last_time", obj.get("modifytime"));
            getModel().setValue("image_status", obj.get("image_status"));
            getModel().setValue("handle_status", obj.get("handle_status"));
            getModel().setValue("image_user", obj.get("scan_user"));
            getModel().setValue("image_time", obj.get("scan_time"));
            getModel().setValue("image_last_user", obj.get("modifier"));
            getModel().setValue("image_last_time", obj.get("modifytime"));

            setStatueStyle(BillStatusConstant.isFail(handleStatus), BillStatusConstant.getStep(imageStatus, handleStatus));
        }
    }

    private void setStatueStyle(String status, int step) {
        // Hiding all five step icons first means only the steps that setFlexColor shows again stay
        // visible.
        getView().setVisible(Boolean.FALSE, "vectorap1", "vectorap2", "vectorap3", "vectorap4", "vectorap5", "vect_status", "labelap_status");
        setFlexColor(status, step);
    }

    private void setFlexColor(String status, int step) {
        // Status "1" counts the current step as passed too: step 3 gives successCount 4, so steps
        // 1 to 3 turn green.
        int successCount = step;
        if ("1".equals(status)) {
            successCount = step + 1;
        }
        Map<String, Object> colorMap = new HashMap<>();
        colorMap.put("bc", "#DCFAE4");
        Map<String, Object> vectorMap = new HashMap<>();
        vectorMap.put("fc", "#1BA854");
        vectorMap.put("fontClass", "kdfont kdfont-tongguo3");
        Map<String, Object> labelMap = new HashMap<>();
        labelMap.put("fc", "#1BA854");

        // The loop stops before successCount, so a successCount of 0 or 1 colours nothing green.
        for (int i = 1; i < successCount; i++) {
            getView().updateControlMetadata("flex" + i, colorMap);
            getView().updateControlMetadata("vectorap" + i, vectorMap);
            getView().updateControlMetadata("label" + i, labelMap);
            getView().setVisible(Boolean.TRUE, "vectorap" + i);
        }

        // Status "0" marks the current step red instead: step 3 with status "0" leaves steps 1 and
        // 2 green and step 3 red.
        if ("0".equals(status)) {
            colorMap = new HashMap<>();
            colorMap.put("bc", "#FFDBE0");
            getView().updateControlMetadata("flex" + step, colorMap);

            vectorMap = new HashMap<>();
            vectorMap.put("fc", "#fb2323");
            vectorMap.put("fontClass", "kdfont kdfont-zhuangtai_cuowu");
            getView().updateControlMetadata("vectorap" + step, vectorMap);
            // The step label takes the same red font colour map as the icon.
            getView().updateControlMetadata("label" + step, vectorMap);
            getView().setVisible(Boolean.TRUE, "vectorap" + step);
        }
        // Each passed step is worth 20%: successCount 4 gives 60%, and the max keeps a
        // successCount of 0 from giving a negative rate.
        int succestRate = Math.max(successCount - 1, 0) * 20;
        Label label = (Label) this.getControl("label_process");
        label.setText("影像处理进度：" + succestRate + "%");
    }
}
