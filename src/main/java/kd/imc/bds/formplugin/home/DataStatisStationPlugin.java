/*
 * Builds a home-page panel that shows how many bills the current user has collected, signed, sent
 * back for rescan and committed, and opens a list of those bills when a count is clicked. Each
 * count comes from one or more QueryServiceHelper queries on bds_bill or bds_bill_log, with
 * cancelled bills dropped. The matching ids go into the label text as a count and into the page
 * cache under the label's key, joined with commas. registerListener must run so that click is
 * called, and afterCreateNewData must fill the cache first, or a click finds nothing to open.
 */
package kd.imc.bds.formplugin.home;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.FieldTypeUtils;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

public class DataStatisStationPlugin extends LicenseFormPlugin {
    private static Log LOGGER = LogFactory.getLog(DataStatisStationPlugin.class);

    /**
     * Each key is both a label control key and a page-cache key: click reads the cache with the
     * clicked control's key, so these two uses must keep the same string.
     */
    private static final String MY_COLLECT = "my_collect", MY_SIGNED = "my_signed", MY_RESCAN = "my_rescan", MY_COMMIT = "my_commit";

    @Override
    public void registerListener(EventObject e) {
        // The cast needs each control to be a Label, and addClickListener(this) sends its clicks
        // to click below.
        Label collectLabel = (Label) this.getView().getControl(MY_COLLECT);
        collectLabel.addClickListener(this);

        Label signedLabel = (Label) this.getView().getControl(MY_SIGNED);
        signedLabel.addClickListener(this);

        Label rescanLabel = (Label) this.getView().getControl(MY_RESCAN);
        rescanLabel.addClickListener(this);

        Label commitLabel = (Label) this.getView().getControl(MY_COMMIT);
        commitLabel.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The four counts are independent: each call writes only its own label, cache entry and
        // panel colour, so their order does not matter.
        init(MY_COLLECT, "creator");
        initMySigned();
        init(MY_RESCAN, "rescan_user");
        initMyCommit();
    }

    private void initMyCommit() {
        // "creater" is the user column on bds_bill_log; every log query in this method is limited
        // to rows written by the current user.
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("creater", "=", userId);

        QFilter filter2 = new QFilter("prev_status", "=", BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL.getStatus());
        QFilter filter3 = new QFilter("current_status", "=", BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus());
        DynamicObjectCollection collect = QueryServiceHelper.query("bds_bill_log", "billid", new QFilter[]{filter, filter2, filter3});

        QFilter filter4 = new QFilter("prev_status", "=", BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL.getStatus());
        QFilter filter5 = new QFilter("current_status", "=", BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_SUCCESS.getStatus());
        DynamicObjectCollection collect2 = QueryServiceHelper.query("bds_bill_log", "billid", new QFilter[]{filter, filter4, filter5});

        // When both logs are empty, the label text and cache entry are left unset, so click
        // returns at once; only the panel is greyed.
        if (CollectionUtils.isEmpty(collect) && CollectionUtils.isEmpty(collect2)) {
            setColor(Sets.newHashSetWithExpectedSize(0), "flexpanelap21");
            return;
        }
        Set<String> idList = Sets.newHashSet();
        // The log gives only bill ids, and one bill may have several matching rows, so this list
        // can hold repeats; the set filled below removes them.
        List<Long> idLongList = (List<Long>) collect.stream().map(f -> f.getLong("billid")).collect(Collectors.toList());
        // The guard skips the bds_bill lookup when only the re-submit log matched.
        if (idLongList.size() > 0) {
            QFilter idFilter = new QFilter("id", "in", idLongList);
            // image_status is held on bds_bill rather than the log, so a second query is needed to
            // drop cancelled bills.
            DynamicObjectCollection collectFilter = QueryServiceHelper.query("bds_bill", "id, image_status", new QFilter[]{idFilter});
            for (Iterator<DynamicObject> iterator = collectFilter.iterator(); iterator.hasNext(); ) {
                DynamicObject obj = iterator.next();
                String imageStatus = obj.getString("image_status");
                if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equals(imageStatus)) {
                    continue;
                }
                idList.add(obj.getString("id"));
            }
        }

        Set<String> idList2 = Sets.newHashSet();
        List<Long> id2LongList = (List<Long>) collect2.stream().map(f -> f.getLong("billid")).collect(Collectors.toList());
        if (id2LongList.size() > 0) {
            QFilter idFilter2 = new QFilter("id", "in", id2LongList);
            DynamicObjectCollection collectFilter2 = QueryServiceHelper.query("bds_bill", "id, image_status", new QFilter[]{idFilter2});
            for (Iterator<DynamicObject> iterator = collectFilter2.iterator(); iterator.hasNext(); ) {
                DynamicObject obj = iterator.next();
                String imageStatus = obj.getString("image_status");
                if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equals(imageStatus)) {
                    continue;
                }
                idList2.add(obj.getString("id"));
            }
        }
        Label label = (Label) this.getControl(MY_COMMIT);
        // Adding the re-submit set to the first counts a bill found by both paths once: ids {1,2}
        // and {2,3} give {1,2,3} and the label shows 3.
        idList.addAll(idList2);
        label.setText(idList.size() + "");
        // An empty set stores "", which click treats as nothing to open.
        this.getPageCache().put(MY_COMMIT, String.join(",", idList));

        setColor(idList, "flexpanelap21");
    }

    private void initMySigned() {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("creater", "=", userId);

        QFilter filter2 = new QFilter("prev_status", "=", BdsBillStatusEnum.STATUS_SIGN_FAIL.getStatus());
        List<String> status = Lists.newArrayList();
        status.add(BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus());
        status.add(BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL.getStatus());
        QFilter filter3 = new QFilter("current_status", "in", status);
        DynamicObjectCollection collect = QueryServiceHelper.query("bds_bill_log", "billid", new QFilter[]{filter, filter2, filter3});

        QFilter filter4 = new QFilter("prev_status", "=", BdsBillStatusEnum.STATUS_RE_SIGN_FAIL.getStatus());
        List<String> status2 = Lists.newArrayList();
        status2.add(BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_SUCCESS.getStatus());
        status2.add(BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL.getStatus());
        QFilter filter5 = new QFilter("current_status", "in", status2);
        DynamicObjectCollection collect2 = QueryServiceHelper.query("bds_bill_log", "billid", new QFilter[]{filter, filter4, filter5});

        if (CollectionUtils.isEmpty(collect) && CollectionUtils.isEmpty(collect2)) {
            setColor(Sets.newHashSetWithExpectedSize(0), "flexpanelap3");
            return;
        }
        Set<String> idList = Sets.newHashSet();
        List<Long> idLongList = (List<Long>) collect.stream().map(f -> f.getLong("billid")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", idLongList);
        DynamicObjectCollection collectFilter = QueryServiceHelper.query("bds_bill", "id, image_status", new QFilter[]{idFilter});
        for (Iterator<DynamicObject> iterator = collectFilter.iterator(); iterator.hasNext(); ) {
            DynamicObject obj = iterator.next();
            String imageStatus = obj.getString("image_status");
            if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equals(imageStatus)) {
                continue;
            }
            idList.add(obj.getString("id"));
        }

        Set<String> idList2 = Sets.newHashSet();
        List<Long> idLongList2 = (List<Long>) collect2.stream().map(f -> f.getLong("billid")).collect(Collectors.toList());
        QFilter idFilter2 = new QFilter("id", "in", idLongList2);
        DynamicObjectCollection collectFilter2 = QueryServiceHelper.query("bds_bill", "id, image_status", new QFilter[]{idFilter2});
        for (Iterator<DynamicObject> iterator = collectFilter2.iterator(); iterator.hasNext(); ) {
            DynamicObject obj = iterator.next();
            String imageStatus = obj.getString("image_status");
            if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equals(imageStatus)) {
                continue;
            }
            idList2.add(obj.getString("id"));
        }

        Label label = (Label) this.getControl(MY_SIGNED);
        // This is the same union as in initMyCommit: a bill found through both the sign and
        // re-sign paths counts once.
        idList.addAll(idList2);
        label.setText(idList.size() + "");
        this.getPageCache().put(MY_SIGNED, String.join(",", idList));

        setColor(idList, "flexpanelap3");
    }


    /**
     * Unlike the log-based counts, this reads bds_bill directly. conditionUserKey picks the user
     * column ("creator" or "rescan_user") compared with the current user.
     */
    private void init(String labelKey, String conditionUserKey) {

        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter(conditionUserKey, "=", userId);
        QFilter imageFilter = new QFilter("image_status", "!=", BdsBillStatusEnum.STATUS_CANCEL.getStatus());
        if (MY_COLLECT.equals(labelKey)) {
            // Only the collected count also leaves out bills still in the waiting status; the
            // rescan count keeps them.
            imageFilter.and(new QFilter("image_status", "!=", BdsBillStatusEnum.STATUS_WAITING.getStatus()));
        }
        DynamicObjectCollection collect = QueryServiceHelper.query("bds_bill", "id", new QFilter[]{filter, imageFilter});
        // With no rows, the label and cache are left unset. MY_COLLECT greys flexpanelap11, and
        // every other key greys flexpanelap2.
        if (CollectionUtils.isEmpty(collect)) {
            if (MY_COLLECT.equals(labelKey)) {
                setColor(Sets.newHashSetWithExpectedSize(0), "flexpanelap11");
            } else {
                setColor(Sets.newHashSetWithExpectedSize(0), "flexpanelap2");
            }
            return;
        }
        Set<String> idList = collect.stream().map(f -> f.getString("id")).collect(Collectors.toSet());
        Label label = (Label) this.getControl(labelKey);
        label.setText(idList.size() + "");
        this.getPageCache().put(labelKey, String.join(",", idList));
        if (MY_COLLECT.equals(labelKey)) {
            setColor(idList, "flexpanelap11");
        } else {
            setColor(idList, "flexpanelap2");
        }

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The cache holds the comma-joined ids written by the init methods. A missing or empty
        // entry means no bills were found, so nothing opens.
        String idsStr = this.getPageCache().get(key);
        if (StringUtils.isEmpty(idsStr)) {
            return;
        }
        // Each id is parsed back to Long, and trim allows spaces around commas; the list is typed
        // List<Object> for openTrackListPage.
        List<Object> list = Arrays.stream(idsStr.split(",")).map(s -> {
            return Long.parseLong(s.trim());
        }).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // This opens the bds_bill_sign_list list limited to the cached ids; the title means "list
        // of signed-for bills".
        ViewUtil.openTrackListPage(this, "bds_bill_sign_list", list, "签收单据列表");
    }

    // Greys out the panel when there is nothing to show
    private void setColor(Set<String> idList, String key) {

        // Only an empty set changes the colour. A non-empty set leaves the panel as it is, and
        // nothing here turns a grey panel back.
        if (idList.isEmpty()) {
            FieldTypeUtils.setForeColor(this.getView(), key, "rgb(187, 187, 187)");
        }

    }

}
