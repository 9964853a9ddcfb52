/*
 * Opens the mobile image list and decides whether to go straight to one image bill or to show a
 * filtered list. afterCreateNewData reads billIds, scanBillNo or an eventCode from the form's
 * custom parameters. An eventCode is resolved to scanBillNo plus a required resource. If exactly
 * one bill id or one image number is given, the detail form "bds_mobile_view_images" is embedded
 * in the "flex_detail" container and the list is hidden. Otherwise the list is filtered and the
 * container is hidden. Row clicks, wired up in registerListener, open the detail form as a
 * floating window. Every error path applies an "id is null" filter so the list shows nothing.
 */
package kd.imc.bds.formplugin.mobile;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public class MobileImageListPlugin extends LicenseListPlugin implements ListRowClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes listRowClick fire for rows of "billlistap".
        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getControl("billlistap");
        // Matches only rows whose id is null. It is reused on each error path to leave the list
        // empty.
        QFilter nullFilter = new QFilter("id", "is null", null);

        // 自定义参数接收
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            getView().showErrorNotification("请传入单据信息");
            billList.setFilter(nullFilter);
            return;
        }
        String scanBillNo = "";
        // This may be null when the caller passes only image numbers.
        List<Long> billIds = (List<Long>) customParams.get("billIds");
        String resource = "";
        String eventCode = (String) customParams.get("eventCode");
        // A non-blank eventCode takes priority, and the plain scanBillNo parameter is then
        // ignored. Resource is only ever set on this path, so it stays empty when no eventCode is
        // given.
        if (StringUtils.isNotBlank(eventCode)) {
            JSONObject param4EventCode = EventCodeUtils.getParam4EventCode(eventCode);
            // A null lookup result is reported as an expired eventCode.
            if(param4EventCode == null) {
                getView().showErrorNotification("eventCode已过期，请重新获取。");
                billList.setFilter(nullFilter);
                return;
            }
            scanBillNo = param4EventCode.getString("scanBillNo");
            resource = param4EventCode.getString("resource");
            if(StringUtils.isBlank(resource)) {
                getView().showErrorNotification("外部接口请传入影像来源。");
                billList.setFilter(nullFilter);
                return;
            }
        }else {
            scanBillNo = (String) customParams.get("scanBillNo");
        }

        // At least one of the two inputs must be present before any branch below runs.
        if(StringUtils.isEmpty(scanBillNo) && CollectionUtils.isEmpty(billIds)) {
            getView().showErrorNotification("请传入影像单据ID或影像编号");
            billList.setFilter(nullFilter);
            return;
        }
        // The number of values here decides the branch below: exactly one value opens the detail
        // form directly, and several values filter the list.
        List<String> scanBillNoList = CommonUtils.getMultiValues(scanBillNo);

        // A single bill id wins over image numbers. For example, billIds [5] with scanBillNo "A"
        // opens the detail form for id 5 and passes scanBillNo as null.
        if (billIds != null && billIds.size() == 1) {
            Long billId = billIds.get(0);

            QFilter billIdFilter = new QFilter("id", "=", billId);
            // The list is still filtered to this bill even though it is hidden next.
            billList.setFilter(billIdFilter);
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.setFormId("bds_mobile_view_images");
            Map<String, Object> param = new HashMap<>(2);
            param.put("billId", billId);
            param.put("scanBillNo", null);
            formShowParameter.setCustomParams(param);
            // The detail form is shown inside "flex_detail" instead of floating, and the list is
            // hidden so only the image view remains.
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("flex_detail");
            getView().setVisible(false, "billlistap");

            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bds_mobile_view_images"));
            getView().showForm(formShowParameter);
        } else if (scanBillNoList != null && scanBillNoList.size() == 1) {
            // The filter compares image_no with the original scanBillNo string, while the detail
            // form receives the first parsed value.
            QFilter listQF = new QFilter("image_no", "=", scanBillNo);
            if (StringUtils.isNotBlank(resource)) {
                listQF.and(new QFilter("resource", "=", resource));
            }
            billList.setFilter(listQF);
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.setFormId("bds_mobile_view_images");
            Map<String, Object> param = new HashMap<>(2);
            param.put("billId", null);
            param.put("scanBillNo", scanBillNoList.get(0));
            // Resource is passed so the detail form can narrow to the same source. It is empty
            // unless an eventCode was used.
            param.put("resource", resource);
            formShowParameter.setCustomParams(param);
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("flex_detail");
            getView().setVisible(false, "billlistap");

            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bds_mobile_view_images"));
            getView().showForm(formShowParameter);
        } else {
            // With several ids or numbers, the embedded detail area is hidden and only the list is
            // shown.
            getView().setVisible(false, "flex_detail");

            QFilter filter;
            // Bill ids take priority over image numbers. For example, billIds [1, 2] with
            // scanBillNo "A" filters on id in (1, 2) only.
            if (billIds != null && billIds.size() > 0) {
                filter = new QFilter("id", "in", billIds);
            } else if (scanBillNoList != null && scanBillNoList.size() > 0) {
                filter = new QFilter("image_no", "in", scanBillNoList);
                if (StringUtils.isNotBlank(resource)) {
                    filter.and(new QFilter("resource", "=", resource));
                }
            } else {
                // Reached when scanBillNo yields no values. The null filter keeps the list empty.
                getView().showErrorNotification("请传入影像单据ID或影像编号");
                billList.setFilter(nullFilter);
                return;
            }
            billList.setFilter(filter);
        }

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        // The focused row's primary key is cast to Long. No detail form opens when no row has
        // focus.
        Object pkValue = billList.getFocusRowPkId();
        if (pkValue != null) {
            showImageDetail((Long) pkValue, null);
        }

    }

    /**
     * Unlike the single-item paths in afterCreateNewData, this opens the detail form floating. It
     * also keeps the list visible underneath.
     */
    private void showImageDetail(Long billId, String scanBillNo) {
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setFormId("bds_mobile_view_images");
        Map<String, Object> param = new HashMap<>(2);
        param.put("billId", billId);
        param.put("scanBillNo", scanBillNo);
        formShowParameter.setCustomParams(param);
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bds_mobile_view_images"));
        getView().showForm(formShowParameter);
    }
}
