/*
 * Fills a to-do workbench with counts of bills in bds_bill_sign_list, grouped by image_status:
 * waiting to sign, failed signing, rejected for rescan, and failed ERP submit. It also opens the
 * matching list when a count is clicked. afterCreateNewData runs one query per group, optionally
 * limited to the current user's organisations. It writes the row count into the label and the
 * comma-joined ids into the page cache under the label key. click later reads that cache entry.
 * Panels with no bills are greyed, while a non-empty ERP-failure panel is shown in red.
 */
package kd.imc.bds.formplugin.home;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.FieldTypeUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.ViewUtil;

public class TodoWorkbenchPlugin extends LicenseFormPlugin {
    /**
     * These label keys also serve as page-cache keys, and setColor maps them to panel keys.
     */
    private static final String BDS_SIGN = "bds_sign"
            , BDS_SIGN_ARTIFICIAL = "bds_sign_artificial"
            , BDS_SCAN_AGAIN = "bds_scan_again"
            , BDS_ERP_FAIL = "bds_erp_fail";

    /**
     * Each set lists the image_status values that make up one count; they are passed to init as
     * the right side of an "in" filter.
     */
    private static final HashSet<String> waitingStatus = Sets.newHashSet(BdsBillStatusEnum.STATUS_WAITING.getStatus());
    private static final HashSet<String> waitingAndReadyStatus = Sets.newHashSet(BdsBillStatusEnum.STATUS_WAITING.getStatus()
            , BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
    private static final HashSet<String> artificials = Sets.newHashSet(
            BdsBillStatusEnum.STATUS_SIGN_FAIL.getStatus(),
            BdsBillStatusEnum.STATUS_RE_SIGN_FAIL.getStatus()
    );
    private static final HashSet<String> rescanStatus = Sets.newHashSet(
            BdsBillStatusEnum.STATUS_REJECT.getStatus()
    );
    private static final HashSet<String> erpFails = Sets.newHashSet(
            BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL.getStatus(),
            BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL.getStatus()
    );

    @Override
    public void registerListener(EventObject e) {
        Label signLabel = (Label) this.getView().getControl(BDS_SIGN);
        signLabel.addClickListener(this);

        Label artificialLabel = (Label) this.getView().getControl(BDS_SIGN_ARTIFICIAL);
        artificialLabel.addClickListener(this);

        Label againLabel = (Label) this.getView().getControl(BDS_SCAN_AGAIN);
        againLabel.addClickListener(this);

        Label erpFailLabel = (Label) this.getView().getControl(BDS_ERP_FAIL);
        erpFailLabel.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init(BDS_SIGN, "1".equals(ImcConfigUtil.getValue("bds_config", "todoWorkbenchHasImageAlready"))?waitingAndReadyStatus:waitingStatus, "in");
        init(BDS_SIGN_ARTIFICIAL, artificials, "in");
        init(BDS_SCAN_AGAIN, rescanStatus, "in");
        init(BDS_ERP_FAIL, erpFails, "in");
    }


    private void init(String labelKey, HashSet<String> condition, String qcp) {
        // qcp is the compare operator, and every call in afterCreateNewData passes "in" with a
        // status set.
        QFilter filter = new QFilter("image_status", qcp, condition);

        // Restrict to the current user's organisations unless disabled in config
        if (!"1".equals(ImcConfigUtil.getValue("bds_config", "closeWorkbenchHasOrg"))) {
            long currUserId = RequestContext.get().getCurrUserId();
            // The org filter is joined with and, so a user with no organisations gets an empty
            // "in" list for org_id.
            List<Long> userOrgs = PermissionServiceHelper.getUserOrgs(currUserId);
            filter.and(new QFilter("org_id", "in", userOrgs));
        }

        DynamicObjectCollection collect = QueryServiceHelper.query("bds_bill_sign_list", "id", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(collect)) {
            // With no rows, the label text and cache entry stay unset; passing an empty list makes
            // setColor grey the panel, except for the ERP-failure one.
            setColor(Lists.newArrayListWithExpectedSize(0), labelKey);
            return;
        }
        Label label = (Label) this.getControl(labelKey);
        // The label shows the number of rows the query returned.
        label.setText(collect.size() + "");
        List<String> idList = collect.stream().map(f -> f.getString("id")).collect(Collectors.toList());
        this.getPageCache().put(labelKey, String.join(",", idList));
        setColor(idList, labelKey);
    }

    private void setColor(List<String> idList, String labelKey) {
        // Three keys map to panels: BDS_SIGN to flexpanelap11, BDS_SIGN_ARTIFICIAL to flexpanelap3
        // and BDS_SCAN_AGAIN to flexpanelap2. BDS_ERP_FAIL has no grey branch.
        if (idList.isEmpty()) {
            if(BDS_SIGN.equals(labelKey)){
                FieldTypeUtils.setForeColor(this.getView(), "flexpanelap11", "rgb(187, 187, 187)");
            }else if(BDS_SIGN_ARTIFICIAL.equals(labelKey)) {
                FieldTypeUtils.setForeColor(this.getView(), "flexpanelap3", "rgb(187, 187, 187)");
            }else if(BDS_SCAN_AGAIN.equals(labelKey)) {
                FieldTypeUtils.setForeColor(this.getView(), "flexpanelap2", "rgb(187, 187, 187)");
            }
        } else {
            // Only the ERP-failure panel (flexpanelap21) is coloured when it has bills, turning
            // red; the other panels keep their default colour.
            if(BDS_ERP_FAIL.equals(labelKey))
               FieldTypeUtils.setForeColor(this.getView(), "flexpanelap21", "rgb(225, 69, 62)");

        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The entry holds the ids that init cached under the clicked label's key; if it is absent
        // or empty, the click does nothing.
        String idsStr = this.getPageCache().get(key);
        if (StringUtils.isEmpty(idsStr)) {
            return;
        }
        // Each cached id is parsed back to Long, with spaces trimmed, before being passed to
        // openTrackListPage, which opens bds_bill_sign_list limited to those ids.
        List<Object> list = Arrays.stream(idsStr.split(",")).map(s -> {
            return Long.parseLong(s.trim());
        }).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        ViewUtil.openTrackListPage(this, "bds_bill_sign_list", list, "签收单据列表");
    }

}
