/*
 * Drives the image-collection page. Toolbar clicks, uploads, scanner custom events and form
 * operations are routed to scanning, file-type changes, deletion, merge/divide and submission.
 * Most of these first check that this page still holds the bill lock. A hidden progress bar renews
 * that lock on each tick for the bill passed in as the "billId" custom parameter. Steps share
 * state through the page cache: the last clicked item key, ids marked for deletion, rotation
 * angles, and the batch, bill and image numbers that a successful submit clears. Submission runs
 * canSave, may run a scan-upload match that opens a bill-selection dialog whose callback
 * resubmits, then calls the collect service and opens a finish dialog with counts.
 */
package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.collect.service.ScannerService;
import kd.imc.bds.common.constant.BdsBillConstant;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.ScanSpotService;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.PermissionUtils;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 影像采集插件
 */
public class ScanMainFormPlugin extends AbstractScanFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ScanMainFormPlugin.class);
    /**
     * "1" is the enabled value in two places: the classify-list filter and the DKL scanner config
     * flag.
     */
    private static final String ENABLE_USING = "1";
    /**
     * Entity loaded by image number in canSave to read a bill's type and org for the cover-only
     * rule.
     */
    private static final String BILL_LIST_ENTITY = "bds_bill_sign_list";
    private static final String INVOICE_REPEAT_SET_CONFIG = "bds_config_invoice_repeat_set";
    private static final String ORG = "org";
    private static final String BDS_MODE = "bds_mode";


    /**
     * Routes ticks of the lock-renewal bar to onProgress and the scan_spot F7 to beforeF7Select;
     * both controls are cast and used directly, so the form must contain them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap_freshlock");
        progressbar.addProgressListener(this);
        // 注册扫描点的选择事件
        BasedataEdit custom = (BasedataEdit)this.getView().getControl("scan_spot");
        custom.addBeforeF7SelectListener(this);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Only ticks from the lock bar renew the lock; any other progress event is left to the
        // parent plugin.
        if (isFromFreshLockProgressBar(evt)) {
            Object billIdObj = this.getView().getFormShowParameter().getCustomParam("billId");
            if (billIdObj != null && StringUtils.isNotEmpty(billIdObj.toString())) {
                String billStr = billIdObj.toString();
                // A non-numeric billId parameter throws NumberFormatException here; an absent or
                // empty one skips renewal.
                long billId = Long.parseLong(billStr);
                String pageId = this.getPageCache().getPageId();
                String userName = RequestContext.get().getUserName();
                logger.info("给单据锁续期{}", billId);
                // The renewal is keyed by bill id, this page id and the current user name, the
                // same page id that save0 later uses to release the lock.
                BdsBillConstant.freshLockOfScanBill(billId, pageId, userName);
            }
        } else {
            super.onProgress(evt);
        }
    }

    /**
     * Checks run in a fixed order: button permission, then lock ownership, then dispatch by item
     * key. The scanning branches all open the scanner control for "invoice" with the duplex flag.
     * The supplement variants first ask whether upload is allowed and stop if it is not.
     * bar_viewlist and merge_image_button do nothing here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!super.checkPrem(evt)) {return;}
        if (!this.hasLockIsCurrPage()) {
            this.showNotLockCloseMsg();
            return;
        }
        String key = evt.getItemKey();
        // Cached so that aroundCustomEvent, which runs on the later scanner callback, knows which
        // button started the scan.
        this.getPageCache().put("ItemKey", key);
        if (StringUtils.equals("bar_isinvoice", key)) {
            updateFile("invoice");
        } else if (StringUtils.equals("bar_isattach", key)) {
            updateFile("attach");
        } else if (StringUtils.equals("bar_iscover", key)) {
            updateFile("cover");
        } else if (StringUtils.equals("supplement_scan", key)) {
            // The marker "scanner" stands in the place of the upload URL array that uploadOfOld
            // passes for file uploads.
            boolean allowUpload = setSupplementUpload(new Object[]{"scanner"});
            if (!allowUpload) {return;}
            CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice", getDuplexFlag());
        } else if (StringUtils.equals("bar_insertscan", key)) {
            String checkedId = this.getOneCheckedId();
            // Insert-scan needs a single checked file as its anchor; a null result stops the scan.
            if (checkedId == null) {return;}
            CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice", getDuplexFlag());
        } else if (StringUtils.equals("supplement_replace_scan", key)) {
            boolean allowUpload = setSupplementReplaceUpload();
            if (!allowUpload) {return;}
            CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice", getDuplexFlag());
        } else if (StringUtils.equals("bar_scanner_global", key)) {
            // Global-scan mode is set before the scanner opens, so the files that come back are
            // handled as global scans.
            seIstGlobalScan();
            CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice", getDuplexFlag());
        } else if (StringUtils.equals("delete", key)) {
            delete();
        } else if (StringUtils.equals("bar_scanner", key)) {
            CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice", getDuplexFlag());
        } else if (StringUtils.equals("bar_viewlist", key)) {
        } else if (StringUtils.equals("refresh", key)) {
            refreshCustomControl();
        } else if (StringUtils.equals("bar_other_classify", key)){
            setOtherClassify();
        }  else if (StringUtils.equals("merge_image_button", key)) {

        } else if (StringUtils.equals("bar_setchina_invoice", key)) {
            setChinaInvoice();
        } else if (StringUtils.equals("bar_setgloble_invoice", key)) {
            setGlobleInvoice();
        }
    }

    /**
     * 按钮：设为全球发票
     */
    private void setGlobleInvoice() {
        dealSetInvoice0(FileCollectService.setGlobalInvoice(getCheckedId()));
    }

    /**
     * 按钮：设为中国发票
     */
    private void setChinaInvoice() {
        dealSetInvoice0(FileCollectService.setChinaInvoice(getCheckedId()));
    }

    /**
     * The pair's key is an error message and its value the affected file ids. A non-empty message
     * is shown and no file is touched. Otherwise each id is re-marked as "invoice" through its own
     * updateFile call. A null id list does nothing.
     */
    private void dealSetInvoice0(Pair<String, List<String>> setFileRet) {
        String errMsg = setFileRet.getKey();
        List<String> setFileIds = setFileRet.getValue();
        if (StringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            return;
        }
        if (setFileIds != null) {
            for (String fileId : setFileIds) {
                updateFile("invoice", Collections.singletonList(fileId));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Buttons are set and lock renewal is started before the parent's own new-data handling
        // runs.
        hideButton();
        startFreshLockProgressBar();
        super.afterCreateNewData(e);
    }

    /**
     * 启动锁续期进度条
     */
    private void startFreshLockProgressBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap_freshlock");
        bar.start();
    }

    @Override
    public void customEvent(CustomEventArgs e){
        // Scanner callbacks are dropped with a close message once another page owns the lock, so
        // files cannot be added without it.
        if (!this.hasLockIsCurrPage()) {
            this.showNotLockCloseMsg();
            return;
        }
        // The parent's handling is wrapped so positional-insert setup and cleanup happen around
        // it.
        this.aroundCustomEvent(e, args -> super.customEvent(args));
    }

    @Override
    public void upload(UploadEvent evt) {
        String key = evt.getCallbackKey();
        // The callback key doubles as the permission number. An empty key skips the check, and
        // uploadOfOld then ignores a null key.
        if (StringUtils.isNotEmpty(key) && !PermissionUtils.checkPermissionByNumber(this.getView(), key)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("当前用户无上传操作操作权限", "ScanMainFormPlugin_1",
                    "imc-bds-formplugin", new Object[0]));
            return;
        }
        this.uploadOfOld(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        boolean backYes = StringUtils.equals(evt.getResultValue(), "Yes");
        // On Yes the cached ids are deleted, the bill's image count is recounted and the view
        // refreshed. On No the cached ids are dropped, so a later confirm cannot act on a stale
        // selection.
        if (StringUtils.equals(key, "deleteConfirmBackKey")) {
            if (backYes) {
                deleteConfirm();
                RecognitionService.updateImageCount(getBillId());
                this.refreshCustomControl();
            } else {
                this.getPageCache().remove("cacheDeleteIdsKey");
                logger.info("【影像采集】清除标记删除数据");
            }
        } else if (StringUtils.equals(key, "rescanConfirmBackKey")) {
            if (StringUtils.equals(evt.getResultValue(), "Yes")) {
                rescanConfirm();
            }
        } else if (StringUtils.equals(key, "confirmBackMergeFile") && backYes) {
            // true tells mergeImage the user has already confirmed; the operation path at
            // afterDoOperation passes false.
            mergeImage(true);
            refreshCustomControl();
        } else if (StringUtils.equals(key, "confirmBackDividFile") && backYes) {
            divideImage(true);
            refreshCustomControl();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        if (!this.hasLockIsCurrPage()) {
            this.showNotLockCloseMsg();
            return;
        }
        String key = evt.getOperateKey();
        // Submit is acted on only when the operation succeeded. Rotations are written first so the
        // submitted files carry their final angles. save(false) keeps the scan-upload match check
        // on.
        if (evt.getOperationResult().isSuccess() && StringUtils.equals("submit", key)) {
            updateRotate();
            save(false);
        } else if ("dkl_scanner".equals(key)) {
            showDklScanner();
        } else if ("image_merge".equals(key)) {
            mergeImage(false);
            refreshCustomControl();
        } else if ("image_divid".equals(key)) {
            divideImage(false);
            refreshCustomControl();
        }
    }

    /**
     * 监听扫描点
     * 选择切换的扫描点，在切换前记录当前的扫描点
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        // 扫描点的切换
        if ("scan_spot".equals(propName)){
            // 取消默认的跳转操作
            beforeF7SelectEvent.setCancel(true);
            // 获取当前扫描点
            Long scanSpot = getCurrentScanSpot();
            // 显示扫描仪切换界面
            ScanSpotService.showScanSpotSwitchView(this, scanSpot);
        }
    }




    /**
     * 删除标记数据，点按钮会跳出二次确认。
     */
    private void delete() {
        // Guards run in order: nothing checked, merged files selected, supplement scan touching
        // history images, files already signed. The first one that applies shows its tip and
        // stops.
        List<String> fileIds = getCheckedId();
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请勾选要删除的文件。", "ScanMainFormPlugin_2", "imc-bds-formplugin", new Object[0]));
            return;
        }
        if (hasMergeFile()) {
            this.getView().showTipNotification(ResManager.loadKDString("已合并的文件不支持删除。",
                "ScanMainFormPlugin_3", "imc-bds-formplugin", new Object[0]));
            return;
        }

        if (isAddScanCannotDel()) { // 补扫-不能删除历史影像
            this.getView().showTipNotification(ResManager.loadKDString("补扫不支持删除历史影像。",
                "ScanMainFormPlugin_4", "imc-bds-formplugin", new Object[0]));
            return;
        }
        if (checkFileIsSign()) {
            this.getView().showTipNotification(ResManager.loadKDString("已签收的发票，不支持删除。",
                    "ScanMainFormPlugin_5", "imc-bds-formplugin", new Object[0]));
            return;
        }
        // Ids are cached as a JSON array, e.g. ["101","102"], because the confirm dialog answers
        // in a later request; deleteConfirm reads them back from here.
        String cacheDelete = JSONArray.toJSONString(fileIds);
        this.getPageCache().put("cacheDeleteIdsKey", cacheDelete);

        // 按钮文字：6-是，2-取消
        Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
        btnName.put(6, confirmDelTip());
        btnName.put(2, cancelTip());
        // The count in the question is the number of checked ids, e.g. 2 for the array above.
        this.getView().showConfirm(ResManager.loadKDString("是否删除%1$s个影像？", "ScanMainFormPlugin_7", "imc-bds-formplugin", new Object[]{fileIds.size()}), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                new ConfirmCallBackListener("deleteConfirmBackKey", this), btnName);
    }

    /**
     * 删除标记数据，二次确认后删除。
     */
    private void deleteConfirm() {
        JSONArray parseArray = JSONArray.parseArray(this.getPageCache().get("cacheDeleteIdsKey"));

        // Each element is turned into text and parsed, so string and numeric JSON entries both
        // become Long, e.g. "101" becomes 101L.
        List<Long> needDelete = parseArray.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
        // setDelete runs before the service delete and returns the id to select next, which
        // putSelectId stores once the rows are gone.
        String selectId = setDelete(needDelete);

        this.getFileCollectService().delete(needDelete);
        // 删除之后默认选中下一条
        putSelectId(selectId);
        logger.info("【影像采集】已删除数据：{}", needDelete);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ScanMainFormPlugin_8", "imc-bds-formplugin", new Object[0]));
        // Both the delete marks and the checked id are cleared, so the next action starts with no
        // selection.
        this.getPageCache().remove("cacheDeleteIdsKey");
        this.getPageCache().remove("cacheCheckedIdKey");
    }

    /**
     * 保存标记正确的数据。
     */
    private void save(boolean resubmitForScanUploadMatch) {
        // A null or 0 bill id means there is no bill yet. In that case save0 gets true and submit
        // updates the count itself. With a real id, e.g. 42, save0 gets false and the count is
        // refreshed here only after a successful submit.
        Long billId = getBillId();
        boolean updateImageCountFlag = billId != null && billId != 0;
        save0(billId, !updateImageCountFlag, resubmitForScanUploadMatch);

        // 保存成功后刷新张数
        if (updateImageCountFlag) {
            RecognitionService.updateImageCount(billId);
        }
    }

    /**
     * @param updateImageCountFlag 影像采集更新张数标记
     */
    private void save0(Long billId, boolean updateImageCountFlag, boolean resubmitForScanUploadMatch) {
        try {
            // The config value is read once and used both by canSave and by the choice to run the
            // match dialog.
            boolean scanUploadMatch = BdsConfigContant.scanUploadMatch();
            // 保存前检查
            String tips = canSave(scanUploadMatch);
            // "-1" means canSave has already shown a message dialog, so nothing more is shown.
            if ("-1".equals(tips)) {
                return;
            }
            if (StringUtils.isNotBlank(tips)) {
                this.getView().showTipNotification(tips);
                return;
            }

            // A resubmit from the bill-selection dialog skips the match so the dialog does not
            // open again. Otherwise, files matching several bills stop the save until the user
            // picks one.
            if (!resubmitForScanUploadMatch && scanUploadMatch) {
                JSONArray matchResult = scanUploadMatchResult();
                if (MatchService.checkFileIsMultiReport(matchResult)) {
                    HashMap<String, Object> customMap = new HashMap<>();
                    customMap.put("data", matchResult);
                    ViewUtil.openDialog(this, customMap, "bds_select_sign_bill",
                        "bds_select_sign_bill_resubmit_callback");
                    return;
                }
            }
            
            // Both lists are handed to submit. Afterwards scanBillIds feeds the finish dialog and
            // submitBillIds is cached as JSON.
            ArrayList<Long> submitBillIds = new ArrayList<>(0);
            List<Long> scanBillIds = new ArrayList<>(0);

            this.getFileCollectService().submit(billId, updateImageCountFlag, getCurrentScanSpot(), getPageCache().get("imageNo"), submitBillIds, scanBillIds, isMarkRescan());
            logger.info("【影像采集】保存成功。{}",this.getBatchNo());
            // Must run before the cache clearing below, because openResult reads the cached
            // "billId" and would lose that override once it is removed.
            openResult(scanBillIds);
            this.getPageCache().put("submitBillIds", JSONObject.toJSONString(submitBillIds));
            this.getPageCache().remove("batchNo");
            this.getPageCache().remove("billId");
            this.getPageCache().remove("imageNo");
            this.getPageCache().remove("isAddScan");
            this.getPageCache().remove("markRescan");
            this.getPageCache().remove("cacheDeleteIdsKey");
            this.getPageCache().remove("cacheCheckedIdKey");
            // Only a known bill has a lock to release, and only this page's hold on it is
            // released.
            if (billId != null) {
                // 影像采集结束，释放锁
                BdsBillConstant.releaseCurrPageOfScanBill(billId, this.getPageCache().getPageId());
            }
            logger.info("【影像采集】页面缓存id清除。");
            this.refreshCustomControl();
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败:%1$s", "ScanMainFormPlugin_9", "imc-bds-formplugin", new Object[]{e.getMessage()}));
            logger.info("保存失败:", e);
            logger.error(e);
        }
    }

    /**
     * Collects the current batch's files with source "collect" and delete_status "0", then the
     * invoices linked to those file ids with the same delete status. Both id lists go to the scan
     * matcher with its two flags false.
     */
    public JSONArray scanUploadMatchResult() {
        // 影像采集，获取当前pageid的fileid
        String pageId = getBatchNo();
        QFilter filter = new QFilter("pageid", "=", pageId);
        // 来源必须为采集，删除状态只取正常
        QFilter resourceQf = new QFilter("resource", "in", Collections.singletonList("collect"));
        QFilter delStatusqf = new QFilter("delete_status", "=", "0");
        DynamicObjectCollection scanFileObjs = QueryServiceHelper.query("bds_file", "id",
                new QFilter[] { filter, delStatusqf, resourceQf });
        List<Long> fileIds = scanFileObjs.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        // 根据fileid在发票表中查找，删除状态只取正常
        QFilter fileidQf = new QFilter("fileid", "in", fileIds);
        DynamicObjectCollection scanInvoiceObjs = QueryServiceHelper.query("bds_invoice", "id",
                new QFilter[] { fileidQf, delStatusqf });
        List<Long> invIds = scanInvoiceObjs.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        JSONArray matchResult = MatchService.autoMatchForScan(fileIds, invIds, false, false);
        return matchResult;
    }

    private void openResult(List<Long> billIds) {
        String cacheBillId = this.getPageCache().get("billId");
        if(cacheBillId!=null){
            // A cached bill id replaces whatever submit reported, so the finish dialog then shows
            // exactly one bill.
            billIds = Collections.singletonList(Long.parseLong(cacheBillId));
        }
        // 影像采集结束页面
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCaption(ResManager.loadKDString("操作反馈", "ScanMainFormPlugin_10", "imc-bds-formplugin", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, "bds_scan_finish"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(1);
        // Passed as a JSON array string, e.g. [42] for a single cached bill.
        customParams.put("billId", JSONArray.toJSONString(billIds));

        // eventCode and needUploadBtn are forwarded only when present, so the finish form sees
        // absent rather than blank values.
        String eventCode = (String)this.getView().getFormShowParameter().getCustomParam("eventCode");
        if (StringUtils.isNotBlank(eventCode)) {
            customParams.put("eventCode", eventCode);
        }
        String needUploadBtn = this.getPageCache().get("needUploadBtn");
        if (StringUtils.isNotEmpty(needUploadBtn)) {
            customParams.put("needUploadBtn", needUploadBtn);
        }
        String batchNo = getBatchNo();
        customParams.put("batchNo", batchNo);
        List<FileInfo> submitted = getFileInfo();
        // The invoice and attachment counts come from the page's current file list filtered by
        // file type, and the bill count is the size of billIds.
        customParams.put("billCount", billIds.size());
        customParams.put("invoiceCount", submitted.stream().filter(f -> "invoice".equals(f.getFileType())).count());
        customParams.put("attachCount", submitted.stream().filter(f -> "attach".equals(f.getFileType())).count());
        fsp.setCustomParams(customParams);
        fsp.setFormId("bds_scan_finish");
        this.getView().showForm(fsp);
    }

    /**
     * 保存前检查
     *
     * @return 提示信息，"-1"表示已弹窗提示，空表示检查通过
     */
    private String canSave(boolean scanUploadMatch) {
        // Checks run in a fixed order and the first failure wins: empty list, a cover for another
        // bill, files awaiting rescan, missing leading cover, cover-only submission, duplicate
        // invoices, then the per-file scan below.
        List<FileInfo> fileList = getFileInfo();
        if (fileList.isEmpty()) {
            return ResManager
                .loadKDString("请采集后重试 。", "ScanMainFormPlugin_11", "imc-bds-formplugin", new Object[0]);
        }
        String customOfImageNo = this.getView().getPageCache().get("imageNo");
        boolean scanOtherCover = BdsConfigContant.scanOtherCover();
        // When a bill's image number is cached, a cover whose bill number differs is rejected
        // unless collecting other bills' covers is allowed by config.
        if (!scanOtherCover && StringUtils.isNotEmpty(customOfImageNo)) {
            for (FileInfo fileInfo : fileList) {
                if (isCover(fileInfo) && !StringUtils.equals(fileInfo.getBillNo(), customOfImageNo)) {
                    return ResManager.loadKDString("当前影像采集的单据为%1$s请勿采集其他单据封面",
                        "ScanMainFormPlugin_12", "imc-bds-formplugin", new Object[]{customOfImageNo});
                }
            }
        }
        for (FileInfo fileInfo : fileList) {
            if ("1".equals(fileInfo.getRescanStatus())) {
                return ResManager.loadKDString("存在\"需退扫\"的影像未处理。",
                    "ScanMainFormPlugin_25", "imc-bds-formplugin", new Object[0]);
            }
        }
        // 检查是否存在缺少封面的数据
        boolean noCoverSave = BdsConfigContant.noCoverSave();
        // get(0) cannot fail because the empty list returned earlier. The first file must be a
        // cover unless saving without a cover is enabled.
        if (!noCoverSave && !isCover(fileList.get(0))) {
            return ResManager.loadKDString("有发票或附件没有封面，请处理后重试。",
                "ScanMainFormPlugin_13", "imc-bds-formplugin", new Object[0]);
        }

        String billNo = fileList.get(0).getBillNo();
        // With no leading cover the first file may lack a bill number. The cached image number is
        // used only when coverless saving is enabled.
        if (StringUtils.isEmpty(billNo) && StringUtils.isNotEmpty(customOfImageNo)
            && noCoverSave) {
            billNo = customOfImageNo;
        }
        QFilter qFilter = new QFilter("image_no", "=", billNo);
        DynamicObject billListObject = BusinessDataServiceHelper.loadSingle(BILL_LIST_ENTITY,
            "bill_type,org", new QFilter[] {qFilter});
        Boolean result = checkOnlyCover(billListObject);
        boolean onlyCoverFlag = true;
        // When matching is off and cover-only submission is not allowed, a batch that is all
        // covers is rejected. For example, [cover, cover] keeps onlyCoverFlag true and fails,
        // while [cover, invoice] clears it at the second file.
        if (!scanUploadMatch && !result) {
            for (FileInfo file : fileList) {
                String fileType = file.getFileType();
                if (!"cover".equals(fileType)) {
                    onlyCoverFlag = false;
                    break;
                }
            }

            if (onlyCoverFlag) {
                return ResManager.loadKDString("影像单据%1$s下无任何影像文件，不能提交。",
                    "ScanMainFormPlugin_14", "imc-bds-formplugin",
                    new Object[] {fileList.get(0).getBillNo()});
            }
        }

        // 检查 发票重复
        Map<String, List<FileInfo>> fileMap = groupFileListByCover(fileList);
        StringBuilder repeatTip = new StringBuilder();
        for (Map.Entry<String, List<FileInfo>> entry : fileMap.entrySet()) {
            String subBillNo = entry.getKey();
            List<FileInfo> subFileList = entry.getValue();
            String subRepeatTip = checkRepeatInvoice(subBillNo, subFileList);
            if (StringUtils.isNotEmpty(subRepeatTip)) {
                repeatTip.append(subRepeatTip).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        String repeatTipStr = repeatTip.toString();
        if (StringUtils.isNotBlank(repeatTipStr)) {
            if (repeatTipStr.contains("内部交易发票")) {
                this.getView().showMessage("内部交易发票重复采集！", repeatTipStr,MessageTypes.Default);
            } else {
                this.getView().showMessage("保存失败！", repeatTipStr,MessageTypes.Default);
            }
            return "-1";
        }

        boolean needShowTips = false;
        boolean needBillNo = false;
        boolean needSetBillNo = false;
        boolean coverRepeat = false;
        boolean coverRepeatNotContinuous = false;
        int count = 0;
        StringBuilder sb = new StringBuilder();
        String tempBillNo = "";
        // A file whose deal status is any of these four codes makes the batch fail with the
        // failed-data tip.
        List<String> failTypeList =
            Lists.newArrayList("2", "4", "6", "7");

        // 封面处理前判断数据是否重复
        LinkedList<String> coverRepeatContain = new LinkedList<>();
        for (FileInfo fileInfo : fileList) {
            if (failTypeList.contains(fileInfo.getDealStatus())) {
                needShowTips = true;
            }
            if (isCover(fileInfo)) {
                if (StringUtils.isBlank(fileInfo.getBillNo())) {
                    needBillNo = true;
                }
                if (noFindCoverNoTip().equals(fileInfo.getBillNo())) {
                    needSetBillNo = true;
                }

                // For covers A, A the second A matches the last entry, so only coverRepeat is set.
                // For A, B, A the last entry is B, so the repeat is also marked as not continuous.
                if (coverRepeatContain.contains(fileInfo.getBillNo())) {
                    coverRepeat = true;
                    if (!StringUtils.equals(coverRepeatContain.peekLast(), fileInfo.getBillNo())) {
                        // 若重复的这个和上一个不相等，是不连续的重复封面
                        coverRepeatNotContinuous = true;
                    }
                }

                if (++count > 1) {
                    sb.append(tempBillNo);
                    sb.append(",");
                }
                tempBillNo = fileInfo.getBillNo();
            } else {
                count = 0;
            }
            coverRepeatContain.add(fileInfo.getBillNo());
        }

        // The error checks are tried in a fixed order: blank cover number, failed files, the
        // not-found cover marker, a non-continuous repeat, then any repeat unless multi-cover is
        // enabled. An empty return means every check passed.
        if (needBillNo) {
            return ResManager.loadKDString("有封面没有设置影像编号。",
                "ScanMainFormPlugin_15", "imc-bds-formplugin", new Object[0]);
        }
        if (needShowTips) {
            return ResManager.loadKDString("有失败数据，请处理后重试。",
                "ScanMainFormPlugin_16", "imc-bds-formplugin", new Object[0]);
        }
        if (needSetBillNo) {
            return ResManager.loadKDString("请修改影像编码，再提交",
                "ScanMainFormPlugin_17", "imc-bds-formplugin", new Object[0]);
        }
        if (coverRepeatNotContinuous) {
            return ResManager.loadKDString("存在不连续的重复采集的封面，不能提交",
                    "ScanMainFormPlugin_18", "imc-bds-formplugin", new Object[0]);
        }

        if (coverRepeat && !BdsConfigContant.openMultiCover()) {
            return ResManager.loadKDString("重复采集的封面，不能提交",
                    "ScanMainFormPlugin_19", "imc-bds-formplugin", new Object[]{});
        }
        return "";
    }

    /**
     * 所有封面分类(按封面排序)
     *
     * @param fileList 所有影像文件
     * @return <封面，所有封面所含文件>
     */
    private Map<String, List<FileInfo>> groupFileListByCover(List<FileInfo> fileList) {
        // Insertion order keeps groups in scan order. Files before the first cover are dropped
        // because no bill number is set yet. Covers with a blank number do not get a group of
        // their own. A repeated bill number overwrites the earlier group's list in its original
        // position. For example, [inv1, cover A, inv2, cover B, inv3] gives {A:[cover A, inv2],
        // B:[cover B, inv3]}.
        Map<String, List<FileInfo>> linkedMap = new LinkedHashMap<>();
        List<FileInfo> subList = new ArrayList<>();
        String billno = "";
        for (FileInfo fileInfo : fileList) {
            String fileType = fileInfo.getFileType();
            if ("cover".equals(fileType)) {
                // 如果是封面-封面发生变化就保存上一封面数据
                if (StringUtils.isNotBlank(billno)) {
                    linkedMap.put(billno, subList);
                }

                // 初始化下一封面
                subList = new ArrayList<>();
                billno = fileInfo.getBillNo();
            }
            // 添加到封面下
            subList.add(fileInfo);
        }
        // 添加最后一个封面的数据
        if (StringUtils.isNotBlank(billno)) {
            linkedMap.put(billno, subList);
        }
        return linkedMap;
    }

    /**
     * 根据单据类型和组织的参数，判断是否允许只提交封面
     */
    private Boolean checkOnlyCover(DynamicObject billListObject) {
        // A missing bill, bill type or org returns TRUE, which lets a cover-only batch pass in
        // canSave. Otherwise the mode decision is made from the bill id and the string forms of
        // the org and bill type ids.
        if (billListObject != null) {
            DynamicObject billTypeObject = billListObject.getDynamicObject("bill_type");
            if (null == billTypeObject) {
                return Boolean.TRUE;
            }
            Object billType = billTypeObject.getPkValue();
            DynamicObject orgObject = billListObject.getDynamicObject(ORG);
            if (orgObject == null) {
                return Boolean.TRUE;
            }
            Object orgId = orgObject.getPkValue();

            return ModeUtils.getModeForCoverSubmit(billListObject.getLong("id"), String.valueOf(orgId),
                    String.valueOf(billType));
        }
        return Boolean.TRUE;
    }

    /**
     * 重新采集-二次确认，【是】删除PAGEID下所有数据。
     */
    private void rescanConfirm() {
        FileCollectService service = this.getFileCollectService();
        List<FileInfo> fileList = getFileInfo();
        // Deletes every file currently on the page by id, so the batch can be collected again from
        // empty.
        service.delete(fileList.stream().map(v -> v.getFileId()).collect(Collectors.toList()));
        logger.info("【影像采集】重扫删除当前pageid：{}，所有数据", this.getPageCache().get("batchNo"));
        this.refreshCustomControl();
    }

    /**
     * 更新当前缓存的旋转角度。
     */
    private void updateRotate() {
        // The cache holds a JSON object of file id to angle, e.g. {"101":90}, which becomes
        // {101L:90} and is written to the rotation_angle field. The cache entry is then removed so
        // the same angles are not written twice.
        String idRotate = this.getPageCache().get("cacheIdRotateKey");
        if (StringUtils.isNotBlank(idRotate)) {
            logger.info("【影像采集】更新旋转角度：{}", idRotate);
            JSONObject idRotateJson = JSONObject.parseObject(idRotate);
            Map<Long, Object> idMap = Maps.newHashMapWithExpectedSize(idRotateJson.size());
            for (Map.Entry<String, Object> json : idRotateJson.entrySet()) {
                long id = Long.parseLong(json.getKey());
                int angle = Integer.parseInt(json.getValue().toString());
                idMap.put(id, angle);
            }
            this.getFileCollectService().updateFile(idMap, "rotation_angle");
            this.getPageCache().remove("cacheIdRotateKey");
        }
    }

    @Override
    JSONObject getTreeDatextParam(List<FileInfo> listFileInfo) {
        // A null list yields a null parameter. An empty list yields a page count of 0.
        if (listFileInfo == null) {
            return null;
        }
        int pageNum = 0;
        HashSet<String> dedupSet = new HashSet<>();
        for (FileInfo fileInfo : listFileInfo) {
            String fileUrl = fileInfo.getFileUrl();
            // Each distinct URL is counted once among suffixes that carry page numbers. Two
            // entries for the same 3-page PDF give 3, not 6.
            if (FileContant.hasPageNum(fileInfo.getFileSuffix()) && !dedupSet.contains(fileUrl)) {
                dedupSet.add(fileUrl);
                pageNum += fileInfo.getPageNum();
            }
        }
        JSONObject extParam = new JSONObject();
        extParam.put("isShowExplain", Boolean.TRUE);
        extParam.put("explainList", Lists.newArrayList(ResManager.loadKDString(
                "采集页数(PDF/图片)：%1$s页", "ScanMainFormPlugin_20", "imc-bds-formplugin",
                new Object[]{pageNum})));
        // 拖拽组件类型
        extParam.put("draggable", Boolean.TRUE);
        Object isEditObj = this.getView().getFormShowParameter().getCustomParam("isEdit");
        // Editing stays on unless the isEdit parameter equals the string "0"; an absent parameter
        // means editable.
        boolean isEdit = !"0".equals(isEditObj);
        extParam.put("isEdit", isEdit);
        
        extParam.put("explainHeight", 0);
        extParam.put("isShowExplainText", Boolean.FALSE);
        return extParam;
    }

    /**
     * Requires checked files and no merged file among them. It then opens a modal tree list of
     * classify configs with enable "1", sized 1200 by 750. The chosen row returns under
     * "other_classify_callback".
     */
    private void setOtherClassify() {
        // 检查当前列表下有没有发票被勾选
        List<String> fileIds = getCheckedId();
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请勾选要操作的文件。", "ScanMainFormPlugin_21", "imc-bds-formplugin", new Object[0]));
            return;
        }
        // 存在合并文件时，不允许修改文件类型
        if (hasMergeFile()) {
            this.getView().showTipNotification(ResManager.loadKDString("已合并的文件不支持修改文件类型。",
                    "ScanMainFormPlugin_22", "imc-bds-formplugin", new Object[0]));
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter qFilter = new QFilter("enable", "=", ENABLE_USING);
        listFilterParameter.setFilter(qFilter);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_templatetreelistf7");
        listShowParameter.setBillFormId("bds_cus_classify_config");
        listShowParameter.setCustomParam("page_id", "add");
        listShowParameter.setCustomParam("isSelect", "1");
        listShowParameter.setListFilterParameter(listFilterParameter);
        StyleCss style = new StyleCss();
        style.setWidth("1200");
        style.setHeight("750");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);
        listShowParameter.setCaption(ResManager.loadKDString("设为其他分类", "ScanMainFormPlugin_23", "imc-bds-formplugin", new Object[0]));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "other_classify_callback"));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if (StringUtils.equals("other_classify_callback", key)) {
            Object returnData = evt.getReturnData();
            // An empty return means the dialog was closed without a choice, so nothing changes.
            // More than one row is rejected, and the single row's id and name are applied through
            // updateFile.
            if (ObjectUtils.isNotEmpty(returnData)) {
                List<ListSelectedRow> idList = (List<ListSelectedRow>)evt.getReturnData();
                if (!CollectionUtils.isEmpty(idList) && idList.size() > 1){
                    this.getView().showErrorNotification(ResManager.loadKDString("附件只能设置一个其他分类，请重新选择~",
                        "ScanMainFormPlugin_24", "imc-bds-formplugin", new Object[0]));
                    return;
                }
                ListSelectedRow listSelectedRow = idList.get(0);
                Long id = (Long)listSelectedRow.getPrimaryKeyValue();
                String name = listSelectedRow.getName();
                // 修改当前单据的文件类型为其他 name,idList
                updateFile(name, id);
            }
        } else if (StringUtils.equals("bds_switch_scan_spot", key)){
            // 扫描点切换后直接应用到表单上并更新缓存
            if(evt.getReturnData() != null){
                // The scan-spot cache is updated before the field so that later submits, which
                // read the current spot, see the new value.
                getFileCollectService().setScanSpotCache(String.valueOf(evt.getReturnData()));
                getModel().setValue("scan_spot", evt.getReturnData());
            }
        } else if ("bds_select_sign_bill_resubmit_callback".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                // Only an explicit returnFlag of TRUE resubmits, and save(true) skips the match
                // check that opened this dialog.
                if (Boolean.TRUE.equals(((Map) returnData).get("returnFlag"))) {
                    save(true);
                }
            }
        }
    }

    /**
     * 打开DKL扫描页面
     */
    private void showDklScanner() {
        // Opens the DKL scanner form in a new main tab without any parameters.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("bds_dkl_scanner");
        this.getView().showForm(fsp);
    }


    /**
     * 按钮显隐
     */
    private void hideButton() {
        // 道可林按钮是否显示
        this.getView().setVisible(showDklScannerButton(), "dkl_scanner_button");
        // 全球发票相关按钮
        boolean openGlobalInvoice = BdsConfigContant.openGlobalInvoice();
        // With global invoices on, the three global buttons show and the single set-as-invoice
        // button hides; with it off, the reverse.
        this.getView().setVisible(openGlobalInvoice, "bar_collect_global_inv",
                "bar_setchina_invoice", "bar_setgloble_invoice");
        // 设为发票按钮
        this.getView().setVisible(!openGlobalInvoice, "bar_isinvoice");
    }

    /**
     * 道可林按钮是否显示
     *
     * @return 1显示
     */
    private boolean showDklScannerButton() {
        // True only when the config value equals "1"; any other or absent value hides the button.
        String flag = ImcConfigUtil.getValue("bds_config", "dkl_scanner_open");
        return ScanMainFormPlugin.ENABLE_USING.equals(flag);
    }

    /**
     * 影像采集前后特殊处理
     */
    private void aroundCustomEvent(CustomEventArgs e, Consumer<CustomEventArgs> consumer) {
        // 从缓存中取最近点击的按钮
        String itemKey = this.getPageCache().get("ItemKey");
        // Positional insert applies only when the last cached click was bar_scanner and the config
        // allows it. Position is set before the parent handles the files, and the update id is
        // cleared after.
        boolean isBarScanner = "bar_scanner".equals(itemKey) && BdsConfigContant.openScanImageToPosition();
        if (isBarScanner) {
            logger.info("扫描仪采集添加文件到指定位置{}", itemKey);
            super.setUploadPosition();
        }
        consumer.accept(e);
        if (isBarScanner) {
            super.clearUpdateId();
        }
    }

    public void uploadOfOld(UploadEvent evt) {
        String key = evt.getCallbackKey();
        // A null callback key returns without handing the event on, so such an upload does nothing
        // here.
        if (key == null) {
          return;
        }
        if ("bar_localimport".equals(key) && BdsConfigContant.openScanImageToPosition()) {
            setUploadPosition();
        }
        boolean allowUpload = true;
        if ("supplement_upload".equals(key)) {
            // Supplement and replace uploads cancel the event when not allowed, which also stops
            // the parent's upload handling.
            allowUpload = setSupplementUpload(evt.getUrls());
        }
        if ("supplement_replace_upload".equals(key)) {
            allowUpload = setSupplementReplaceUpload();
        }
        if (!allowUpload) {
            evt.setCancel(true);
            return;
        }
        String recognitionType = "";
        // The global local-import key, matched ignoring case, sets recognition type "1"; any other
        // key keeps the default empty type.
        if ("bar_localimport_global".equalsIgnoreCase(key)) {
            recognitionType = "1";
        }
        super.upload(evt, recognitionType);
    }

    /**
     * 是否为锁续期的唯一标识
     */
    private boolean isFromFreshLockProgressBar(ProgressEvent evt){
        // The bar is identified by its control key, so other progress bars fall through to the
        // parent in onProgress.
        Object source = evt.getSource();
        if (source instanceof ProgressBar) {
            String key = ((ProgressBar) source).getKey();
            return "progressbarap_freshlock".equals(key);
        }
        return false;
    }

    @Override
    protected void buttonOfRescan(boolean enable) {
        this.getView().setEnable(enable, "bar_isinvoice", "bar_isattach",
                "bar_iscover", "bar_replaceimage", "bar_replacecover",
                "bar_insertscan1", "merge_image_button", "delete");
    }

}
