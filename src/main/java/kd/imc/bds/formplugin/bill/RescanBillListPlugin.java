/*
 * Drives the list of bills that can be rescanned. beforeCreateListDataProvider limits rows to scan
 * spot 0 or the spot configured for the current user. setFilter adds the rescannable image
 * statuses unless the user already filters on status. Clicking an image number opens the
 * bds_scanner form in a new tab for that bill. RESCAN_STATUS_LIST drives both the list filter and
 * the click check, so a row shown under a user-chosen status filter can still be refused.
 */
package kd.imc.bds.formplugin.bill;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.license.LicenseListPlugin;

public class RescanBillListPlugin extends LicenseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("bar_delete");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The base filter always admits scan_spot 0; when a bds_scan_spot_config row has
        // org.bos_user_id equal to the current user, its id is ORed in, for example scan_spot = 0
        // or scan_spot = 7.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("scan_spot", "=", 0);
        QFilter qFilter1 = new QFilter("org.bos_user_id", "=", currentUserId);
        DynamicObject scanSpotObject = BusinessDataServiceHelper.loadSingle("bds_scan_spot_config", "id", new QFilter[]{qFilter1});
        if (scanSpotObject != null) {
            long id = scanSpotObject.getLong("id");
            qFilter.or("scan_spot", "=", id);
        }
        ((BillList) args.getSource()).setFilter(qFilter);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String key = args.getFieldName();
        if (StringUtils.equals(key, "image_no")) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkValue = getFocusRowPkId();
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkValue, billList.getEntityType());
            if (loadSingle != null) {
                // The status is read as an int and turned back into a string so it can be compared
                // with the string codes in RESCAN_STATUS_LIST.
                int imageStatus = loadSingle.getInt("image_status");
                // 影像号
                String imageNo = loadSingle.getString("image_no");
                // A disallowed status shows the image number and the status name, or a blank when
                // the code has no enum entry, and cancels the click.
                if (!RESCAN_STATUS_LIST.contains("" + imageStatus)) {
                    BdsBillStatusEnum status = BdsBillStatusEnum.getStatus("" + imageStatus);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("%1$s当前单据状态%2$s不支持重扫", "RescanBillListPlugin_1", "imc-bds-formplugin", new Object[]{imageNo, status != null ? status.getName() : " "}));
                    args.setCancel(true);
                    return;
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("bds_scanner");
                fsp.setCloseCallBack(new CloseCallBack(this, "rescan"));
                fsp.setCaption(ResManager.loadKDString("影像重扫", "RescanBillListPlugin_2", "imc-bds-formplugin", new Object[]{}));
                fsp.setShowTitle(false);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setCloseCallBack(new CloseCallBack(this, "rescan"));
                Map<String, Object> param = Maps.newHashMap();
                // The scanner receives the bill's primary key as billId and isEdit "0", and the
                // rescan close callback returns control to this plugin.
                param.put("billId", loadSingle.getPkValue());
                param.put("isEdit", "0");
                fsp.setCustomParams(param);
                this.getView().showForm(fsp);
            }
            // The default hyperlink action is cancelled for every image_no click, including when
            // the bill cannot be loaded.
            args.setCancel(true);
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // A status filter chosen by the user replaces the default rather than being combined with
        // it.
        if (e.getQFilters().stream().noneMatch(v -> "image_status".equals(v.getProperty()))) {
            QFilter statusQF = new QFilter("image_status", "in", RESCAN_STATUS_LIST);
            e.getQFilters().add(statusQF);
        }
    }

    private static final List<String> RESCAN_STATUS_LIST = Lists.newArrayList(
            BdsBillStatusEnum.STATUS_REJECT.getStatus(),
            BdsBillStatusEnum.STATUS_RESUBMIT.getStatus(),
            BdsBillStatusEnum.STATUS_SIGN_SUCCESS.getStatus(),
            BdsBillStatusEnum.STATUS_SIGN_FAIL.getStatus(),
            BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL.getStatus(),
            BdsBillStatusEnum.STATUS_RE_SIGN_FAIL.getStatus(),
            BdsBillStatusEnum.STATUS_RE_SIGN_SUCCESS.getStatus(),
            BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL.getStatus()
    );
}
