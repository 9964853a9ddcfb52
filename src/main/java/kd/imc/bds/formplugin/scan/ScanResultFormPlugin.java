/*
 * Shows the result page after image capture and polls until processing ends. afterCreateNewData
 * checks an optional eventCode. afterBindData starts the progress bar, and each progress tick
 * calls refreshData. refreshData reloads the bds_bill rows named by the billId custom parameter (a
 * JSON array of ids) and their bds_file rows for batchNo, counts bill statuses and sets the
 * percent. Once every bill has a finished image_status, it stops the bar and picks a summary
 * message and which panels and buttons stay visible. The two result buttons open the match list
 * form or a bill list filtered to the same ids, each in a new main tab. Closing is blocked while
 * an eventCode is present.
 */
package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.utils.BillNoUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 采集的展示结果页面
 */
public class ScanResultFormPlugin extends LicenseFormPlugin implements ProgresssListener {

    private static Log LOGGER = LogFactory.getLog(ScanResultFormPlugin.class);

    private static final String PROGRESSBARAP = "progressbarap";
    private static final String BTN_SIGN_RESULT = "btn_sign_result";
    private static final String BTN_SUBMIT_ERP_RESULT = "btn_submit_erp_result";

    /**
     * image_status values treated as finished; progress reaches 100 and polling stops only when
     * every loaded bill's image_status is in this set.
     */
    private static final Set<String> COMPLETE_STATUS_SET = new HashSet<String>() {{
        add(BdsBillStatusEnum.STATUS_SIGN_FAIL.getStatus());
        add(BdsBillStatusEnum.STATUS_SIGN_SUCCESS.getStatus());
        add(BdsBillStatusEnum.STATUS_RE_SIGN_SUCCESS.getStatus());
        add(BdsBillStatusEnum.STATUS_RE_SIGN_FAIL.getStatus());
        add(BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL.getStatus());
        add(BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL.getStatus());
        add(BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus());
        add(BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_SUCCESS.getStatus());
        add(BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
        add(BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_SUCCESS.getStatus());
        add(BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_FAIL.getStatus());
        add(BdsBillStatusEnum.STATUS_ADD_SUBMIT.getStatus());
        add(BdsBillStatusEnum.STATUS_AUDIT_SUCCESS.getStatus());
    }};

    @Override
    public void afterCreateNewData(EventObject e) {
        String eventCode = (String) this.getView().getFormShowParameter().getCustomParam("eventCode");
        // A blank eventCode skips both the expiry check and the resource-based hiding.
        if (StringUtils.isNotBlank(eventCode)) {
            JSONObject params = EventCodeUtils.getParam4EventCode(eventCode);
            // A null parameter set is reported as an expired code; the waiting and finish panels
            // are hidden and the method returns before the resource check.
            if (params == null) {
                getView().showErrorNotification(ResManager.loadKDString("eventCode已过期，请重新获取", "ScanResultFormPlugin_1", "imc-bds-formplugin"));
                getView().setVisible(false, new String[]{"flex_wait", "flex_finish_content"});
                return;
            }
            String resource = params.getString("resource");
            // For resource REG_SDJ, buttonap, the submit-result button and close are hidden.
            if (StringUtils.equals("REG_SDJ", resource)) {
                getView().setVisible(false, new String[]{"buttonap", BTN_SUBMIT_ERP_RESULT, "close"});
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        progressbar.addProgressListener(this);
        this.addClickListeners(new String[]{BTN_SIGN_RESULT, BTN_SUBMIT_ERP_RESULT});
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        // Starting the bar drives the onProgress ticks, each of which re-queries through
        // refreshData.
        progressbar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        this.refreshData();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Keys other than the two result buttons are ignored.
        if (StringUtils.equals(key, BTN_SIGN_RESULT)) {
            this.showSignResult();
        } else if (StringUtils.equals(key, BTN_SUBMIT_ERP_RESULT)) {
            this.showSubmitResult();
        }
    }

    private void showSignResult() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(1);

        String needUploadBtn = (String) this.getView().getFormShowParameter().getCustomParam("needUploadBtn");

        String eventCode = (String) this.getView().getFormShowParameter().getCustomParam("eventCode");
        // With an eventCode only that code is forwarded; otherwise the bill ids and needUploadBtn
        // are forwarded, so needUploadBtn is not passed in the eventCode case.
        if (StringUtils.isNotBlank(eventCode)) {
            customParam.put("eventCode", eventCode);
        } else {
            // billId is a JSON array string such as "[101,102]".
            List<Long> billIdList = JSONArray.parseArray((String) this.getView().getFormShowParameter().getCustomParam("billId"), Long.class);
            customParam.put("billIds", this.queryNeedMatchBillIds(billIdList));
            customParam.put("needUploadBtn", needUploadBtn);
        }

        fsp.setFormId("bds_match_list");
        fsp.setCustomParams(customParam);
        this.getView().showForm(fsp);
    }

    private void showSubmitResult() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<Long> billIdList = JSONArray.parseArray((String) this.getView().getFormShowParameter().getCustomParam("billId"), Long.class);
        // Restricts the list to the same bill ids this page was opened with.
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "in", billIdList));
        lsp.setBillFormId("bds_bill_sign_list");
        lsp.setFormId("bos_list");
        this.getView().showForm(lsp);
    }

    /**
     * Counts matched, not-needing-match, failed and finished bills, then updates the bar; the
     * summary branch runs only when every bill is finished.
     */
    private void refreshData() {

        DynamicObject[] fileInfoList = getBillFileList();
        DynamicObject[] billList = getBillList();
        int billNum = billList.length;
        int count = fileInfoList.length;
        int matchSucNum = 0, notNeedMatchNum = 0, matchFailNum = 0, completeNum = 0;
        for (DynamicObject s : billList) {
            String imageStatus = s.getString("image_status");
            String handle_status = s.getString("handle_status");
            String image_mode = s.getString("image_mode");
            Object signFlagObj = s.get("sign_flag");
            // sign_flag is compared as text, so both numeric 1 and "1" count; null becomes "null"
            // and counts as false.
            boolean sign_flag = "1".equals(signFlagObj + "");
            LOGGER.info("signFlag{} {} {}", s.getString("image_no"), sign_flag, handle_status);
            //status=="7"标识已登记,sign_flag标识1表示已登记成功,
            if (StringUtils.equals(handle_status, "7") && sign_flag) {
                matchSucNum++;
            //status=="7"标识已登记,status == "8"标识已签收,image_mode空表示非影像签收,sign_flag标识1表示已登记成功,为1表示已经匹配成功
            } else if ((StringUtils.equals(handle_status, "7") || StringUtils.equals(handle_status, "8"))
                    && (StringUtils.isEmpty(image_mode) || !sign_flag)) {
                notNeedMatchNum++;
            }
            // handle_status 6 is counted separately and can coincide with neither of the counts
            // above.
            if (StringUtils.equals(handle_status, "6")) {
                matchFailNum++;
            }
            // Completion is judged by image_status, not by handle_status.
            if (COMPLETE_STATUS_SET.contains(imageStatus)) {
                // 已处理完成
                completeNum++;
            }
        }
        // 是否全部完成
        int incomplete = billNum - completeNum;
        if (billNum != 0) {
            // The guard avoids division by zero; integer division floors, e.g. 2 of 3 finished
            // gives 66.
            int rate = completeNum * 100 / billNum;
            ProgressBar progressbar = this.getControl(PROGRESSBARAP);
            progressbar.setPercent(rate);
        }
        // With no bills both counts are 0, so the finish branch runs on the first tick.
        if (completeNum == billNum) {
            this.getView().setVisible(false, new String[]{"flex_wait"});
            ProgressBar progressbar = this.getControl(PROGRESSBARAP);
            progressbar.stop();
            boolean scanUploadMatch = BdsConfigContant.scanUploadMatch();
            LOGGER.info("影像提交处理结果 {} {} {} {} ", matchFailNum, matchSucNum, billNum, notNeedMatchNum);
            // Branches are checked in order: the scanUploadMatch setting wins over everything.
            // Next come any failure, then all matched, then a mix of matched and
            // not-needing-match, then the plain capture summary. Example: 5 bills with 3 matched,
            // 2 not needing a match and 0 failed take the fourth branch.
            if (scanUploadMatch) {
                // 采集后主动上传场景，匹配失败也显示完成按钮
                int[] invCount = getSuccessInvCount(fileInfoList, billList);
                this.getView().setVisible(true, new String[]{BTN_SIGN_RESULT, BTN_SUBMIT_ERP_RESULT});
                this.getModel().setValue("suc_tips", ResManager.loadKDString("共采集%1$s份，匹配成功发票%2$s份，匹配失败发票%3$s份", "ScanResultFormPlugin_2", "imc-bds-formplugin", new Object[]{invCount[0], invCount[1], invCount[2]}));
                this.getView().setVisible(false, new String[]{"flex_fail_tips", "flex_fail_content"});
            }else if (matchFailNum > 0) {
                // 匹配失败
                this.getModel().setValue("bill_num", billNum);
                this.getModel().setValue("match_suc_num", matchSucNum);
                this.getModel().setValue("match_not_suc_num", matchFailNum);
                this.getView().setVisible(false, new String[]{BTN_SUBMIT_ERP_RESULT, "flex_suc_tips"});
            } else if (matchSucNum == billNum) {
                // 都匹配成功
                this.getModel().setValue("suc_tips", ResManager.loadKDString("成功采集影像单%1$s份，全部匹配成功", "ScanResultFormPlugin_3", "imc-bds-formplugin", new Object[]{billNum}));
                this.getView().setVisible(false, new String[]{"flex_fail_tips", "flex_fail_content"});
            } else if (notNeedMatchNum > 0 && notNeedMatchNum + matchSucNum == billNum) {
                this.getModel().setValue("suc_tips", ResManager.loadKDString("成功采集影像单%1$s份，%2$s份匹配成功", "ScanResultFormPlugin_4", "imc-bds-formplugin", new Object[]{billNum, matchSucNum}));
                this.getView().setVisible(false, new String[]{"flex_fail_tips", "flex_fail_content"});
            } else {
                // 采集展示页
                this.getModel().setValue("suc_tips", ResManager.loadKDString("成功采集影像单%1$s份，影像文件%2$s个", "ScanResultFormPlugin_5", "imc-bds-formplugin", new Object[]{billNum, count}));
                this.getView().setVisible(false, new String[]{BTN_SIGN_RESULT, BTN_SUBMIT_ERP_RESULT, "flex_fail_tips", "flex_fail_content"});
            }

            if (BdsConfigContant.scanUploadMatch()) {
                this.getView().setVisible(true, new String[]{BTN_SIGN_RESULT, BTN_SUBMIT_ERP_RESULT});
            }
        }
    }

    /**
     * Returns {invoices on the given files, invoices on bills with a permanent image_no, invoices
     * on bills whose image_no is temporary}. Example: two files carrying 3 invoices, one on a
     * temporary-number bill, gives {3, 2, 1}.
     */
    private int[] getSuccessInvCount(DynamicObject[] fileInfoList, DynamicObject[] billList) {
        int[] invCount = new int[]{0, 0, 0};
        // 收集临时单号的单据
        List<Long> failBillIds = new ArrayList<>(1);
        // The initial 0 makes invoices with billid 0 count in the third slot.
        failBillIds.add(0L);
        for (DynamicObject bill : billList) {
            String image_no = bill.getString("image_no");
            boolean tempBillNo = BillNoUtils.isTempBillNo(image_no);
            if (tempBillNo) {
                failBillIds.add(bill.getLong("id"));
            }
        }

        // 批量查询发票
        List<Long> fileIds = Arrays.stream(fileInfoList).map(t -> t.getLong("id")).collect(Collectors.toList());
        // One query covers all files; invoices are linked by fileid, so the first count includes
        // every invoice found on them.
        DynamicObjectCollection scanInvs = QueryServiceHelper.query("bds_invoice", "billid,match_status,fileid", new QFilter("fileid", "in", fileIds).toArray());
        invCount[0] = scanInvs.size();
        for (DynamicObject scanInv : scanInvs) {
            long billid = scanInv.getLong("billid");
            if (!failBillIds.contains(billid)) {
                invCount[1]++;
            } else {
                invCount[2]++;
            }
        }
        return invCount;
    }

    private DynamicObject[] getBillFileList() {
        String billIds = (String) this.getView().getFormShowParameter().getCustomParam("billId");
        String batchNo = (String) this.getView().getFormShowParameter().getCustomParam("batchNo");
        LOGGER.info("getBillFileList 前页面传过来的 billIds={}, batchNo={}", billIds, batchNo);
        // Files are narrowed by both the page's bill ids and pageid equal to batchNo.
        QFilter billIdQF = new QFilter("billid", "in", JSONArray.parseArray(billIds, Long.class));
        QFilter batchNoQF = new QFilter("pageid", "=", batchNo);
        return BusinessDataServiceHelper.load("bds_file", "billid,id,image_status,file_type",
                new QFilter[]{billIdQF, batchNoQF});
    }

    private DynamicObject[] getBillList() {
        String billIds = (String) this.getView().getFormShowParameter().getCustomParam("billId");
        LOGGER.info("getBillList 前页面传过来的 billIds={}", billIds);
        QFilter idQF = new QFilter("id", "in", JSONArray.parseArray(billIds, Long.class));
        // The fields loaded here are the ones refreshData and getSuccessInvCount read.
        return BusinessDataServiceHelper.load("bds_bill", "id,handle_status,image_status,image_mode,sign_flag,image_no",
                new QFilter[]{idQF});
    }

    private List<Long> queryNeedMatchBillIds(List<Long> idList) {
        // A null or empty input is returned as it is.
        if (CollectionUtils.isEmpty(idList)) {
            return idList;
        }
        LOGGER.info("needMatchBillId={}", JSONObject.toJSONString(idList));
        QFilter idQF = new QFilter("id", "in", idList);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bds_bill",
                "id,handle_status,image_status,image_mode", new QFilter[]{idQF});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        // Keeps each requested id that has a bds_bill row; if no row is found, the result is an
        // empty list.
        return Arrays.stream(dynamicObjects).map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String eventCode = (String) this.getView().getFormShowParameter().getCustomParam("eventCode");
        // With an eventCode the page stays open: the close is cancelled and a tip is shown.
        if (StringUtils.isNotBlank(eventCode)) {
            getView().showTipNotification(ResManager.loadKDString("请勿关闭此页面。", "ScanResultFormPlugin_6", "imc-bds-formplugin"));
            e.setCancel(true);
        }
    }
}
