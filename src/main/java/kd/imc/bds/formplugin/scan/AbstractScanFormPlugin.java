/*
 * Runs an image collection page: files arrive from manual uploads or scanner events, are
 * registered under an upload batch, and a floating bds_process dialog plus the progress bar poll
 * FileCollectService until the batch is done. When a batch finishes, finishDo merges pages, swaps
 * replaced covers, regroups file_seq by bill number and restores the selection.
 * refreshCustomControl then rebuilds the draggable tree of bill roots with cover, invoice and
 * attachment categories. Tree events are checked against the last rendered tree and saved to
 * bds_file. State between events lives in page-cache keys, several read once and removed, and a
 * bill opened here is locked to this page until beforeClosed.
 */
package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.model.ProgressInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.collect.service.ScannerService;
import kd.imc.bds.common.constant.BdsBillConstant;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.BdsFileConstant;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.constant.ScannerConstant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformK2ServiceImpl;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.InvoiceTypeService;
import kd.imc.bds.common.service.LabelService;
import kd.imc.bds.common.service.ScanSpotService;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.common.utils.SysConfigUtils;
import kd.imc.bds.common.utils.UrlServiceUtils;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/** 扫描采集基类 */
/**
 * Base page for image collection that handles both scanner events and manual uploads, so it
 * listens to toolbar uploads and progress-bar ticks.
 *
 * Base for scan form plugins. It builds the icon list for each invoice node in the file tree and
 * checks for repeated inner-trade invoices.
 *
 * 影像上传父插件。
 *
 * Shared base for scan collection forms. It holds the checks for merging and splitting images, the
 * lock handover between pages, and the tip texts. Subclasses supply the checked ids, file info,
 * bill id and scanner settings.
 *
 * @Description 影像采集基础类
 */
public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

    private static final String INNER_INVOICE_DEAL_SET_CONFIG = "bds_config_inner_invoice_deal_set"; // 内部票据处理设置
    private static final String INVOICE_REPEAT_SET_CONFIG = "bds_config_invoice_repeat_set"; // 票据识别查重设置
    private static final String INVOICE_REPEAT_FILE_LIST = "invoice_repeat_file_list"; // 查重票据文件列表
    private static final String ATTACH_REPEAT_FILE_LIST = "attach_repeat_file_list"; // 查重附件文件列表
    private static final String BDS_INVOICE_FIELD_LIST = "saler_tax_no,buyer_tax_no,invoice_code,invoice_no,invoice_json_tag,match_status";


    /**
     * Wires the toolbar "toolbarap" so its item clicks reach the item-click handlers and its
     * upload results reach upload(UploadEvent), and wires "progressbarap" so each progress tick
     * calls onProgress, which is how a running batch is polled.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        Toolbar functionToolBarLeft = this.getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);

        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Sets up a newly opened page in a fixed order: scan-spot check, then either the eventCode
     * path or the billId path (rescan check, bill lock), then panel visibility, the first tree
     * render and scanner start-up. Any early return leaves the scanner control uninitialised, so a
     * blocked page cannot scan.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // allowScan has already shown its message when it returns false, so the page just closes
        // and nothing below runs.
        if (!allowScan()) {
            this.getView().close();
            return;
        }
        String eventCode = (String)this.getView().getFormShowParameter().getCustomParam("eventCode");
        // An eventCode replaces the billId parameters entirely; its parameters come from
        // EventCodeUtils and decide the batch (page id) this page works on.
        if (StringUtils.isNotBlank(eventCode)) {
            JSONObject params = EventCodeUtils.getParam4EventCode(eventCode);
            // A null parameter set means the eventCode is no longer valid: the collect buttons are
            // hidden and the whole flex_all panel disabled, leaving a read-only page.
            if (params == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("eventCode已过期，请重新获取", "AbstractScanFormPlugin_2",
                    "imc-bds-formplugin", new Object[0]));
                // 不允许扫描
                this.getView().setVisible(Boolean.FALSE,
                    new String[] {"bar_scanner", "bar_localimport", "bar_insertscan1", "close"});
                this.getView().setEnable(Boolean.FALSE, "flex_all");
                return;
            }
            String pageId = FileCollectUtils.getPageId(params);
            // Storing the event's page id under batchNo makes getBatchNo, and so every
            // FileCollectService built later, work on that page's files instead of a freshly
            // generated id.
            this.getPageCache().put("batchNo", pageId);
            String resource = params.getString("resource");
            // For the REG_SDJ source the page only shows files that already exist: scanning and
            // import buttons are hidden and the progress dialog is opened with the current file
            // count so those files are processed and loaded.
            if (StringUtils.equals("REG_SDJ", resource)) {
                this.getView().setVisible(Boolean.FALSE,
                    new String[] {"bar_scanner", "bar_localimport", "bar_insertscan1", "close"});
                int total = getFileInfo().size();
                showProcess(total, pageId); // 加载已有的文件
            }
        } else {
            Object billIdObj = this.getView().getFormShowParameter().getCustomParam("billId");
            Object imageNo = this.getView().getFormShowParameter().getCustomParam("imageNo");
            Object isAddScan = this.getView().getFormShowParameter().getCustomParam("isAddScan");
            Object rescan = this.getView().getFormShowParameter().getCustomParam("rescan");
            logger.info("打开影像采集页面 {} {}", billIdObj, imageNo);

            // The cached imageNo later names the tree root and makes refreshCustomControl use the
            // cover-based tree even in scan-upload-match mode.
            if (imageNo != null) {
                this.getPageCache().put("imageNo", imageNo + "");
            }
            // isAddScan is read by isAddScan(), which makes uploads record collect node "6" and
            // limits deletion to files collected that way.
            if (isAddScan != null) {
                this.getPageCache().put("isAddScan", isAddScan + "");
            }

            if (billIdObj != null) {
                String billStr = billIdObj.toString();
                // The parameter must be numeric text; anything else makes Long.parseLong throw
                // before any lock is taken.
                long billId = Long.parseLong(billStr);
                DynamicObject billObj = getImage(billId);
                boolean hasMarkRescan = hasMarkRescan(billId);
                boolean imageRescan = false;
                if (billObj != null) {
                    // A bill counts as having rescannable images when its image_status is a rescan
                    // or scan status or equals the all-ready status; only that matters for the
                    // rescan request below.
                    imageRescan = BdsBillStatusEnum.rescan(billObj.getString("image_status")) || BdsBillStatusEnum.scan(billObj.getString("image_status"))
                        || BdsBillStatusEnum.STATUS_ALL_READY.getStatus().equals(billObj.getString("image_status"));
                }
                // markRescan switches on the rescan behaviour: new uploads get rescan status "2",
                // collect node "7", and putCheckedId toggles the edit buttons by rescan status.
                if (hasMarkRescan) {
                    this.getPageCache().put("markRescan", "1");
                }
                // 退扫操作，若此单据不存在可退扫影像，则提示无需退扫，并关闭影像采集窗口
                if ("1".equals(rescan + "") && !imageRescan) {
                    this.getView().showConfirm(ResManager.loadKDString("当前单据不存在需要退扫的影像，无需退扫。","AbstractScanFormPlugin_90",
                            "imc-bds-formplugin", new Object[0]), MessageBoxOptions.OK,ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_NOT_RESCAN_CLOSE", this));
                    return;
                }
                    // A non-null result is treated as the bill being held by another page, with
                    // the holder's name in userName; a null result lets this page continue and own
                    // the bill.
                    JSONObject lockJson =
                            BdsBillConstant.tryLockOfScanBill(billId, this.getPageCache().getPageId(), RequestContext.get().getUserName());
                    logger.info("占用页面的锁信息{}", lockJson);
                    if (lockJson != null) {
                        String lockName = lockJson.getString("userName");
                        // 锁定单据的锁定信息
                        if (imageNo == null || StringUtils.isEmpty(imageNo.toString())) {
                            imageNo = getImageNo(billObj);
                        }

                        String tips = ResManager.loadKDString("影像单据编号【%1$s】正在被【%2$s】编辑，请稍后再试。", "AbstractScanFormPlugin_3", "imc-bds-formplugin", new Object[] {imageNo, lockName});
                        // 弹框提示，强制踢出or 稍后再试
                        Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
                        // Button keys 6 and 2 relabel the confirm and cancel buttons; choosing the
                        // first comes back as "Yes" to forceOpen through the confirmBackForceOpen
                        // callback, the other closes the page.
                        btnName.put(6,
                                ResManager.loadKDString("强制踢出", "AbstractScanFormPlugin_4", "imc-bds-formplugin", new Object[0]));
                        btnName.put(2,
                                ResManager.loadKDString("稍后再试", "AbstractScanFormPlugin_5", "imc-bds-formplugin", new Object[0]));

                        this.getView().showConfirm(tips, ResManager.loadKDString("如您确认要操作强制踢出", "AbstractScanFormPlugin_6", "imc-bds-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirmBackForceOpen", this),
                                btnName);
                        return;
                    }

                // billId is cached only after the lock check passes, so getBillId returns 0 on a
                // page that never obtained the bill.
                this.getPageCache().put("billId", billId + "");// 缓存单据billId
                // 刷新pageId
                getFileCollectService().refreshPageIdByParamBillId(billId, getBatchNo());
            }

        }
        // The duplex panel follows the tenant switch only; whether duplex is actually used also
        // depends on the user's own setting read in getDuplexFlag.
        if (isShowDuplex()) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap"});
        }

        this.getView().setVisible(showSharpenImage(), new String[] {"flexpanelap3"});

        refreshCustomControl();

        // 扫描仪
        CustomControl scannerControl = this.getControl("custom_scanner");
        // getDuplexFlag also writes the user's duplex and sharpen choices into the two checkboxes,
        // so the scanner starts with the same settings the page shows.
        ScannerService.init(scannerControl,this.getView().getPageId(), getDuplexFlag());
    }

    /**
     * 获取当前用户的扫描点
     */
    private boolean allowScan() {
        String userIdStr = RequestContext.get().getUserId();
        String appointScanSpot = ImcConfigUtil.getValue("bds_config", "appoint_scan_spot");
        // An empty or "0" appoint_scan_spot means spots are not enforced: the field is hidden and
        // scanning is allowed without a user or spot check.
        if (StringUtils.isEmpty(appointScanSpot) || "0".equals(appointScanSpot)) {
            getView().setVisible(Boolean.FALSE, "scan_spot");
            return true;
        }
        IFormView view = this.getView().getParentView();
        if (view == null) {
            view = getView();
        }
        if (StringUtils.isEmpty(userIdStr)) {
            view.showTipNotification(ResManager.loadKDString("找不到当前用户信息", "AbstractScanFormPlugin_1",
                "imc-bds-formplugin", new Object[0]));
            return false;
        }
        // 查询当前用户的扫描点
        List<Long> scanSpotIds = ScanSpotService.getScanSpotByUser(Long.valueOf(userIdStr));
        // With exactly one spot it is used directly; with several, the configured default wins
        // only if it is non-zero and one of the user's spots.
        if (scanSpotIds != null && !CollectionUtils.isEmpty(scanSpotIds)) {
            if (scanSpotIds.size() == 1) {
                getModel().setValue("scan_spot", scanSpotIds.get(0));
                getFileCollectService().setScanSpotCache(String.valueOf(scanSpotIds.get(0)));
                return true;
            } else {
                // 默认值
                Long defaultScanSpot = ScanSpotService.getDefaultScanSpotId();
                if (defaultScanSpot != null && defaultScanSpot != 0L && scanSpotIds.contains(defaultScanSpot)) {
                    logger.info("扫描点配置-当前用户的默认扫描点为" + defaultScanSpot);
                    getModel().setValue("scan_spot", defaultScanSpot);
                    getFileCollectService().setScanSpotCache(String.valueOf(defaultScanSpot));
                    return true;
                } else {
                    // 没有默认扫描点，弹出切换框，选择默认扫描点
                    ScanSpotService.showScanSpotSwitchView(this, null);
                    logger.info("扫描点配置-多个扫描点取第一个" + scanSpotIds.get(0));
                    getModel().setValue("scan_spot", scanSpotIds.get(0));
                    getFileCollectService().setScanSpotCache(String.valueOf(scanSpotIds.get(0)));
                    return true;
                }
            }
        } else {
            // Spots are enforced but the user has none, so scanning is refused with a message
            // asking for spot configuration.
            view.showConfirm(ResManager.loadKDString("租户配置指定扫描点，你还没有指定扫描点，如需进行扫描操作，请先联系管理员进行扫描点配置后再操作",
                "AbstractScanFormPlugin_7", "imc-bds-formplugin", new Object[0]), MessageBoxOptions.OK);
            return false;
        }
    }


    /**
     * 是否显示双面扫描
     * 
     * @return boolean
     */
    public boolean isShowDuplex() {
        String showFlag = ImcConfigUtil.getValue("bds_config", "show_duplex");
        boolean isShowDuplex = false;
        if (StringUtils.isNotEmpty(showFlag) && showFlag.equals("1")) {
            isShowDuplex = true;
        }
        return isShowDuplex;
    }

    /**
     * 是否显示图片增强
     *
     */
    public boolean showSharpenImage() {
        return BdsConfigContant.showSharpenImage();
    }

    /**
     * 双面
     * 
     */
    public boolean getDuplexFlag() {

        long currentUserId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("creater", "=", currentUserId);
        logger.info("当前登陆的扫描人{}", currentUserId);
        DynamicObject config = QueryServiceHelper.queryOne("bds_view_config", "id,creater,duplex_scanner,sharpen_image", filter.toArray());
        boolean isOpen = false;
        boolean openSharpenImage = false;
        if (config != null) {
            if (StringUtils.isNotEmpty(config.getString("duplex_scanner"))) {
                String duplexScanner = config.getString("duplex_scanner");
                if (duplexScanner.equals("1")) {
                    isOpen = true;
                }
            }
            openSharpenImage = "1".equals(config.getString("sharpen_image"));
        }

        if (isOpen) {
            this.getModel().setValue("checkboxfield", true);
        } else {
            this.getModel().setValue("checkboxfield", false);
        }

        this.getModel().setValue("checksharpen", openSharpenImage);
        boolean isShow = isShowDuplex();
        return isShow && isOpen;
    }

    // 保留上传文件的顺序
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> list = evt.getAttachInfos();
        if (list != null) {
            JSONObject fileSeq = new JSONObject();

            long seq = System.currentTimeMillis();
            long index = 0;
            for (Map<String, Object> map : list) {
                index++;
                fileSeq.put(String.valueOf(map.get("name")), seq + index);
            }
            this.getPageCache().put("fileSeq", fileSeq.toJSONString());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Releases this page's hold on the bill (billId 0 when none was taken) and the cached scan
        // spot, so another page can open the bill.
        BdsBillConstant.releaseCurrPageOfScanBill(getBillId(), this.getPageCache().getPageId());
        getFileCollectService().removeScanSpotCache(); // 释放
    }

    /*************************** 页面上传 **********************************/

    /**
     * 上传
     *
     * @param evt
     *            UploadEvent
     */
    @Override
    public void upload(UploadEvent evt) {
        upload(evt, null);
    }

    /**
     * 上传
     *
     * @param evt
     *            UploadEvent
     */
    public void upload(UploadEvent evt, String recognitionType) {
        String callbackKey = evt.getCallbackKey();

        Object[] urls = evt.getUrls();
        boolean isMarkRescan = isMarkRescan();
        // An empty URL array does nothing at all: no batch is counted and no dialog opens.
        if (urls.length > 0) {
            long seq = System.currentTimeMillis();

            String uploadBatch = getUploadBatch();

            List<FileInfo> list = new ArrayList<>(urls.length);
            for (int i = 0, size = urls.length; i < size; i++) {
                String url = urls[i].toString();
                // Character 47 is '/', so the name is the last path segment of the URL.
                String fileName = url.substring(url.lastIndexOf(47) + 1);

                FileInfo info = new FileInfo();
                info.setFileUrl(url);
                info.setFileName(fileName);
                // Default order is upload time plus array position; it stays in effect for any
                // file that has no entry in the fileSeq cache.
                info.setFileSeq(seq + i);
                info.setFileType("invoice"); // 手工上传的是票据
                info.setFileCollectNode(getFileCollectNode()); // 记录采集节点
                info.setRecognitionType(recognitionType);
                if (isMarkRescan) {
                    info.setRescanStatus("2");
                }
                list.add(info);
            }

            String fileSeq = this.getPageCache().get("fileSeq");
            // Names found in the fileSeq cache take the picking order recorded in beforeUpload,
            // and the list is re-sorted ascending by sequence, the same as Long.compare.
            if (!StringUtils.isEmpty(fileSeq)) {
                JSONObject fileSeqMap = JSONObject.parseObject(fileSeq);
                for (FileInfo info : list) {
                    Long ffseq = fileSeqMap.getLong(info.getFileName());
                    if (ffseq != null) {
                        info.setFileSeq(ffseq);
                    }
                }

                // 排序
                Collections.sort(list, (o1, o2) -> {
                    int temp = 0;
                    if (o1.getFileSeq() > o2.getFileSeq()) {
                        temp = 1;
                    }
                    if (o1.getFileSeq() < o2.getFileSeq()) {
                        temp = -1;
                    }
                    return temp;
                });

                // The picking order is removed once used so a later upload without beforeUpload
                // data does not reuse stale positions.
                this.getPageCache().remove("fileSeq");
            }
            logger.info("【影像采集】上传文件列表={}", JSONObject.toJSONString(list));

            // 更新ID 参数支持
            if(StringUtils.equals("bar_insertupload",evt.getCallbackKey())){
                String updateId = getOneCheckedId();
                if(null == updateId){
                    return;
                }
                this.getPageCache().put("update_id",updateId);
            }
            // The batch total is raised before processing so the progress calculation knows how
            // many files to wait for.
            RecognitionService.incFileCount(uploadBatch, list.size());
            // Source marker "2" identifies manual upload ("1" is used for scanner results), the
            // multi flag is set only for bar_localimport_multi, and getReplaceUpload and
            // isSupplement both consume their cached values here.
            ScannerService.scannerSuccess(list, uploadBatch, getBillId(), getUpdateId(), false, isSupplement(), "2", getFileCollectService(), false,
                this.getView().getPageId(),Boolean.valueOf(callbackKey.equals("bar_localimport_multi")), getReplaceUpload());
            // showProcess disables the tool panel until the dialog closes, which blocks a second
            // upload into a running batch.
            showProcess(urls.length, uploadBatch);

            refreshCustomControl();
        }
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();

        if (StringUtils.equals(key, "draggabletree")) {
            excutDragTree(e.getEventName(), e.getEventArgs());
        } else {
            String eventName = e.getEventName();

            String itemKey = this.getPageCache().get("ItemKey");

            if ("bar_insertscan".equals(itemKey)) {
                // The insert position must be cached before scanner_success runs, because
                // getUpdateId there reads update_id once and removes it.
                this.getPageCache().put("update_id", getSelectId());
            }

            if (StringUtils.equals(eventName, "scanner_fail")) {
                ScannerService.scannerFail(this, e.getEventArgs());
            } else if (StringUtils.equals(eventName, "scanner_success")) {
                String uploadBatch = getUploadBatch();
                // update_id, is_supplement and isGlobalScan are one-shot values; reading them here
                // clears them for the next scan.
                long updateId = getUpdateId();
                boolean supplement = isSupplement();
                logger.info("扫描仪采集batchNo{} {}", uploadBatch, e.getEventArgs());
                ScannerService.scannerSuccess(this, e.getEventArgs(), uploadBatch, getBillId(), updateId,
                    "bar_replacescan".equals(itemKey), supplement, "1", getFileCollectService(), getFileCollectNode(),
                    getReplaceUpload(), isMarkRescan(),getIsGlobalScan());
            } else if (StringUtils.equals(eventName, "scanner_uploadFinish")) {// 扫描保存完成
                logger.info("扫描仪采集uploadfinisih");
                ScannerService.scannerUploadFinish(this, e.getEventArgs());
                String uploadBatch = getUploadBatch();
                // scanner_uploadFinish is expected to carry data.imagesNum, the number of images
                // scanned, which becomes the dialog's total.
                JSONObject json = JSON.parseObject(e.getEventArgs());
                JSONObject data = json.getJSONObject("data");
                Integer imagesNum = data.getInteger("imagesNum"); // 扫描成功数量
                showProcess(imagesNum, uploadBatch); // 刷新进度条
                refreshCustomControl();
            }
        }
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {

		if ("bds_process".equals(evt.getActionId())) {
			Map<String, String> map = (Map<String, String>) evt.getReturnData();
			// The tool panel disabled by showProcess is re-enabled whatever the dialog returned.
			enableTool(true);
			if (map != null) {
				if ("finish".equals(map.get("status"))) {
					String uploadBatch = map.get("uploadBatch");
					// finishDo must run after the batch is cleared so the batch's cached progress
					// state is not reused by the next upload.
					clearUploadBatch(uploadBatch);

					finishDo();
					FileCollectService service = getFileCollectService();
					logger.info("处理完成");
					// The repeat count is reported once and reset to 0 so the same duplicates are
					// not reported again.
					int repeatCount = service.getRepeatCount();
					if (repeatCount > 0) {
						getView().showTipNotification(ResManager.loadKDString("%1$s个影像文件已经存在",
								"AbstractScanFormPlugin_10", "imc-bds-formplugin", repeatCount), 5000);
						service.setRepeatCount(0);
					}

				} else {
					String uploadBatch = getPageCache().get("uploadBatch");
					FileCollectService fileCollectService = getFileCollectService();
					ProgressInfo info = fileCollectService.getProgressInfo(uploadBatch, this);

					// The dialog closed without a finish status, so the batch's real progress
					// decides: finished completes it like above, needFresh reopens the dialog with
					// total 0 for the same batch, and anything else restarts the progress bar so
					// onProgress keeps polling.
					if (info.isFinish()) {
						logger.info("处理完成总文件{},处理{}", info.getFileCount(), info.getDealCount());
						int repeatCount = fileCollectService.getRepeatCount();
						if (repeatCount > 0) {
							getView().showTipNotification(ResManager.loadKDString("%1$s个影像文件已经存在",
									"AbstractScanFormPlugin_10", "imc-bds-formplugin", repeatCount), 5000);
							fileCollectService.setRepeatCount(0);
						}
						clearUploadBatch(uploadBatch);
						finishDo();
					} else if (info.isNeedFresh()) {
						RecognitionService.clearNeedFresh(uploadBatch);
						showProcess(0, uploadBatch, getBatchNo());
					} else {
						ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
						bar.start();
					}

					// A stored upload failure message is shown once and then cleared.
					String failFlag = fileCollectService.getUploadFailCache();
					if (StringUtils.isNotBlank(failFlag)) {
						getView().showTipNotification(failFlag, 3000);
						fileCollectService.clearUploadFailCache();
					}

				}
			}

			refreshCustomControl();
		}

		if ("bds_label".equals(evt.getActionId())) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
			// A null result means the label dialog was closed without choosing; nothing changes.
			if (selectedRows == null) {
				return;
			}
			String selectedId = getSelectId();
			// getSelectId returns "0" when nothing is selected, so "0" is treated the same as
			// empty.
			if (StringUtils.isEmpty(selectedId) || "0".equals(selectedId)) {
				getView().showTipNotification(ResManager.loadKDString("找不到选中的文件信息", "AbstractScanFormPlugin_8",
						"imc-bds-formplugin"));
				return;
			}
			DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(selectedId), "bds_file");
			if (fileObj == null) {
				getView().showTipNotification(ResManager.loadKDString("找不到选中的文件信息", "AbstractScanFormPlugin_8",
						"imc-bds-formplugin"));
				return;
			}
			DynamicObjectCollection labelsCollection = fileObj.getDynamicObjectCollection("label");
			// The label list is replaced, not merged: it is cleared first, so confirming an empty
			// selection removes every label from the file.
			labelsCollection.clear();
			if (selectedRows.size() != 0) {
				for (ListSelectedRow selectedRow : selectedRows) {
					labelsCollection.addNew().set("fbasedataid", selectedRow.getPrimaryKeyValue());
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { fileObj });

			refreshCustomControl();
			getView().showSuccessNotification(
					ResManager.loadKDString("标签修改成功", "AbstractScanFormPlugin_9", "imc-bds-formplugin"));
		}
		if ("bds_edit_invoice_callback".equals(evt.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (returnData == null || returnData.size() == 0) {
				return;
			}
			// 发票自动匹配到单据
			List<Long> fileIds = (List<Long>) returnData.get("fileIds");
			List<Long> invoiceIds = (List<Long>) returnData.get("invoiceIds");
			logger.info("扫描页重新匹配参数{},{}", fileIds, invoiceIds);
			logger.info("重新匹配参数{},{}showConfirm", fileIds, invoiceIds);
			// The first call only asks which bills the invoices would match (the third argument is
			// false); linking happens in confirmCallBack after the user says yes.
			JSONArray matchRet = MatchService.autoMatchForScan(fileIds, invoiceIds, false, false);
			if (!matchRet.isEmpty()) {
				for (int i = 0; i < matchRet.size(); i++) {
					JSONObject matchJson = matchRet.getJSONObject(i);
					String imageNo = matchJson.getString("imageNo");
					// Each match that names an image number raises its own confirmation; all of
					// them store the same file and invoice ids under one cache key, so any "Yes"
					// links the whole set.
					if (StringUtils.isNotEmpty(imageNo)) {
						JSONObject confirmData = new JSONObject();
						confirmData.put("fileIds", fileIds);
						confirmData.put("invoiceIds", invoiceIds);
						getView().getPageCache().put("invoice_match_bill_confirm_data", confirmData.toJSONString());
						Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
						btnName.put(6, confirmModifyTip());
						btnName.put(2, cancelTip());
						getView().showConfirm(
								ResManager.loadKDString("发票已匹配到单据：%1$s,是否关联该单据?",
										"AbstractScanFormPlugin_13", "imc-bds-formplugin", imageNo),
								"", MessageBoxOptions.YesNo, ConfirmTypes.Default,
								new ConfirmCallBackListener("invoice_match_bill_confirm", this), btnName);
					}
				}

			}
			refreshCustomControl();
		}
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		String uploadBatch = getPageCache().get("uploadBatch");
		FileCollectService fileCollectService = getFileCollectService();
		ProgressInfo info = fileCollectService.getProgressInfo(uploadBatch, this);
		evt.setProgress(info.getProgress());
		if (info.isFinish()) {
			// mergeFiles runs here and again inside finishDo; the first run removes
			// scanner_file_id_cache_key, so the second finds nothing and returns at once.
			mergeFiles();
			logger.info("处理完成总文件{},处理{}onProgress", info.getFileCount(), info.getDealCount());
			ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
			bar.stop();
			evt.setProgress(0);

			clearUploadBatch(uploadBatch);
			finishDo();
			refreshCustomControl();
			int repeatCount = fileCollectService.getRepeatCount();
			if (repeatCount > 0) {
				getView().showTipNotification(ResManager.loadKDString("%1$s个影像文件已经存在",
						"AbstractScanFormPlugin_10", "imc-bds-formplugin", repeatCount), 5000);
				fileCollectService.setRepeatCount(0);
			}
		}

	}

	/**
	 * Rewrites file_seq so files are grouped by bill number, active only when scan-upload-match or
	 * the tree-show-type setting is on. Bills keep the order in which they first appear, files
	 * without a bill number are grouped under the temporary bill number and moved to the end, and
	 * that number is also saved as their billno. For A(b1), B(none), C(b1) the groups are b1:[A,C]
	 * then temp:[B], giving seq t, t+5 and t+10 in the order A, C, B, where t is the current time
	 * read per file.
	 */
	protected void updateFileSeqByBillNo() {
		if (BdsConfigContant.scanUploadMatch() || BdsConfigContant.scanTreeShowType()) {
			List<FileInfo> fileList = getFileInfo();
			// 按单据号分组
			Map<String, List<FileInfo>> fileMap = new LinkedHashMap<>(fileList.size());
			String tempBillNo = BillNoUtils.getTempBillNo();
			for (FileInfo file : fileList) {
				String billNo = file.getBillNo();
				if (StringUtils.isEmpty(billNo)) {
					billNo = tempBillNo;
				}
				List<FileInfo> fileInfos = fileMap.computeIfAbsent(billNo, k -> new ArrayList<>(8));
				fileInfos.add(file);
			}

			// 临时单据号的文件排到最后
			List<FileInfo> tempList = fileMap.get(tempBillNo);
			// Removing and putting back the key moves the temporary group to the end of the
			// LinkedHashMap, which is what places unassigned files last.
			if (tempList != null) {
				fileMap.remove(tempBillNo);
				fileMap.put(tempBillNo, tempList);
			}
			HashMap<Long, Long> sortMap = new HashMap<>(fileList.size());
			HashMap<Long, String> billNoMap = new HashMap<>(fileList.size());
			int index = 0;
			for (Map.Entry<String, List<FileInfo>> entry : fileMap.entrySet()) {
				List<FileInfo> fileInfos = entry.getValue();
				String billNo = entry.getKey();
				for (FileInfo file : fileInfos) {
					// The index times 5 keeps sequences strictly increasing in group order even
					// when all files are stamped within the same millisecond.
					sortMap.put(file.getFileId(), System.currentTimeMillis() + (index * 5L));
					billNoMap.put(file.getFileId(), billNo);
					index++;
				}
			}
			QFilter filter = new QFilter("id", "in", sortMap.keySet());
			DynamicObject[] fileObjs = BusinessDataServiceHelper.load("bds_file", "id,file_seq,billno",
					new QFilter[] { filter });
			for (DynamicObject obj : fileObjs) {
				Long fileId = obj.getLong("id");
				obj.set("file_seq", sortMap.get(fileId));

				String billNo = billNoMap.get(fileId);
				if (StringUtils.isNotEmpty(billNo)) {
					obj.set("billno", billNo);
				}
			}

			SaveServiceHelper.save(fileObjs);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if (StringUtils.equals(evt.getCallBackId(), "confirmBckeChangeOrder")) {

			if (StringUtils.equals(evt.getResultValue(), "Yes")) {
				confirmOrder();
			}

			getPageCache().remove("orderFileIdKey");
			getPageCache().remove("orderFileTypeKey");
			getPageCache().remove("orderNewNodeTreeKey");
			getPageCache().remove("orderNewCoverNoKey");

			refreshCustomControl();

		} else if (StringUtils.equals(evt.getCallBackId(), "confirmBackForceOpen")) {

			forceOpen(evt);

		} else if (StringUtils.equals(evt.getCallBackId(), "confirmBackClosePage")) {

			forceClose();

		} else if (StringUtils.equals(evt.getCallBackId(), "CONFIRM_NOT_RESCAN_CLOSE")) {

			forceClose();

		} else if (StringUtils.equals(evt.getCallBackId(), "confirmBckeChangeOrderForUploadMatch")) {

			if (StringUtils.equals(evt.getResultValue(), "Yes")) {
				confirmOrderForUploadMatch();
			}

			getPageCache().remove("orderNewListForUploadMatch");

			refreshCustomControl();

		}
		// Checked separately from the chain above. On "Yes" the stored ids are matched for real
		// (third argument true); either way the stored data is dropped and files are regrouped by
		// bill number, since linking can change their bill.
		if (StringUtils.equals(evt.getCallBackId(), "invoice_match_bill_confirm")) {
			if (StringUtils.equals(evt.getResultValue(), "Yes")) {
				String retDataStr = getView().getPageCache().get("invoice_match_bill_confirm_data");
				JSONObject retData = JSONObject.parseObject(retDataStr);
				List<Long> fileIds = retData.getJSONArray("fileIds").toJavaList(Long.class);
				List<Long> invoiceIds = retData.getJSONArray("invoiceIds").toJavaList(Long.class);
				MatchService.autoMatchForScan(fileIds, invoiceIds, true, false);
			}
			getView().getPageCache().remove("invoice_match_bill_confirm_data");
			updateFileSeqByBillNo();
			refreshCustomControl();
		}
	}

	/**
	 * Merges the files registered by the last scan when auto_merge_invoice or auto_merge_cover is
	 * "1". The file ids come from scanner_file_id_cache_key as a JSON array; covers and invoices
	 * are split out and merged separately, and the cache key is cleared on every path except the
	 * empty-cache returns, where there is nothing to clear.
	 */
	protected void mergeFiles() {
		String mergeInvoice = ImcConfigUtil.getValue("bds_config", "auto_merge_invoice");
		String mergeCover = ImcConfigUtil.getValue("bds_config", "auto_merge_cover");
		// With both switches off the ids are still dropped, so they cannot leak into a later batch
		// when a switch is turned on.
		if (!"1".equals(mergeInvoice) && !"1".equals(mergeCover)) {
			getPageCache().remove("scanner_file_id_cache_key");
			return;
		}
		String cachedFileIdStr = getPageCache().get("scanner_file_id_cache_key");
		if (StringUtils.isEmpty(cachedFileIdStr)) {
			return;
		}
		logger.info("文件自动合并文件id缓存列表:" + cachedFileIdStr);
		JSONArray fileIdArray = JSON.parseArray(cachedFileIdStr);
		if (fileIdArray == null || fileIdArray.isEmpty()) {
			return;
		}

		Object[] filePkValues = new Object[fileIdArray.size()];
		// 按顺序获取需要自动合并的文件id
		for (int i = 0; i < fileIdArray.size(); i++) {
			Object fileId = fileIdArray.get(i);
			filePkValues[i] = fileId;
		}

		DynamicObject[] fileObjs = BusinessDataServiceHelper.load(filePkValues,
				EntityMetadataCache.getDataEntityType("bds_file"));
		if (fileObjs == null || fileObjs.length == 0) {
			getPageCache().remove("scanner_file_id_cache_key");
			return;
		}

		// 分拣文件
		List<DynamicObject> invoiceObjs = new ArrayList<>(fileObjs.length);
		List<DynamicObject> coverObjs = new ArrayList<>(fileObjs.length);
		for (DynamicObject fileObj : fileObjs) {
			if (fileObj != null) {
				// File types are compared with the enum keys; files of any other type take part in
				// neither merge.
				if (BdsFileConstant.FileType.COVER.getKey().equals(fileObj.getString("file_type"))) {
					coverObjs.add(fileObj);

				}
				if (BdsFileConstant.FileType.INVOICE.getKey().equals(fileObj.getString("file_type"))) {
					invoiceObjs.add(fileObj);
				}
			}
		}

		if ("1".equals(mergeCover)) {
			mergeCover(coverObjs, fileIdArray);
		}
		if ("1".equals(mergeInvoice)) {
			mergeInvoice(invoiceObjs, fileIdArray);
		}

		getPageCache().remove("scanner_file_id_cache_key");
	}

	/**
	 * Hangs each new cover under an existing record with the same bill number, so several covers
	 * of one bill read as one. The search is limited to the current batch (pageid), excludes the
	 * cover itself and takes only top-level records (file_parentid 0); with several hits the first
	 * returned is the parent. Covers without a bill number are skipped.
	 */
	private void mergeCover(List<DynamicObject> fileObjs, JSONArray fileIdArray) {
		if (fileObjs == null || fileObjs.isEmpty()) {
			return;
		}
		logger.info("【文件合并】封面自动合并开始");
		for (DynamicObject coverObj : fileObjs) {
			String billNo = coverObj.getString("billno");
			if (StringUtils.isEmpty(billNo)) {
				continue;
			}
			String batchNo = getBatchNo();
			QFilter filter = new QFilter("billno", "=", billNo)
					.and("pageid", "=", batchNo).and("id", "!=", coverObj.get("id"))
					.and("file_parentid", "=", 0);
			DynamicObjectCollection existedCover = QueryServiceHelper.query("bds_file", "id", filter.toArray());
			if (existedCover != null && !existedCover.isEmpty()) {
				Long parentCoverId = existedCover.get(0).getLong("id");

				// 记录修改时间和修改人
				coverObj.set("update_time", new Date());
				// Modification time and user are stamped before the parent is set so the change is
				// traceable.
				coverObj.set("modifier", RequestContext.get().getCurrUserId());
				// 挂到同单据号的已有封面下，实现封面自动合并
				coverObj.set("file_parentid", parentCoverId);
				SaveServiceHelper.save(new DynamicObject[] { coverObj });
			}
		}
		logger.info("【文件合并】封面自动合并结束");
	}

	/**
	 * Walks the scanned invoices in order and lets RecognitionService.mergeInvoice decide whether
	 * each one continues the previous one. lastFileInfo carries that previous state between
	 * iterations; it is cleared whenever the chain must break (missing file, other type, no
	 * invoice record, failed merge), so a file is never merged across such a gap.
	 */
	private void mergeInvoice(List<DynamicObject> fileObjs, JSONArray fileIdArray) {
		if (fileObjs == null || fileObjs.isEmpty()) {
			return;
		}

		boolean repeatInvoice = false;
		logger.info("【文件合并】发票自动合并开始");
		JSONObject lastFileInfo = new JSONObject();
		for (DynamicObject fileObj : fileObjs) {
			if (fileObj == null) {
				// 空文件对象中断合并
				lastFileInfo.clear();
				continue;
			}
			String fileType = fileObj.getString("file_type");
			if (BdsFileConstant.FileType.COVER.getKey().equals(fileType)) {
				continue;
			} else if (!BdsFileConstant.FileType.INVOICE.getKey().equals(fileType)) {
				// 非封面且非发票的文件中断合并
				lastFileInfo.clear();
				continue;
			}

			QFilter invoiceFilter = new QFilter("fileid", "=", fileObj.getLong("id"));
			DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("bds_invoice",
					"id, invoice_code, invoice_no, invoice_type", invoiceFilter.toArray());
			if (invoiceObj == null) {
				lastFileInfo.clear();
				// 查询不到发票的视为无效发票
				continue;
			}

			String invoiceCode = invoiceObj.getString("invoice_code");
			String invoiceNo = invoiceObj.getString("invoice_no");
			// Looks for the same invoice code and number on a file outside this scan and records
			// the result in repeatInvoice.
			QFilter repeatInvoiceFilter = new QFilter("invoice_code", "=", invoiceCode)
					.and("invoice_no", "=", invoiceNo).and("fileid", "not in", fileIdArray);
			if (QueryServiceHelper.exists("bds_invoice", repeatInvoiceFilter.toArray())) {
				repeatInvoice = true;
			}

			boolean mergeSuccess = RecognitionService.mergeInvoice(invoiceObj, lastFileInfo, fileObj);
			if (mergeSuccess) {
				// Only a successful merge saves the file, which holds whatever mergeInvoice set on
				// it.
				SaveServiceHelper.save(new DynamicObject[] { fileObj });
			} else {
				// 如果合并失败，则清空所有文件合并文件信息
				lastFileInfo.clear();
				continue;
			}
		}
		logger.info("【文件合并】发票自动合并成功");
	}

    /**
     * Changes the type of all checked files after a chain of guards, stopping at the first that
     * fails: nothing checked, more than one file when setting an invoice, a merged child page, a
     * signed file, or an attachment generated by synchronisation. Each guard shows its own tip.
     */
    protected void updateFile(String fileType) {
        List<String> fileIds = getCheckedId();
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification(pleaseSelectFileTip());
            return;
        }
        if(StringUtils.equals("invoice",fileType) && fileIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅允许选择单个文件设为发票。", "AbstractScanFormPlugin_15", "imc-bds-formplugin"));
            return;

        }
        if(hasMergeFile()) {
            this.getView().showTipNotification(ResManager.loadKDString("已合并的文件不支持修改文件类型。", "AbstractScanFormPlugin_16",
                    "imc-bds-formplugin"));
            return;
        }
        //如果选择的是已签收的文件，拦截修改文件类型的操作
        if(checkFileIsSign()) {
            this.getView().showTipNotification(ResManager.loadKDString("已签收的文件不支持修改文件类型。", "AbstractScanFormPlugin_17", "imc-bds-formplugin"));
            return;
        }
        if(checkFileIsRimAtt()) {
            this.getView().showTipNotification(ResManager.loadKDString("同步生成的附件不支持修改文件类型。", "AbstractScanFormPlugin_88", "imc-bds-formplugin"));
            return;
        }
        this.updateFile(fileType,fileIds);
    }

    /**
     * 逐个修改选中文件的类型
     * @param fileType 文件类型
     * @param classifyId 分类id
     */
    protected void updateFile(String fileType,Long classifyId) {
        List<String> fileIds = getCheckedId();
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification(pleaseSelectFileTip());
            return;
        }
        for (String checkedId : fileIds) {
            this.updateFile(fileType, checkedId, classifyId);
        }
    }

    /**
     * Returns the single checked id, or null after a tip when none or several are checked; callers
     * must stop on null.
     */
    protected String getOneCheckedId() {
        List<String> fileIds = getCheckedId();
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification(pleaseSelectFileTip());
            return null;
        }
        if(fileIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一个文件进行操作", "AbstractScanFormPlugin_20",
                    "imc-bds-formplugin"));
            return null;
        }
        return fileIds.get(0);
    }

    /**
     * @param fileType 文件类型
     * @param selectIds  文件 ID 集合
     */
    protected void updateFile(String fileType, List<String> selectIds) {
        if(CollectionUtils.isEmpty(selectIds)){
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一个文件。", "AbstractScanFormPlugin_21", "imc-bds-formplugin"));
            return;
        }
        logger.info("更新选中行的文件类型 {} {}",fileType,selectIds);
        // Ids must be numeric text; Long::valueOf throws on anything else.
        List<Long> fileIds = selectIds.stream().map(Long::valueOf).collect(Collectors.toList());

        //禁止自动生成的文件执行
        DynamicObjectCollection selectFiles =
            QueryServiceHelper.query("bds_file" , "file_type,file_url" ,
                new QFilter[] {new QFilter("id" , "in" , fileIds)});
        for (DynamicObject selectFile : selectFiles) {
            String fileUrl = selectFile.getString("file_url");

            if(StringUtils.isEmpty(fileUrl)) {
                this.getView().showTipNotification(ResManager.loadKDString("自动生成的文件不允许执行文件类型的切换", "AbstractScanFormPlugin_22",
                        "imc-bds-formplugin"));
                return;
            }

        }

        if(StringUtils.equals("attach",fileType) || StringUtils.equals("invoice",fileType)){
            QFilter fileIdFilter =  new QFilter("fileid", "in", fileIds);
            DynamicObjectCollection invoiceObjs =QueryServiceHelper.query("bds_invoice", "invoice_type, fileid", fileIdFilter.toArray());
            if(invoiceObjs != null && !invoiceObjs.isEmpty()){
                for(DynamicObject invoiceObj : invoiceObjs){
                    if(invoiceObj == null) continue;
                    Long invoiceType = invoiceObj.getLong("invoice_type");
                    DynamicObject fileTypeConfig = RecognitionService.getFileTypeConfig(invoiceType);
                    if(fileTypeConfig == null) continue;
                    String supportSwitch = fileTypeConfig.getString("support_switch");
                    String businessType = fileTypeConfig.getString("business_type");
                    //转附件时校验选中文件
                    if(StringUtils.equals("attach",fileType) && "0".equals(supportSwitch) && "5".equals(businessType)){
                        //校验是否是封面
                        QFilter idFilter = new QFilter("id", "=", invoiceObj.getLong("fileid"));
                        DynamicObject billFileObj = QueryServiceHelper.queryOne("bds_file", "file_type", idFilter.toArray());
                        if(billFileObj != null && "cover".equals(billFileObj.getString("file_type"))){
                            continue;
                        }
                        this.getView().showTipNotification(ResManager.loadKDString("系统配置当前文件类型为发票，不能手动转附件，如需调整可联系管理员修改文件类型配置。",
                            "AbstractScanFormPlugin_23", "imc-bds-formplugin"));
                        return;

                    }
                    //转发票时校验选中文件
                    else if(StringUtils.equals("invoice",fileType) && "0".equals(supportSwitch) && "4".equals(businessType)){
                        this.getView().showTipNotification(ResManager.loadKDString("系统配置当前文件类型为附件，不能手动转发票，如需调整可联系管理员修改文件类型配置。"
                            , "AbstractScanFormPlugin_24", "imc-bds-formplugin"));
                        return;
                    }

                }

            }
        }

        FileCollectService service = getFileCollectService();
        updateFileTypeByIds(selectIds, service, fileType);
        if (StringUtils.equals("invoice", fileType)) {
            //单选单文件
            boolean hasRecognition = updateFileToInvoice(selectIds.get(0), service, fileType);
            if (hasRecognition) {
                // A re-recognition opens the progress dialog, whose completion refreshes the page,
                // so no success tip is shown here.
                return;//会触发解析提示，就直接返回
            }
        }
        String tipsType = StringUtils.equals("cover", fileType) ? "封面" : (StringUtils.equals("invoice", fileType) ? "发票" : "附件");
        this.getView().showSuccessNotification(
            ResManager.loadKDString("设置%1$s成功", "AbstractScanFormPlugin_25", "imc-bds-formplugin", tipsType));
        Map<Long, Object> idMap = Maps.newHashMapWithExpectedSize(selectIds.size());
        for (String selectId : selectIds) {
            long id = Long.parseLong(selectId);
            // deal_status "5" is written to every changed file after the success tip.
            idMap.put(id, "5");
        }
        getFileCollectService().updateFile(idMap, "deal_status");
        refreshCustomControl();
    }

    /**
     * Updates the type one file at a time so each cover gets its own bill number from its QR code;
     * non-covers pass an empty bill number. A blank QR result is passed on as is, unlike the
     * single-file overload, which stops on it.
     */
    protected void updateFileTypeByIds(List<String> selectIds, FileCollectService service, String fileType) {
        for (String selectId : selectIds) {
            long id = Long.parseLong(selectId);
            String billNo = "";
            if (StringUtils.equals("cover", fileType)) {
                logger.info("【影像采集】解析封面二维码：{}", selectId);
                // 获取文件二维码中的业务单据编号
                billNo = service.getBillNo(id);
            }
            List<Long> fileIds = Lists.newArrayList(id);
            service.updateFileType(fileIds, fileType, billNo);
        }
    }

    /**
     * Decides whether a file just turned into an invoice must be recognised again: yes when no
     * invoice data exists for it or its current status is "4" (recognition failed). In that case
     * it is sent back through the upload pipeline with itself as the update id and the progress
     * dialog opens. Returns whether that happened.
     */
    protected boolean updateFileToInvoice(String selectId, FileCollectService service, String fileType) {
        long id = Long.parseLong(selectId);
        List<Long> fileIds = Lists.newArrayList(id);
        boolean needSys = false;
        List<Long> noInvoiceDataIds = service.getNoInvoiceDataIds(fileIds);
        if (!noInvoiceDataIds.isEmpty()) {
            //转发票时发票表中如果找不到对应的发票采集的同步任务，那么再调一次识别
            needSys = true;
        } else {
            //如果找的到，再检查下任务状态
            Optional<FileInfo> first = getFileInfo().stream().filter(v -> v.getFileId().longValue() == id).findFirst();
            if (first.isPresent() && StringUtils.equals(first.get().getStatus(), "4")) {
                //如果是解析失败的就再调一次识别
                needSys = true;
            }
        }
        if (needSys) {
            List<FileInfo> resultList = getFileInfo();
            List<FileInfo> list = resultList.stream().filter(v -> v.getFileId().longValue() == id).collect(Collectors.toList());
            // The file's position is stored so setFileCheckId can select whatever file sits there
            // after the batch completes.
            setFileIndexCache(resultList,id);
            String uploadBatch = getUploadBatch();
            RecognitionService.incFileCount(uploadBatch, list.size());
            ScannerService.scannerSuccess(list, uploadBatch, getBillId(), id, false, isSupplement(), "2",
                this.getFileCollectService(), true, getView().getPageId(), false, null);
            showProcess(list.size(), uploadBatch);
            refreshCustomControl();
        }
        return needSys;
    }

    /**
     * @param fileType 文件类型
     * @param selectId  文件ID
     * @param classifyId 分类id
     */
    protected void updateFile(String fileType, String selectId,Long classifyId) {
        if (StringUtils.isBlank(selectId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一个文件。", "AbstractScanFormPlugin_26", "imc-bds-formplugin"));
            return;
        }

        long id = Long.parseLong(selectId);
        String billNo = "";
        List<Long> fileIds = Lists.newArrayList(id);
        FileCollectService service = getFileCollectService();
        logger.info("修改文件类型{}",id);
        try {
            // 解析票据中的业务单据编号，解析票据后设置文件为封面
            if (StringUtils.equals("cover", fileType)) {
                logger.info("【影像采集】解析封面二维码：{}", selectId);
                // 获取文件二维码中的业务单据编号
                billNo = service.getBillNo(id);
                if (StringUtils.isBlank(billNo)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该封面未识别出二维码。", "AbstractScanFormPlugin_27", "imc-bds-formplugin"));
                    return;
                }
            }
            //修改文件类型
            service.updateFileType(fileIds, fileType, billNo,classifyId);
        }catch(Exception e) {
            logger.info("【影像采集】封面二维码解析失败：{}", e);
            this.getView().showTipNotification(ResManager.loadKDString("未识别出二维码。", "AbstractScanFormPlugin_28", "imc-bds-formplugin"));
            return;
        }
        if (StringUtils.equals("invoice", fileType)) {

            //如果是转发票，要检查文件对应的发票是否存在，以及状态
            boolean needSys = false;
            List<Long> noInvoiceDataIds = service.getNoInvoiceDataIds(fileIds);
            if (!noInvoiceDataIds.isEmpty()) {
                //转发票时发票表中如果找不到对应的发票采集的同步任务，那么再调一次识别
                needSys = true;
            }else {
                //如果找的到，再检查下任务状态
                Optional<FileInfo>  first = getFileInfo().stream().filter(v->v.getFileId().longValue() == id).findFirst();
                if(first.isPresent() && StringUtils.equals(first.get().getStatus(), "4")) {
                    //如果是解析失败的就再调一次识别
                    needSys = true;
                }
            }

            if(needSys) {
                // recognitionCheck returns a status per file id; "4" means recognition failed. The
                // type change has already been saved by then, so only the tip and the redraw
                // follow.
                Map<Long, String> resultMap = RecognitionService.recognitionCheck(Lists.newArrayList(fileIds), null, false, false);

                if(StringUtils.equals(resultMap.get(id), "4")) {
                    this.getView().showTipNotification(ResManager.loadKDString("解析失败", "AbstractScanFormPlugin_29", "imc-bds-formplugin"));
                    refreshCustomControl();
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("解析成功", "AbstractScanFormPlugin_30", "imc-bds-formplugin"));
            }
        }
        // Four labels: cover, invoice, attachment, and any other type shown as an attachment of
        // another category.
        String tipsType = StringUtils.equals("cover", fileType) ? "封面" : (StringUtils.equals("invoice", fileType) ? "发票" : (StringUtils.equals("attach", fileType)? "附件":"其他分类附件"));
        this.getView().showSuccessNotification(
            ResManager.loadKDString("设置%1$s成功", "AbstractScanFormPlugin_25", "imc-bds-formplugin", tipsType));
        Map<Long, Object> idMap = Maps.newHashMapWithExpectedSize(1);
        idMap.put(id, "5");
        getFileCollectService().updateFile(idMap, "deal_status");
        refreshCustomControl();
    }

    /**
     * 拖动树事件
     */
    protected void excutDragTree(String evtKey, String evtArg){
        // 获取视图控件数据
        if (StringUtils.equals(evtKey, "getNewTreeData")) {
            //新树接口
            if(StringUtils.isNotBlank(evtArg)) {
                JSONObject changeInfo = JSONObject.parseObject(evtArg);
                // The event argument is JSON with treeData, the full new tree, and type, which
                // says what kind of change produced it.
                List<DraggableTreeConstant> nodeList = changeInfo.getJSONArray("treeData").toJavaList(DraggableTreeConstant.class);
                String changeType = changeInfo.getString("type");

                excuteChange(nodeList,changeType);
            }
        } else if (StringUtils.equals(evtKey, "getSelectedId")) {
            //获取页面上的树选择的数据
            putSelectId(evtArg);

        }else if (StringUtils.equals(evtKey, "getCheckedId")) {

            putCheckedId(evtArg);

        }else if (StringUtils.equals(evtKey, "handleClick")) {
            //点击节点时重试解析
            if(StringUtils.isNotBlank(evtArg)) {
                DraggableTreeConstant node = JSONObject.parseObject(evtArg, DraggableTreeConstant.class);
                excuteRetry(node);
            }
        } else if (StringUtils.equals(evtKey, "onAddLabel")) {
            //打标签
            //调用标签F7类型
            String selectedId = getSelectId();
            if (StringUtils.isNotEmpty(selectedId)) {
                // getSelectId yields "0" when nothing is selected, so the picker then opens for
                // file id 0.
                LabelService.showFileLabelF7(this, Long.valueOf(selectedId));
            }else {
                LabelService.showFileLabelF7(this, 0L);
            }
        } else if (StringUtils.equals(evtKey, "onEditInvoice")) {
            //修改发票信息
            if(StringUtils.isEmpty(evtArg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("参数有误", "AbstractScanFormPlugin_31",
                        "imc-bds-formplugin"));
                return;
            }

            JSONObject param = JSON.parseObject(evtArg);
            String serialNo = param.getString("serialNo");
            // The editor gets the invoice serial number and file id; its result comes back to
            // closedCallBack under bds_edit_invoice_callback.
            Long fileId = param.getLong("fileid");

            Map<String, Object> customParams = new HashMap<>(2);
            customParams.put("serialNo", serialNo);
            customParams.put("fileId", fileId);
            ViewUtil.openDialog(this,customParams,"bds_edit_invoice", "bds_edit_invoice_callback");

        } else{

            logger.info("未实现方法：{}",evtKey);
        }
    }

    /**
     * 重试
     * @param node 点击的树节点
     */
    private void excuteRetry(DraggableTreeConstant node) {
        String status = node.getStatus();
        if(StringUtils.equals(status,"4")) {

            List<FileInfo> listFileInfo = this.getFileInfo();

            Optional<FileInfo> findFirst = listFileInfo.stream().filter(v->StringUtils.equals(v.getFileId()+"", node.getId())).findFirst();
            if(findFirst.isPresent()) {
                FileInfo fileInfo = findFirst.get();
                Map<Long, String> resultMap = RecognitionService.recognitionCheck(Lists.newArrayList(fileInfo.getFileId()),null);
                if(StringUtils.equals(resultMap.get(fileInfo.getFileId()), "4")) {
                    this.getView().showTipNotification(ResManager.loadKDString("解析失败", "AbstractScanFormPlugin_29", "imc-bds-formplugin"));
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("解析成功", "AbstractScanFormPlugin_30", "imc-bds-formplugin"));
                refreshCustomControl();
            }
        }else if(StringUtils.equals(status,"6")){

        }
    }

    /**
     * Applies a tree change by type. changeOrder moves files unless the notChangeOrder setting is
     * "1"; in scan-upload-match mode a different checker is used. changeTitle renames bills, and
     * changeAngle records rotations. The tree is redrawn afterwards in every case, which also
     * discards a drag that was refused.
     */
    private void excuteChange(List<DraggableTreeConstant> newNodeList, String changeType) {
        if (StringUtils.equals(changeType, "changeOrder")) {
            if (!"1".equals(ImcConfigUtil.getValue("bds_config", "notChangeOrder"))) {
                if (BdsConfigContant.scanUploadMatch()) {
                    changeOrderForScanUpload(newNodeList);
                } else {
                    changeOrder(newNodeList);
                }
            }
        } else if (StringUtils.equals(changeType, "changeTitle")) {
            Map<String, String> newTitleMap = Maps.newHashMapWithExpectedSize(newNodeList.size());
            for (DraggableTreeConstant rootNode : newNodeList) {
                String newTitle = rootNode.getTitle();

                getPageCache().get("batchNo");
                // 无封面保存且首个分类不是封面时，使用修改后的标题作为影像编号
                if (!BdsConfigContant.scanUploadMatch() && BdsConfigContant.noCoverSave()
                        && !StringUtils.equals(rootNode.getChildren().get(0).getTitleType(), "cover")) {
                    if (StringUtils.isNotEmpty(newTitle) && !noFindCoverNoTip().equals(newTitle)) {
                        getView().getPageCache().put("imageNo", newTitle);
                    }
                }
                // A bill whose first category is a cover is renamed by setting the first cover
                // file's bill number to the new title.
                if (StringUtils.equals(rootNode.getChildren().get(0).getTitleType(), "cover")) {
                    String coverId = rootNode.getChildren().get(0).getChildren().get(0).getId();
                    newTitleMap.put(coverId, newTitle);
                }
            }

            FileCollectService service = getFileCollectService();

            for (Map.Entry<String, String> entry : newTitleMap.entrySet()) {
                service.updateFileType(Lists.newArrayList(Long.parseLong(entry.getKey())), "cover", entry.getValue());
            }
        } else if (StringUtils.equals(changeType, "changeAngle")) {
            cacheRotate(newNodeList);
        }

        refreshCustomControl();
    }

    /**
     * Turns each bill root into an ordered map from category type to its file nodes, which lets
     * old and new trees be compared category by category; two categories with the same type would
     * collapse into one entry.
     */
    private List<Map<String, List<DraggableTreeConstant>>> getNodeTypeMap(List<DraggableTreeConstant> nodeList) {
        List<Map<String, List<DraggableTreeConstant>>> rootNodeList = Lists.newArrayListWithExpectedSize(nodeList.size());
        for (DraggableTreeConstant rootNode : nodeList) {
            List<DraggableTreeConstant> rootChildrenNodes = rootNode.getChildren();
            Map<String, List<DraggableTreeConstant>> map = Maps.newLinkedHashMapWithExpectedSize(rootChildrenNodes.size());
            for (DraggableTreeConstant rootChildrenNode : rootChildrenNodes) {
                map.put(rootChildrenNode.getTitleType(), rootChildrenNode.getChildren());
            }
            rootNodeList.add(map);
        }
        return rootNodeList;
    }

    /**
     * 拖动后处理文件顺序、所属单据及文件类型的变更
     */
    private void changeOrder(List<DraggableTreeConstant> newNodeList) {
        // 校验不能跨级拖动
        for (DraggableTreeConstant root : newNodeList) {
            if (!StringUtils.equals(root.getItemType(), "coverNo")) {
                logger.info("【影像采集】不可跨等级拖动，新数据：{}", JSONObject.toJSONString(newNodeList));
                getView().showTipNotification(
                    ResManager.loadKDString("不可跨级拖动，请选择相同层级拖动。", "AbstractScanFormPlugin_32", "imc-bds-formplugin"), 5000);
                return;
            }
            for (DraggableTreeConstant rootChild : root.getChildren()) {
                if (!StringUtils.equals(rootChild.getItemType(), "title")) {
                    logger.info("【影像采集】不可跨等级拖动，新数据：{}", JSONObject.toJSONString(newNodeList));
                    getView().showTipNotification(
                        ResManager.loadKDString("不可跨级拖动，请选择相同层级拖动。", "AbstractScanFormPlugin_32", "imc-bds-formplugin"), 5000);
                    return;
                }
                for (DraggableTreeConstant rootChildItem : rootChild.getChildren()) {
                    if (!StringUtils.equals(rootChildItem.getItemType(), "file")) {
                        logger.info("【影像采集】不可跨等级拖动，新数据：{}", JSONObject.toJSONString(newNodeList));
                        getView().showTipNotification(
                            ResManager.loadKDString("不可跨级拖动，请选择相同层级拖动。", "AbstractScanFormPlugin_32", "imc-bds-formplugin"),
                            5000);
                        return;
                    }
                }
            }
        }
        // The previous tree is the one cached by refreshCustomControl; the new tree is compared
        // with it by position, so root i in both lists is taken to be the same bill.
        List<DraggableTreeConstant> oldNodeList = getLastNodeList();
        List<Map<String, List<DraggableTreeConstant>>> oldRootNodeList = getNodeTypeMap(oldNodeList);
        List<Map<String, List<DraggableTreeConstant>>> newRootNodeList = getNodeTypeMap(newNodeList);
        int oldRootIndex = -1, newRootIndex = -1;
        String oldType = StringUtils.EMPTY, newType = StringUtils.EMPTY;
        String findChildSizeChange = StringUtils.EMPTY;
        String newCoverNo = StringUtils.EMPTY;
        for (int i = 0; i < oldRootNodeList.size(); i++) {
            Iterator<Map.Entry<String, List<DraggableTreeConstant>>> oldSortIterator = oldRootNodeList.get(i).entrySet().iterator();
            Iterator<Map.Entry<String, List<DraggableTreeConstant>>> newSortIterator = newRootNodeList.get(i).entrySet().iterator();

            while (oldSortIterator.hasNext() && newSortIterator.hasNext()) {
                Map.Entry<String, List<DraggableTreeConstant>> oldEntry = oldSortIterator.next();
                Map.Entry<String, List<DraggableTreeConstant>> newEntry = newSortIterator.next();

                if (!StringUtils.equals(oldEntry.getKey(), newEntry.getKey())) {
                    getView().showTipNotification(
                            ResManager.loadKDString("大类顺序不一致，不允许切换", "AbstractScanFormPlugin_33", "imc-bds-formplugin"));
                    logger.info("【影像采集】大类顺序不一致，不可转换顺序，旧数据：{}, 新数据：{}", JSONObject.toJSONString(oldNodeList), JSONObject.toJSONString(newNodeList));
                    return;
                }
                // 查找发票分类下子文件数量发生变化的文件
                if (StringUtils.isEmpty(findChildSizeChange) && "invoice".equals(newEntry.getKey())) {
                    Map<String, List<DraggableTreeConstant>> oldChildMap = oldEntry.getValue().stream().collect(Collectors.toMap(DraggableTreeConstant::getId, DraggableTreeConstant::getChildren, (n1, n2) -> n2));
                    Map<String, List<DraggableTreeConstant>> newChildMap = newEntry.getValue().stream().collect(Collectors.toMap(DraggableTreeConstant::getId, DraggableTreeConstant::getChildren, (n1, n2) -> n2));
                    findChildSizeChange = newChildMap.entrySet().stream().filter(newChildEntry -> CollUtils.size(oldChildMap.get(newChildEntry.getKey())) != CollUtils.size(newChildEntry.getValue())).findFirst().map(Map.Entry::getKey).orElse(StringUtils.EMPTY);
                }
                if (oldEntry.getValue().size() > newEntry.getValue().size()) {
                    oldType = oldEntry.getKey();
                    oldRootIndex = i;
                }
                if (newEntry.getValue().size() > oldEntry.getValue().size()) {
                    newType = newEntry.getKey();
                    newRootIndex = i;
                }
            }
        }

        if (StringUtils.isNotEmpty(findChildSizeChange)) {
            logger.info("【影像采集】子文件数量变动{}", findChildSizeChange);
            getView().showTipNotification(
                ResManager.loadKDString("已合并的文件，无法跨文件移动", "AbstractScanFormPlugin_34", "imc-bds-formplugin"), 5000);
            return;
        }

        // A cover leaving its category means covers were only reordered, so just the new order is
        // saved.
        if (StringUtils.isNotBlank(oldType) && StringUtils.equals("cover", oldType)) {
            getFileCollectService().updateSort(getFileId(newNodeList));
            return;
        }

        // 切换至新的单据
        if (oldRootIndex != newRootIndex && newRootIndex != -1 && StringUtils.isNotEmpty(newType)) {
            DraggableTreeConstant rootCoverInfo = newNodeList.get(newRootIndex);
            newCoverNo = rootCoverInfo.getTitle();

            logger.info("【影像采集】切换文件至新的单据，旧数据：{}, 新数据：{}", JSONObject.toJSONString(oldNodeList), JSONObject.toJSONString(newNodeList));
        }

        // 切换文件类型
        if (StringUtils.isNotBlank(oldType) && StringUtils.isNotBlank(newType) && !StringUtils.equals(newType, oldType)) {
            logger.info("【影像采集】类型改变，旧数据：{}, 新数据：{}", JSONObject.toJSONString(oldNodeList), JSONObject.toJSONString(newNodeList));
            if (StringUtils.equals(newType, "cover")) {
                getView().showTipNotification(
                        ResManager.loadKDString("无法移动到封面节点", "AbstractScanFormPlugin_35", "imc-bds-formplugin"), 5000);
                return;
            }
            String excuteNodeId = getExecuteFileId(newRootNodeList, oldRootNodeList, newRootIndex, newType);
            getPageCache().put("orderFileIdKey", excuteNodeId);
            getPageCache().put("orderFileTypeKey", newType);
            getPageCache().put("orderNewNodeTreeKey", JSONObject.toJSONString(newNodeList));
            if (StringUtils.isNotEmpty(newCoverNo)) {
                getPageCache().put("orderNewCoverNoKey", newCoverNo);
            }
            String tips = ResManager.loadKDString("文件原始分类和当前分类不一致，是否要修改文件类型？", "AbstractScanFormPlugin_36", "imc-bds-formplugin");
            Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
            btnName.put(6, confirmModifyTip());
            btnName.put(2, cancelTip());
            this.getView().showConfirm(tips, StringUtils.EMPTY, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("confirmBckeChangeOrder", this), btnName);
            return;
        }

        // A plain move into another bill with the same type changes the bill number without
        // asking.
        if (StringUtils.isNotEmpty(newCoverNo)) {
            // 顺序变更的同时编号修改
            String excuteNodeId = getExecuteFileId(newRootNodeList, oldRootNodeList, newRootIndex, newType);
            setFileBillNo(excuteNodeId, newCoverNo);
        }

        // 顺序变更
        getFileCollectService().updateSort(getFileId(newNodeList));
    }



    /**
     * Validates and saves a drag in the scan-upload-match tree, where only files may move. Bills,
     * their titles, their category count and each category's type must stay in the same positions;
     * any difference is refused. Every file whose position differs from the old tree is recorded
     * with its old and new bill and type. For bill B1 with invoices [f1,f2] dragged to [f2,f1],
     * both files are recorded with sequences t+2 and t+3.
     */
    protected void changeOrderForScanUpload(List<DraggableTreeConstant> newNodeList) {

        List<DraggableTreeConstant> oldNodeList = getLastNodeList();

        Map<String, String> oldTitleMap = new HashMap<>(oldNodeList.size());
        Map<String, String> oldTypeMap = new HashMap<>(oldNodeList.size());

        // The maps give each file id its old bill title and old type, so moved files can be
        // compared with where they came from.
        for (DraggableTreeConstant draggableTreeConstant : oldNodeList) {
            String title = draggableTreeConstant.getTitle();
            List<DraggableTreeConstant> children = draggableTreeConstant.getChildren();
            for (DraggableTreeConstant fileTypeConstant : children) {
                String fileType = fileTypeConstant.getFileType();
                List<DraggableTreeConstant> fileList = fileTypeConstant.getChildren();
                for (DraggableTreeConstant treeConstant : fileList) {
                    oldTitleMap.put(treeConstant.getId(), title);
                    oldTypeMap.put(treeConstant.getId(), fileType);
                }
            }
        }
        ArrayList<JSONObject> hasChangeNodes = new ArrayList<>(1);
        if (newNodeList.size()!=oldNodeList.size()){
            this.getView().showTipNotification(ResManager.loadKDString("不可跨级拖动，请选择相同层级拖动。", "AbstractScanFormPlugin_32", "imc-bds-formplugin"), 5000);
            return;
        }
        for (int i = 0; i < newNodeList.size(); i++) {
            int seq = 1;
            DraggableTreeConstant newRoot = newNodeList.get(i);
            DraggableTreeConstant oldRoot = oldNodeList.get(i);
            String title = newRoot.getTitle();
            String oldTitle = oldRoot.getTitle();
            if (!StringUtils.equals(title, oldTitle)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据不能拖动。", "AbstractScanFormPlugin_39", "imc-bds-formplugin"), 5000);
                return;
            }
            List<DraggableTreeConstant> newBillList = newRoot.getChildren();
            List<DraggableTreeConstant> oldBillList = oldRoot.getChildren();
            if (newBillList.size()!=oldBillList.size()){
                this.getView().showTipNotification(ResManager.loadKDString("不可跨级拖动，请选择相同层级拖动。", "AbstractScanFormPlugin_32", "imc-bds-formplugin"), 5000);
                return;
            }
            for (int j = 0; j < newBillList.size(); j++) {
                DraggableTreeConstant newFile = newBillList.get(j);
                DraggableTreeConstant oldFile = oldBillList.get(j);
                String newFileTYpe = newFile.getFileType();
                String oldFileType = oldFile.getFileType();
                if (!StringUtils.equals(newFileTYpe, oldFileType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("文件类型不能拖动。", "AbstractScanFormPlugin_40", "imc-bds-formplugin"), 5000);
                    return;
                }
                List<DraggableTreeConstant> newFileList = newFile.getChildren();
                List<DraggableTreeConstant> oldFileList = oldFile.getChildren();
                for (int k = 0; k < newFileList.size(); k++) {
                    // seq restarts at 1 per bill and counts every file position in it, so changed
                    // files get increasing sequences within their bill.
                    seq++;
                    DraggableTreeConstant changeNode = newFileList.get(k);
                    // A position counts as changed when the old category was shorter or held a
                    // different file there.
                    if (oldFileList.size() < k + 1 || !StringUtils.equals(oldFileList.get(k).getId(), changeNode.getId())) {
                        JSONObject nodeJson = new JSONObject();
                        nodeJson.put("changeNode", changeNode);
                        nodeJson.put("newTitle", title);
                        nodeJson.put("oldTitle", oldTitleMap.get(changeNode.getId()));
                        nodeJson.put("newFileType", newFileTYpe);
                        nodeJson.put("oldFileType", oldTypeMap.get(changeNode.getId()));
                        nodeJson.put("newSeq", System.currentTimeMillis() + seq);
                        hasChangeNodes.add(nodeJson);
                    }
                }
            }
        }
        boolean hasChangeType = false;
        JSONObject updateNodsMap = new JSONObject();
        logger.info("拖动变化的节点{}", hasChangeNodes);
        for (JSONObject nodeJson : hasChangeNodes) {
            DraggableTreeConstant changeNode = (DraggableTreeConstant) nodeJson.get("changeNode");
            String newTitle = nodeJson.getString("newTitle");
            String oldTitle = nodeJson.getString("oldTitle");
            String newFileType = nodeJson.getString("newFileType");
            String oldFileType = nodeJson.getString("oldFileType");
            Long newSeq = nodeJson.getLong("newSeq");
            JSONArray detail = changeNode.getDetail();
            if (detail != null && detail.size() > 0) {
                for (int i = 0; i < detail.size(); i++) {
                    JSONObject invoiceJson = detail.getJSONObject(i);
                    String matchStatus = invoiceJson.getString("matchStatus");
                    //签收成功的发票不能拖动
                    if ("3".equals(matchStatus) && (!StringUtils.equals(newTitle, oldTitle) || !StringUtils.equals(newFileType, oldFileType))) {
                        this.getView().showTipNotification(ResManager.loadKDString("签收成功的文件不能拖动。", "AbstractScanFormPlugin_41", "imc-bds-formplugin"), 5000);
                        return;
                    }
                }

            }
            JSONObject updateJson = new JSONObject();
            updateJson.put("newTitle", newTitle);
            // A type is only recorded for moves within the same bill; a move to another bill keeps
            // the file's type. changeType marks a same-bill type change that must be confirmed
            // first.
            if (StringUtils.equals(newTitle, oldTitle)) {
                updateJson.put("newFileType", newFileType);
                if (!StringUtils.equals(newFileType, oldFileType)) {
                    updateJson.put("changeType", 1);
                    hasChangeType = true;
                }
            }
            updateJson.put("newSeq", newSeq);
            updateNodsMap.put(changeNode.getId(), updateJson);
        }
        if (hasChangeType) {
            getPageCache().put("orderNewListForUploadMatch", updateNodsMap.toJSONString());
            String tips = ResManager.loadKDString("文件原始分类和当前分类不一致，是否要修改文件类型？", "AbstractScanFormPlugin_42", "imc-bds-formplugin");
            Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
            btnName.put(6, confirmModifyTip());
            btnName.put(2, cancelTip());
            this.getView().showConfirm(tips, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("confirmBckeChangeOrderForUploadMatch", this), btnName);

            return;
        } else {
            updateOrderSeqAndBillNo(updateNodsMap);
        }

    }

    /**
     * Saves the recorded changes: new file_seq, billno set to the target bill title, and file_type
     * when one was recorded. updateFileSeqByBillNo then regroups the sequences by bill when its
     * settings are on.
     */
    private void updateOrderSeqAndBillNo(JSONObject updateNodsMap) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
        DynamicObject[] fileObjs = BusinessDataServiceHelper.load(updateNodsMap.keySet().stream().map(Long::parseLong).distinct().toArray(), mainEntityType);
        for (DynamicObject fileObj : fileObjs) {
            JSONObject updateJson = updateNodsMap.getJSONObject(fileObj.get("id") + "");
            String newTitle = updateJson.getString("newTitle");
            Long newSeq = updateJson.getLong("newSeq");
            String newFileType = updateJson.getString("newFileType");
            fileObj.set("file_seq", newSeq);
            fileObj.set("billno", newTitle);
            if (StringUtils.isNotEmpty(newFileType)) {
                fileObj.set("file_type", newFileType);
            }
        }
        SaveServiceHelper.save(fileObjs);
        updateFileSeqByBillNo();
    }

    /**
     * Applies the changes cached before the confirmation; a missing cache, such as a second
     * confirmation, does nothing.
     */
    private void confirmOrderForUploadMatch() {
        String updateNodsMapStr = getPageCache().get("orderNewListForUploadMatch");
        if (StringUtils.isEmpty(updateNodsMapStr)) {
            return;
        }
        JSONObject updateNodsMap = JSONObject.parseObject(updateNodsMapStr);
        updateOrderSeqAndBillNo(updateNodsMap);
    }

    /**
     * Applies the type change cached by changeOrder after the user confirmed: the bill number
     * first, then the type through updateFile with all its checks, and finally the order from the
     * cached tree. The order is saved even when updateFile refuses the type change.
     */
    private void confirmOrder() {
        String fileId = getPageCache().get("orderFileIdKey");
        String newType = getPageCache().get("orderFileTypeKey");
        String newNodeTreeCache = getPageCache().get("orderNewNodeTreeKey");
        String newCoverNo = getPageCache().get("orderNewCoverNoKey");
        if (StringUtils.isNotEmpty(newCoverNo)) {
            setFileBillNo(fileId, newCoverNo);
        }
        // 更新影像文件类型
        List<String> fileIds = Lists.newArrayList(fileId);
        this.updateFile(newType, fileIds);
        // 保存文件顺序
        List<DraggableTreeConstant> newNodeTree = JSONArray.parseArray(newNodeTreeCache, DraggableTreeConstant.class);
        getFileCollectService().updateSort(getFileId(newNodeTree));
    }

    /**
     * 根据文件id和封面编号 修改文件关联对应的封面号信息
     *
     */
    private void setFileBillNo(String fileId, String coverNo) {
        if (StringUtils.isEmpty(fileId) || StringUtils.isEmpty(coverNo)) {
            logger.info("【影像采集】文件id或封面编号为空，无法修改文件对应的封面信息");
            return;
        }
        DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(fileId, "bds_file");
        if (fileObj == null) {
            logger.info("【影像采集】文件id为{},封面编号为{},找不到对应的文件信息", fileId, coverNo);
            return;
        }
        fileObj.set("billno", coverNo);
        SaveServiceHelper.save(new DynamicObject[]{fileObj});
    }

    /**
     * Finds the moved file by listing the ids in the target category of the new tree that were not
     * in the same category of the old tree. If root 1's invoices change from [a] to [a,b], the
     * result is "b"; with no difference it returns "".
     */
    private String getExecuteFileId(List<Map<String, List<DraggableTreeConstant>>> newRootNodeList
            , List<Map<String, List<DraggableTreeConstant>>> oldRootNodeList, int newRootIndex, String newType) {
        List<String> newTypeIdColl = newRootNodeList.get(newRootIndex).get(newType).stream().map(v -> v.getId()).collect(Collectors.toList());
        List<String> oldTypeIdColl = oldRootNodeList.get(newRootIndex).get(newType).stream().map(v -> v.getId()).collect(Collectors.toList());
        newTypeIdColl.removeAll(oldTypeIdColl);
        String excuteNodeId = "";
        if (newTypeIdColl.size() > 0) {
            excuteNodeId = newTypeIdColl.get(0);
        }
        return excuteNodeId;
    }

    /**
     * Collects file nodes by id; the walk stops at file nodes, so child pages of merged files are
     * not collected.
     */
    private void getNewFileInfo(List<DraggableTreeConstant> nodeTree, Map<Long, DraggableTreeConstant> map) {
        for (DraggableTreeConstant node : nodeTree) {
            // 单据类型是文件类型
            if (StringUtils.equals(node.getItemType(), "file")) {
                map.put(Long.parseLong(node.getId()), node);
            } else if (node.getChildren() == null || node.getChildren().isEmpty()) {
            } else {
                getNewFileInfo(node.getChildren(), map);
            }
        }
    }

    /**
     * Lists file ids depth-first in tree order; this list is the new sort order passed to
     * updateSort, and child pages of merged files are left out.
     */
    private List<Long> getFileId(List<DraggableTreeConstant> nodeTree) {
        List<Long> list = Lists.newArrayList();
        for (DraggableTreeConstant node : nodeTree) {
            // 单据类型是文件类型
            if (StringUtils.equals(node.getItemType(), "file")) {
                list.add(Long.parseLong(node.getId()));
            } else if (node.getChildren() == null || node.getChildren().isEmpty()) {
            } else {
                list.addAll(getFileId(node.getChildren()));
            }
        }
        return list;
    }

    /**
     * 缓存文件旋转角度
     *
     */
    private void cacheRotate(List<DraggableTreeConstant> nodeList) {
        JSONObject idRotateJson = new JSONObject();
        // fileId 和 node 的对应关系
        Map<Long, DraggableTreeConstant> fileIds = Maps.newHashMap();
        getNewFileInfo(nodeList, fileIds);
        // 【当前】文件id 和 文件对应的旋转角度 的关系
        List<FileInfo> fileInfos = getFileInfo();
        // 已勾选文件
        List<String> checkedId = getCheckedId();
        // 缓存的查询id和旋转角度的关系
        String cache = getPageCache().get("cacheIdRotateKey");
        JSONObject cacheJson = null;
        if (StringUtils.isNotEmpty(cache)) {
            cacheJson = JSON.parseObject(cache);
        }
        int changeAngle = 0;
        String changeFileId = "";
        for (FileInfo info : fileInfos) {
            DraggableTreeConstant node = fileIds.get(info.getFileId());
            if ((node != null) && (node.getAngle() != info.getRotationAngle())) {
                idRotateJson.put("" + info.getFileId(), node.getAngle());
                if (cacheJson == null) {
                    changeAngle = node.getAngle();
                    changeFileId = node.getId();
                } else {
                    // 缓存角度
                    Long tempAngle = cacheJson.getLong("" + info.getFileId());
                    if (tempAngle != null) {
                        if (tempAngle != node.getAngle()) {
                            changeAngle = node.getAngle();
                            changeFileId = node.getId();
                        }
                    }
                }
            } else {
                idRotateJson.put("" + info.getFileId(), info.getRotationAngle());
            }
        }
        // 批量旋转不做单选情况
        if (isBatchRotation()) {
            // 旋转的图片未勾选时提示在勾选的图片上旋转
            if (StringUtils.isNotEmpty(changeFileId) && !checkedId.contains(changeFileId)) {
                this.getView().showTipNotification(ResManager.loadKDString("批量旋转失败，请在勾选的图片上旋转","AbstractScanFormPlugin_43","imc-bds-formplugin"));
                return;
            }

            for (FileInfo info : fileInfos) {
                String fileid = info.getFileId() + "";
                if (checkedId.contains(fileid)) {
                    idRotateJson.put("" + info.getFileId(), changeAngle);
                }
            }
         }

        logger.error("【影像采集】缓存角度：{}", idRotateJson);
        // 记录角度
        getPageCache().put("cacheIdRotateKey", idRotateJson.toJSONString());
    }

    /**
     * @Description 缓存点击选中文件
     */
    protected void putSelectId(String id) {
        // Stores the clicked node's id as given; getSelectId returns "0" while nothing is stored.
        logger.info("【影像采集】单选选中：{}", id);
        getPageCache().put("cacheSelectedIdKey", id);
    }

    /**
     * @Description 缓存点击多选选中文件
     */
    private void putCheckedId(String ids) {
        logger.info("【影像采集】多选选中：{}", ids);
        boolean hasNotRescanImages = false;
        if (StringUtils.isNotBlank(ids)){
            List<String> idList = JSONArray.parseArray(ids, String.class);
            // 子节点不处理
            idList.removeIf(v -> v.contains("title"));
            List<Long> pks = idList.stream().map(Long::valueOf).collect(Collectors.toList());
            QFilter fileidQf = new QFilter("id", "in", pks);
            DynamicObjectCollection fileObjs = QueryServiceHelper.query("bds_file",
                    "id,rescan_status", new QFilter[]{fileidQf});
            JSONArray idArr = new JSONArray();
            for(DynamicObject fileObj:fileObjs){
                idArr.add(fileObj.getLong("id"));
                if (StringUtils.isEmpty(fileObj.getString("rescan_status"))) {
                    hasNotRescanImages=true;
                }
            }
            // 排除子节点
            ids = idArr.toJSONString();
        }

        getPageCache().put("cacheCheckedIdKey", ids);
        if(isMarkRescan()){
            buttonOfRescan(!hasNotRescanImages);
        }
    }

    /**
     * Turns on or off together every button that changes files, so in rescan mode only files
     * marked for rescan can be edited.
     */
    protected void buttonOfRescan(boolean enable) {
        getView().setEnable(enable, "bar_isinvoice", "bar_isattach", "bar_iscover", "bar_replaceimage", "bar_replacecover", "bar_insertscan1","merge_image_button", "delete");
    }

    /**
     * Ends the current batch: the next getUploadBatch creates a new id, and RecognitionService
     * drops its cached state for the old one.
     */
    protected void clearUploadBatch(String uploadBatch) {
        getPageCache().remove("uploadBatch");
        RecognitionService.clearCache(uploadBatch);
    }

    /**
     * @Description 展示进度条
     */
    protected void showProcess(int total, String uploadBatch) {
        this.showProcess(total, uploadBatch, null);
    }

    /**
     * Opens the floating progress dialog for a batch. The bar is stopped first so it does not poll
     * while the dialog is open, and the tool panel is disabled until closedCallBack handles
     * bds_process and re-enables it. pageId is only passed when a refresh needs the batch number.
     */
    protected void showProcess(int total, String uploadBatch, String pageId) {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("total", total);
        customParams.put("uploadBatch", uploadBatch);
        customParams.put("pageId", pageId);//参数
        param.setCaption(ResManager.loadKDString("处理中","AbstractScanFormPlugin_44", "imc-bds-formplugin"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setFormId("bds_process"); // 加载动态表单
        CloseCallBack closeCallBack = new CloseCallBack(this, "bds_process");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
        // 禁用按钮
        this.enableTool(Boolean.FALSE);
    }

    protected void enableTool(Boolean flag) {
        this.getView().setEnable(flag, "flex_tool");
    }

    /**
     * Returns the current batch id, creating one from the current time when none is cached. All
     * uploads and scans until clearUploadBatch share it, so files added while a batch runs join
     * that batch.
     */
    protected String getUploadBatch() {
        String uploadBatch = getPageCache().get("uploadBatch");
        if (StringUtils.isEmpty(uploadBatch)) {
            uploadBatch = String.valueOf(System.currentTimeMillis());
            getPageCache().put("uploadBatch", uploadBatch);
        }
        return uploadBatch;
    }

    /**
     * 刷新采集控件数据
     */
    protected void refreshCustomControl() {

        CustomControl customcontrol = (CustomControl) getView().getControl("draggabletree");
        if (customcontrol != null) {
            List<FileInfo> listFileInfo = getFileInfo();
            boolean hasCover = false;
            String cacheImageNo = getView().getPageCache().get("imageNo");
            boolean scanUploadMatch = BdsConfigContant.scanUploadMatch();
            BdsConfigContant.scanTreeShowType();
            for (FileInfo info : listFileInfo) {
                if (info.getFileType().equals("cover")) {
                    hasCover = true;
                    break;
                }
            }
            // has_cover is set once the first cover appears and is only removed by clearHasCover.
            if (getView().getPageCache().get("has_cover") == null && hasCover) {
                getView().getPageCache().put("has_cover", "1");
            }
            JSONObject controlParam = new JSONObject();

            // 调用补充新的坐标接口
            getFileCollectService().appendNewPosition(listFileInfo, controlParam);

            // 采集控件表格显示样式
            controlParam.put("flexKey", "#tree_and_img");
            controlParam.put("pageId", getView().getPageId());
            List<DraggableTreeConstant> dtList;
            // A cached image number always gives the cover-based tree; otherwise scan-upload-match
            // mode groups by bill number unless this is a supplement scan.
            if (StringUtils.isNotEmpty(cacheImageNo)) {
                dtList = convertNewTreeDate(getView(), listFileInfo);
            } else {
                if (scanUploadMatch && !isSupplementScan()) {
                    dtList = convertNewTreeDateForScanUploadMatch(listFileInfo);
                } else {
                    dtList = convertNewTreeDate(getView(), listFileInfo);
                }
            }
            addImageIndex(dtList);
            // The serialise-and-parse round trip gives plain JSON that can be both cached and sent
            // to the control.
            JSONArray treeData = JSONArray.parseArray(JSONArray.toJSONString(dtList));
            putLastNodeList(treeData);
            controlParam.put("treeData", treeData);
            controlParam.put("tips", showTips(dtList));

            JSONObject extParam = getTreeDatextParam(listFileInfo);

            if (extParam != null) {
                controlParam.putAll(extParam);
            } else {
                // 是否显示解释
                controlParam.put("isShowExplain", Boolean.FALSE);
                controlParam.put("explainList", Lists.newArrayListWithExpectedSize(0));
                controlParam.put("draggable", Boolean.TRUE);
                controlParam.put("isEdit", Boolean.TRUE);
            }

            // Scan-upload-match mode turns editing off even if the subclass parameters allowed it.
            if (scanUploadMatch) {
                controlParam.put("isEdit", Boolean.FALSE);
            }

            completeDelete(controlParam);
            // The timestamp changes on every push, so two identical trees still arrive as
            // different data.
            controlParam.put("timestemp", System.currentTimeMillis());

            String scanPageStyle = ImcConfigUtil.getValue("bds_config", "scan_page_style");
            controlParam.put("showFileInfo", Boolean.FALSE);
            if (StringUtils.isNotEmpty(scanPageStyle) && "1".equals(scanPageStyle)) {
                controlParam.put("showFileInfo", Boolean.TRUE);
            }

            controlParam.put("isShowLabel", Boolean.TRUE);
            if (scanUploadMatch) {
                controlParam.put("isShowLabel", Boolean.FALSE);
            }

            // Preview plug-in settings are passed on only when they are non-empty.
            String wpsView = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "wpsView");
            String customjs = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "customjs");
            Optional.ofNullable(wpsView).filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty).ifPresent(val -> controlParam.put("wpsView", val));
            Optional.ofNullable(customjs).filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty).ifPresent(val -> controlParam.put("customjs", val));
            customcontrol.setData(controlParam);
        }
    }

    /**
     * 给节点添加行标
     */
    private void addImageIndex(List<DraggableTreeConstant> dtList) {
        if (CollUtils.isNotEmpty(dtList)) {
            dtList.forEach(o -> addImageIndex(o));
        }
    }

    /**
     * 给节点添加行标
     */
    private void addImageIndex(DraggableTreeConstant billTree) {
        int index = 1;
        List<DraggableTreeConstant> typeList = billTree.getChildren();
        if (CollUtils.isEmpty(typeList)) {
            return;
        }
        // 类型封面&发票&附件
        for (DraggableTreeConstant type : typeList) {
            if (CollUtils.isEmpty(type.getChildren())) {
                continue;
            }
            index = addImageIndex(type.getChildren(), index);
        }
    }

    /**
     * 给节点添加行标，返回下一个行标
     */
    private int addImageIndex(List<DraggableTreeConstant> childrenList, int index) {
        for (DraggableTreeConstant child : childrenList) {
            child.setIndex(index);
            index++;
            if (CollUtils.isNotEmpty(child.getChildren())) {
                index = addImageIndex(child.getChildren(), index);
            }
        }
        return index;
    }

    /**
     * 转成节点树
     */
    private List<DraggableTreeConstant> convertNewTreeDate(IFormView view, List<FileInfo> listFileInfo) {
        List<DraggableTreeConstant> nodeList = Lists.newArrayList();
        int index = 0;
        int invoiceIndex = 1;
        int attachIndex = 1;
        DraggableTreeConstant root = null;
        DraggableTreeConstant cover = null;
        DraggableTreeConstant invoice = null;
        DraggableTreeConstant attach = null;
        LinkedList<String> lastCoverNos = new LinkedList<>();
        boolean scanOtherCover = BdsConfigContant.scanOtherCover();
        boolean multiCover = BdsConfigContant.openMultiCover();

        // 返回数据结果与列表展示数据保持一致的排序
        listFileInfo = sortFileInfoList(listFileInfo);
        String cacheImageNo = getView().getPageCache().get("imageNo");

        // 批量查询发票数据
        Set<Long> invoiceFileIds = new HashSet<>();
        // Invoices of all files, child pages included, are loaded in one query; createNode looks
        // them up by file id in this map.
        collectInvoiceFileIds(listFileInfo, invoiceFileIds);
        Map<Long, DynamicObject> invoiceCache = batchQueryInvoiceByFileIds(invoiceFileIds);

        for (int i = 0; i < listFileInfo.size(); i++) {
            FileInfo fileInfo = listFileInfo.get(i);
            logger.info("convertNewTreeDate: {}", JSONObject.toJSONString(fileInfo));
            DraggableTreeConstant node = createNode(fileInfo, i, invoiceCache);
            String otherAttach = fileInfo.getOtherAttach();
            if (StringUtils.isNotEmpty(otherAttach)) {
                node.setTitle(otherAttach);
            }
            if (StringUtils.equals("cover", node.getFileType())) {
                // lastCoverNos receives every file's bill number, not only covers', so peekLast is
                // the previous file's bill number; a cover that follows its own bill's invoices is
                // therefore also added to the existing cover.
                if (multiCover && StringUtils.isNotEmpty(lastCoverNos.peekLast()) && StringUtils.equals(lastCoverNos.peekLast(), fileInfo.getBillNo()) && cover != null) {
                    // 根节点不变，封面使用原节点，子节点加入封面节点中
                    node.setStatus("");
                    node.setStatusDes("");
                    cover.addChildren(node);
                    continue;
                } else {
                    // 新封面二维码(第一个，或者与上一个二维码不一致的)
                    DraggableTreeConstant coverNode = createTitleNode(ResManager.loadKDString("封面", "AbstractScanFormPlugin_45", "imc-bds-formplugin"), "title", index++, node.getFileType());
                    coverNode.addChildren(node);
                    cover = coverNode;
                    // 根节点
                    DraggableTreeConstant rootNode = createTitleNode(node.getTitle(), "coverNo", index++, node.getFileType());
                    // 设置当前封面二维码的签收情况
                    buildCoverSignCount(rootNode, i, listFileInfo);
                    rootNode.addChildren(coverNode);
                    // 限制采集其他单据封面
                    if (!scanOtherCover && StringUtils.isNotEmpty(cacheImageNo) && !StringUtils.equals(fileInfo.getBillNo(), cacheImageNo)) {
                        rootNode.setStatus("13");
                        rootNode.setStatusDes(ResManager.loadKDString("不允许采集其他封面", "AbstractScanFormPlugin_46", "imc-bds-formplugin"));
                        node.setStatus("5");
                    } else if (lastCoverNos.contains(fileInfo.getBillNo()) || StringUtils.equals(node.getStatus(), "6")) {
                        // 重复采集
                        rootNode.setStatus("6");
                        rootNode.setStatusDes(ResManager.loadKDString("封面重复采集", "AbstractScanFormPlugin_47", "imc-bds-formplugin"));
                        BdsBillStatusEnum status = BdsBillStatusEnum.getStatus(getImageStatus(fileInfo));
                        String tips = "";
                        if (status != null) {
                            tips = status.getName();
                        }
                        rootNode.setFullStatusDes(ResManager.loadKDString("影像单据状态为【%1$s】，请勿重复采集。", "AbstractScanFormPlugin_48", "imc-bds-formplugin", tips));
                        node.setStatus("5");
                    } else if (StringUtils.equals(node.getStatus(), "7")) {
                        rootNode.setStatus("7");
                        rootNode.setStatusDes(ResManager.loadKDString("单据不存在", "AbstractScanFormPlugin_49", "imc-bds-formplugin"));
                        rootNode.setFullStatusDes(ResManager.loadKDString("待签收单据列表无当前单据数据，请确认单据业务单据状态是否为已提交状态。", "AbstractScanFormPlugin_50", "imc-bds-formplugin"));
                        node.setStatus("5");
                    } else if (StringUtils.equals(node.getStatus(), "11")) {
                        rootNode.setStatus("7");
                        rootNode.setStatusDes(ResManager.loadKDString("单据已作废", "AbstractScanFormPlugin_51", "imc-bds-formplugin"));
                        node.setStatus("5");
                    } else if (StringUtils.equals(node.getStatus(), "12")) {
                        // 该状态为编号重复，文件补充
                        rootNode.setStatus("12");
                        rootNode.setStatusDes(ResManager.loadKDString("编号重复，文件补充", "AbstractScanFormPlugin_52", "imc-bds-formplugin"));
                        node.setStatus("5");
                    }
                    // buildCoverTips runs last, so an entry in FileContant.COVER_TIPS_MAP for the
                    // node's status at that point overrides the root status set by the branches
                    // above.
                    buildCoverTips(rootNode, node, lastCoverNos, fileInfo);
                    nodeList.add(rootNode);
                    root = rootNode;
                    // A new root resets the category references and counters, so the next invoice
                    // and attachment open fresh categories numbered from 1.
                    invoice = null;
                    attach = null;
                    invoiceIndex = 1;
                    attachIndex = 1;
                }
            } else {
                // 没有封面情况
                String fileBillNo = fileInfo.getBillNo();
                // The cached image number takes precedence over the file's own bill number when
                // naming the root of files without a cover.
                if (StringUtils.isNotEmpty(cacheImageNo)) {
                    fileBillNo = cacheImageNo;
                }
                if (root == null) {
                    // A placeholder root is built first and replaced when a bill number is known;
                    // index then advances twice, so title ids skip one number.
                    DraggableTreeConstant rootNode = createTitleNode(noFindCoverNoTip(), "coverNo", index++, node.getFileType());
                    rootNode.setStatus("8");
                    rootNode.setStatusDes(ResManager.loadKDString("未识别出二维码", "AbstractScanFormPlugin_54", "imc-bds-formplugin"));
                    rootNode.setFullStatusDes(ResManager.loadKDString("未识别出二维码", "AbstractScanFormPlugin_54", "imc-bds-formplugin"));
                    if (StringUtils.isNotEmpty(fileBillNo)) {
                        rootNode = createTitleNode(fileBillNo, "coverNo", index++, node.getFileType());
                        buildCoverSignCount(rootNode, i, listFileInfo);
                    }
                    nodeList.add(rootNode);
                    root = rootNode;
                    invoice = null;
                    attach = null;
                }
                if (StringUtils.equals("invoice", node.getFileType())) {
                    if (StringUtils.isEmpty(otherAttach)) {
                        node.setTitle(ResManager.loadKDString("发票", "AbstractScanFormPlugin_55", "imc-bds-formplugin") + invoiceIndex++);
                    }
                    if (invoice == null) {
                        DraggableTreeConstant invoiceNode = createTitleNode(ResManager.loadKDString("发票", "AbstractScanFormPlugin_55", "imc-bds-formplugin"), "title", index++, node.getFileType());
                        root.addChildren(invoiceNode);
                        invoiceNode.setFileType("invoice");
                        invoice = invoiceNode;
                    }
                    // 发票错误处理
                    if (StringUtils.equals(node.getStatus(), "2") || StringUtils.equals(node.getStatus(), "4")) {
                        invoice.setErrorCount(invoice.getErrorCount() + 1);
                        invoice.setStatus("9");
                        invoice.setFullStatusDes(ResManager.loadKDString("%1$s张异常发票。", "AbstractScanFormPlugin_56", "imc-bds-formplugin", invoice.getErrorCount()));
                        invoice.setStatusDes(ResManager.loadKDString("发票影像异常", "AbstractScanFormPlugin_57", "imc-bds-formplugin"));

                        // 单据的异常要还原成异常
                        if (StringUtils.equals(root.getStatus(), "5") || StringUtils.equals(root.getStatus(), "9")) {
                            root.setErrorCount(root.getErrorCount() + 1);
                            root.setStatus("9");
                            root.setStatusDes(ResManager.loadKDString("单据影像异常", "AbstractScanFormPlugin_58", "imc-bds-formplugin"));
                            root.setFullStatusDes(ResManager.loadKDString("%1$s张异常文件。", "AbstractScanFormPlugin_59", "imc-bds-formplugin", root.getErrorCount()));
                        }
                    }
                    invoice.addChildren(node);
                }
                if (StringUtils.equals("attach", node.getFileType())) {
                    if (StringUtils.isEmpty(otherAttach)) {
                        node.setTitle(ResManager.loadKDString("附件", "AbstractScanFormPlugin_60", "imc-bds-formplugin") + attachIndex++);
                    }
                    if (attach == null) {
                        DraggableTreeConstant attachNode = createTitleNode(ResManager.loadKDString("附件", "AbstractScanFormPlugin_60", "imc-bds-formplugin"), "title", index++, node.getFileType());
                        root.addChildren(attachNode);
                        attachNode.setFileType("attach");
                        attach = attachNode;
                    }
                    // 附件错误处理
                    if (StringUtils.equals(node.getStatus(), "2") || StringUtils.equals(node.getStatus(), "4")) {
                        attach.setErrorCount(attach.getErrorCount() + 1);
                        attach.setStatus("9");
                        attach.setFullStatusDes(ResManager.loadKDString("%1$s张异常附件。", "AbstractScanFormPlugin_61", "imc-bds-formplugin", attach.getErrorCount()));
                        attach.setStatusDes(ResManager.loadKDString("附件影像异常", "AbstractScanFormPlugin_62", "imc-bds-formplugin"));

                        // 单据的异常要还原成异常
                        if (StringUtils.equals(root.getStatus(), "5") || StringUtils.equals(root.getStatus(), "9")) {
                            root.setErrorCount(root.getErrorCount() + 1);
                            root.setStatus("9");
                            root.setStatusDes(ResManager.loadKDString("单据影像异常", "AbstractScanFormPlugin_58", "imc-bds-formplugin"));
                            root.setFullStatusDes(ResManager.loadKDString("%1$s张异常文件。", "AbstractScanFormPlugin_59", "imc-bds-formplugin", root.getErrorCount()));
                        }
                    }
                    attach.addChildren(node);
                }
            }
            lastCoverNos.add(fileInfo.getBillNo());
        }
        logger.info("校验发票重复 修改缓存~");
        return nodeList;
    }

    /**
     * Builds the scan-upload-match tree, which groups consecutive files by bill number instead of
     * by covers. A new root starts when a file's bill number differs from the current root's
     * title; files without a bill number continue a placeholder root. The sequence b1, b1, empty,
     * b2 thus gives roots b1, placeholder, b2, and a bill number that comes back later gets a
     * second root. Each cover opens its own cover category unless multi-cover joins it to the
     * previous one.
     */
    private List<DraggableTreeConstant> convertNewTreeDateForScanUploadMatch(List<FileInfo> listFileInfo) {
        List<DraggableTreeConstant> nodeList = Lists.newArrayList();
        int index = 0;
        int invoiceIndex = 1;
        int attachIndex = 1;
        DraggableTreeConstant root = null;
        DraggableTreeConstant cover = null;
        DraggableTreeConstant invoice = null;
        DraggableTreeConstant attach = null;
        boolean multiCover = BdsConfigContant.openMultiCover();
        LinkedList<String> lastCoverNos = new LinkedList<String>();
        String tempBillNo = BillNoUtils.getTempBillNo();

        // 按文件ID批量预查询发票
        Set<Long> invoiceFileIds = new HashSet<>();
        collectInvoiceFileIds(listFileInfo, invoiceFileIds);
        Map<Long, DynamicObject> invoiceCache = batchQueryInvoiceByFileIds(invoiceFileIds);

        for (int i = 0; i < listFileInfo.size(); i++) {
            FileInfo fileInfo = listFileInfo.get(i);
            logger.info("convertNewTreeDate: {}", JSONObject.toJSONString(fileInfo));
            DraggableTreeConstant node = createNode(fileInfo, i, invoiceCache);
            String otherAttach = fileInfo.getOtherAttach();
            if (StringUtils.isNotEmpty(otherAttach)) {
                node.setTitle(otherAttach);
            }
            String fileBillNo = fileInfo.getBillNo();
            // Reads as: no root yet, or the bill number neither equals the root title nor is empty
            // under a placeholder root.
            boolean needCreateRoot = root == null || (!(StringUtils.isNotEmpty(fileBillNo)
                    && StringUtils.equals(root.getTitle(), fileBillNo))
                    && !(StringUtils.isEmpty(fileBillNo) && StringUtils.equals(root.getTitle(), noFindCoverNoTip())));
            if (needCreateRoot) {
                DraggableTreeConstant rootNode = createTitleNode(noFindCoverNoTip(), "coverNo", index++,
                        node.getFileType());
                rootNode.setStatus("8");
                rootNode.setStatusDes(ResManager.loadKDString("未识别出二维码",
                        "AbstractScanFormPlugin_54", "imc-bds-formplugin", new Object[0]));
                rootNode.setFullStatusDes(
                        ResManager.loadKDString("未识别出二维码。",
                                "AbstractScanFormPlugin_28", "imc-bds-formplugin", new Object[0]));

                if (StringUtils.isNotEmpty(fileBillNo)) {
                    rootNode = createTitleNode(fileBillNo, "coverNo", index++, node.getFileType());
                    buildCoverSignCount(rootNode, i, listFileInfo);
                    // Files under the temporary bill number are not checked for duplicates, so
                    // their root keeps the placeholder-free title and default status.
                    if (!tempBillNo.equals(fileBillNo)) {
                        // Order matters here. The duplicate-check status replaces the one
                        // createNode set, and buildCoverTips then reads it to pick the root's
                        // tips. A non-cover file gets its own status back afterwards.
                        String fileStatus = node.getStatus();
                        node.setStatus(repeatScanNo(fileBillNo));
                        buildCoverTips(rootNode, node, lastCoverNos, fileInfo);
                        if (!StringUtils.equals("cover", node.getFileType())) {
                            node.setStatus(fileStatus);
                        }
                    }
                }
                nodeList.add(rootNode);
                root = rootNode;
                // 重置发票/附件子节点引用，确保后续发票附件正确挂到新的根节点下
                invoice = null;
                attach = null;
                cover = null;
            }

            if (StringUtils.equals("cover", node.getFileType())) {
                // The multi-cover join only happens when a cover category already exists under
                // this root; otherwise a new one is created below.
                if (multiCover && StringUtils.isNotEmpty(lastCoverNos.peekLast())
                        && StringUtils.equals(lastCoverNos.peekLast(), fileInfo.getBillNo())) {
                    if (cover != null) {
                        node.setStatus("");
                        node.setStatusDes("");
                        cover.addChildren(node);
                        continue;
                    }
                }

                DraggableTreeConstant coverNode = createTitleNode(
                        ResManager.loadKDString("封面", "AbstractScanFormPlugin_45", "imc-bds-formplugin",
                                new Object[0]), "title", index++, node.getFileType());
                coverNode.addChildren(node);
                cover = coverNode;
                root.addChildren(coverNode);
            }
            if (StringUtils.equals("invoice", node.getFileType())) {
                if (StringUtils.isEmpty(otherAttach)) {
                    node.setTitle(ResManager.loadKDString("发票", "AbstractScanFormPlugin_55",
                            "imc-bds-formplugin", new Object[0]) + invoiceIndex++);
                }
                if (invoice == null) {
                    DraggableTreeConstant invoiceNode = createTitleNode(ResManager.loadKDString("发票",
                            "AbstractScanFormPlugin_55", "imc-bds-formplugin", new Object[0]),
                            "title", index++, node.getFileType());
                    root.addChildren(invoiceNode);
                    invoiceNode.setFileType("invoice");
                    invoice = invoiceNode;
                }
                if (StringUtils.equals(node.getStatus(), "2") || StringUtils.equals(node.getStatus(), "4")) {
                    invoice.setErrorCount(invoice.getErrorCount() + 1);
                    invoice.setStatus("9");
                    invoice.setFullStatusDes(invoice.getErrorCount() + "张异常发票。");
                    invoice.setStatusDes(ResManager.loadKDString("发票影像异常",
                            "AbstractScanFormPlugin_57", "imc-bds-formplugin", new Object[0]));
                    if (StringUtils.equals(root.getStatus(), "5") || StringUtils.equals(root.getStatus(), "9")) {
                        root.setErrorCount(root.getErrorCount() + 1);
                        root.setStatus("9");
                        root.setStatusDes(ResManager.loadKDString("单据影像异常",
                                "AbstractScanFormPlugin_58", "imc-bds-formplugin", new Object[0]));
                        root.setFullStatusDes(ResManager.loadKDString("%1$s张异常文件。",
                                "AbstractScanFormPlugin_59", "imc-bds-formplugin",
                                new Object[]{root.getErrorCount()}));
                    }
                }
                invoice.addChildren(node);
            }

            if (StringUtils.equals("attach", node.getFileType())) {
                if (StringUtils.isEmpty(otherAttach)) {
                    node.setTitle(ResManager.loadKDString("附件", "AbstractScanFormPlugin_60",
                            "imc-bds-formplugin", new Object[0]) + attachIndex++);
                }
                if (attach == null) {
                    DraggableTreeConstant attachNode = createTitleNode(ResManager.loadKDString("附件",
                            "AbstractScanFormPlugin_60", "imc-bds-formplugin", new Object[0]),
                            "title", index++, node.getFileType());
                    root.addChildren(attachNode);
                    attachNode.setFileType("attach");
                    attach = attachNode;
                }
                if (StringUtils.equals(node.getStatus(), "2") || StringUtils.equals(node.getStatus(), "4")) {
                    attach.setErrorCount(attach.getErrorCount() + 1);
                    attach.setStatus("9");
                    attach.setFullStatusDes(ResManager.loadKDString("%1$s张异常附件。",
                            "AbstractScanFormPlugin_61", "imc-bds-formplugin",
                            new Object[]{attach.getErrorCount()}));
                    attach.setStatusDes(ResManager.loadKDString("附件影像异常",
                            "AbstractScanFormPlugin_62", "imc-bds-formplugin", new Object[0]));
                    if (StringUtils.equals(root.getStatus(), "5") || StringUtils.equals(root.getStatus(), "9")) {
                        root.setErrorCount(root.getErrorCount() + 1);
                        root.setStatus("9");
                        root.setStatusDes(ResManager.loadKDString("单据影像异常",
                                "AbstractScanFormPlugin_58", "imc-bds-formplugin", new Object[0]));
                        root.setFullStatusDes(ResManager.loadKDString("%1$s张异常文件。",
                                "AbstractScanFormPlugin_59", "imc-bds-formplugin",
                                new Object[]{root.getErrorCount()}));
                    }
                }
                attach.addChildren(node);
            }

            lastCoverNos.add(fileInfo.getBillNo());
        }
        logger.info("校验发票重复 修改缓存~");
        return nodeList;
    }

    /**
     * Writes the root's summary line: how many files were collected for the bill and, when the
     * bill has invoices waiting to be signed, the counts from MatchService. Counting starts at the
     * root's first file and stops at the next cover with a different bill number, so extra covers
     * of the same bill are counted. For three files and counts [2,1,1] the text reads
     * (已采集3份影像。待签收发票2,已签收1,未签收1); with both parts empty it is "()".
     */
    private void buildCoverSignCount(DraggableTreeConstant rootNode, int index, List<FileInfo> listFileInfo) {
        String billScanTitleDes = "";
        String value = ImcConfigUtil.getValue("bds_config", "notBuildCoverScanCount");
        // Setting notBuildCoverScanCount to "1" leaves out the collected-file count.
        if (!"1".equals(value)) {
            String currentBillNo = getBillNo(listFileInfo.get(index));
            int scanCount = 0;
            for (int i = index; i < listFileInfo.size(); i++) {
                FileInfo fileInfo = listFileInfo.get(i);
                String tempBillNo = getBillNo(fileInfo);
                if ("cover".equals(fileInfo.getFileType()) && !currentBillNo.equals(tempBillNo)) {
                    break;
                }
                scanCount++;
            }

            billScanTitleDes = ResManager.loadKDString("已采集%1$s份影像",
                    "AbstractScanFormPlugin_91", "imc-bds-formplugin", new Object[]{scanCount});
        }
        int[] billSignCount = MatchService.getSignCount(rootNode.getTitle());

        String billSignTitleDes = "";
        if (billSignCount[0] > 0) {
            billSignTitleDes = ResManager.loadKDString("待签收发票%1$s,已签收%2$s,未签收%3$s",
                    "AbstractScanFormPlugin_63", "imc-bds-formplugin",
                    new Object[]{billSignCount[0], billSignCount[1], billSignCount[2]});
        }

        // The separator is added only when both parts are present.
        String douhao = (StringUtils.isEmpty(billScanTitleDes) || StringUtils.isEmpty(billSignTitleDes)) ? "" : "。";
        rootNode.setTitleDes("(" + billScanTitleDes + douhao + billSignTitleDes + ")");
    }

    /**
     * Returns "" for a null file or an empty bill number, so bill numbers can be compared with
     * equals safely.
     */
    private static String getBillNo(FileInfo fileInfo) {
        return Optional.ofNullable(fileInfo).map(FileInfo::getBillNo).filter(StringUtils::isNotEmpty).orElseGet(() ->
                "");
    }

    /**
     * Sets the root's status texts from FileContant.COVER_TIPS_MAP, keyed by the file node's
     * status. A bill number seen earlier first forces the node to "6". A table entry holds root
     * status, short text, full text with "imageStatusName" replaced by the bill's image status
     * name, and the new node status. Missing or empty values leave the current ones unchanged.
     */
    private void buildCoverTips(DraggableTreeConstant rootNode, DraggableTreeConstant node,
                                LinkedList<String> lastCoverNos, FileInfo fileInfo) {
        String rootStatus = null,
                rootStatusDes = null,
                rootFullStatusDes = null,
                nodeStatus = null;
        if (lastCoverNos.contains(fileInfo.getBillNo())) {
            node.setStatus("6");
        }
        String imageStatusName = Optional.ofNullable(BdsBillStatusEnum.getStatus(getImageStatus(fileInfo)))
                .map(BdsBillStatusEnum::getName).orElse("");
        String[] coverTips = FileContant.COVER_TIPS_MAP.get(node.getStatus());
        if (coverTips != null) {
            rootStatus = coverTips[0];
            rootStatusDes = coverTips[1];
            rootFullStatusDes = coverTips[2].replace("imageStatusName", imageStatusName);
            nodeStatus = coverTips[3];
        }
        Optional.ofNullable(rootStatus).ifPresent(rootNode::setStatus);
        Optional.ofNullable(rootStatusDes).ifPresent(rootNode::setStatusDes);
        Optional.ofNullable(rootFullStatusDes).filter(StringUtils::isNotEmpty).ifPresent(rootNode::setFullStatusDes);
        Optional.ofNullable(nodeStatus).filter(StringUtils::isNotEmpty).ifPresent(node::setStatus);
    }

    /**
     * Builds a bill or category node. Its id is "title" plus the running index, which is how
     * putCheckedId recognises and drops these nodes, and its status starts at "5", the normal
     * state that error roll-ups may replace.
     */
    private DraggableTreeConstant createTitleNode(String title, String type, int index, String titleType) {
        DraggableTreeConstant titleNode = new DraggableTreeConstant();
        titleNode.setTitle(title);
        titleNode.setItemType(type);
        titleNode.setId("title" + index);
        titleNode.setChildren(Lists.newArrayList());
        titleNode.setTitleType(titleType);
        titleNode.setStatus("5");
        return titleNode;
    }

    /**
     * Builds the display node for one file, child pages included, each child taking its position
     * among its siblings as index. The status comes from repeat() for covers and from deal_status
     * otherwise. Preview addresses depend on file type, extension and the preview settings,
     * followed by the angle, labels, details, name and rescan text. Subclasses add fields through
     * extTreeNodeAttribute.
     */
    private DraggableTreeConstant createNode(FileInfo fileInfo, int i, Map<Long, DynamicObject> invoiceCache) {
        DraggableTreeConstant treeData = new DraggableTreeConstant();
        List<DraggableTreeConstant> children = Optional.ofNullable(fileInfo.getChildren()).filter(CollUtils::isNotEmpty)
                .map(t -> Stream.iterate(0, ci -> ci + 1).limit(t.size())
                        .map(ci -> createNode(t.get(ci), ci, invoiceCache)).collect(Collectors.toList()))
                .orElseGet(ArrayList::new);
        treeData.setChildren(children);
        String fileType = fileInfo.getFileType();
        if (StringUtils.isNotEmpty(fileType)) {
            if (StringUtils.equals("invoice", fileType)) {
                setInvoiceIconUrl(fileInfo, treeData, invoiceCache);
            }
            if (StringUtils.equals("attach", fileType)) {
                setInvoiceOtherAttach(fileInfo, treeData);
            }
        }
        treeData.setItemType("file");
        if (StringUtils.equals("cover", fileInfo.getFileType())) {
            treeData.setTitle(fileInfo.getBillNo());
            treeData.setStatus(repeat(fileInfo));
        } else if (StringUtils.equals("invoice", fileInfo.getFileType())) {
            String status = treeData.getStatus();
            logger.info("createNode status:{}", status);
            // A status already present on an invoice node is kept; an empty one takes deal_status.
            if (StringUtils.isEmpty(status) && !StringUtils.equals(status, "22")) {
                treeData.setStatus(fileInfo.getDealStatus());
                logger.info("createNode dealStatus:{}", fileInfo.getDealStatus());
            }
            InvoiceTypeService.setScanDetail(fileInfo.getDetail());
        } else {
            treeData.setStatus(fileInfo.getDealStatus());
        }
        getStatusDes(treeData);
        treeData.setFileType(fileInfo.getFileType());
        treeData.setId("" + fileInfo.getFileId());
        String ext = fileInfo.getFileSuffix();
        // A missing suffix stays null and then matches no image extension, so such files are
        // treated as non-images.
        ext = ext == null ? ext : ext.toLowerCase();
        if (ScannerConstant.IMG_EXT_LIST.contains(ext) || StringUtils.isNotBlank(fileInfo.getSnapshotUrl())) {
            // 根据参数展示图片预览
            String scanPreviewDownUrl = BdsConfigContant.scanPreviewDownUrl();
            // scanPreviewDownUrl "1" uses download addresses for every previewable file, "2" only
            // for image extensions; otherwise previewByPlatform "1" shows the original through the
            // attachment preview, and anything else previews the compressed and snapshot images.
            if ((ScannerConstant.IMG_EXT_LIST.contains(ext) && "2".equals(scanPreviewDownUrl))
                    || "1".equals(scanPreviewDownUrl)) {
                // 使用下载地址预览
                treeData.setCompressUrl(UrlServiceUtils.getDownloadUrl(fileInfo.getCompressUrl()));
                treeData.setImgUrl(UrlServiceUtils.getDownloadUrl(fileInfo.getSnapshotUrl()));
            } else {
                if ("1".equals(ImcConfigUtil.getValue("bds_config", "previewByPlatform"))) {
                    // 使用平台附件预览原文件
                    treeData.setDisplayFlag("showOther");
                    treeData.setDocUrl(UrlServiceUtils.getAttachmentPreviewUrl(fileInfo.getFileUrl()));
                    treeData.setImgUrl(UrlServiceUtils.getDownloadUrl(fileInfo.getSnapshotUrl()));
                } else {
                    // 使用系统的文件服务获取地址，预览压缩图
                    treeData.setCompressUrl(UrlServiceUtils.getAttachmentPreviewUrl(fileInfo.getCompressUrl()));
                    treeData.setImgUrl(UrlServiceUtils.getAttachmentPreviewUrl(fileInfo.getSnapshotUrl()));
                }
            }
        }
        // 非图片的封面和附件使用原文件预览
        if ((StringUtils.equals("attach", fileType) || StringUtils.equals("cover", fileType))
                && !ScannerConstant.IMG_EXT_LIST.contains(ext)) {
            treeData.setDisplayFlag("showOther");
            treeData.setDocUrl(UrlServiceUtils.getAttachmentPreviewUrl(fileInfo.getFileUrl()));
        }
        // 设置 WPS 附件预览地址
        UrlServiceUtils.withWpsAttachmentPreviewUrl(treeData, fileInfo, ext);
        treeData.setExtName(ext);
        treeData.setAngle(getAngle(fileInfo));
        treeData.setLabelNum(fileInfo.getLabelNum());
        treeData.setDetail(fileInfo.getDetail());
        treeData.setFileName(fileInfo.getFileName());
        String rescanStatus = fileInfo.getRescanStatus();
        treeData.setRescanStatus(BdsFileConstant.getRescanStatusDes(rescanStatus));
        extTreeNodeAttribute(fileInfo, treeData, i);
        return treeData;
    } 

    /**
     * Works out a cover's status by trying to link its bill number to a bill. A KDException code
     * maps to a status: cancelled gives "7"; already submitted gives "12" when duplicate
     * submission is allowed for the bill, else "6"; not found gives "7" unless covers may be
     * submitted without a bill; scanning not allowed gives "16". Files with deal status "4" or
     * "2", and pages on the bds_supplement entity, keep their deal status without a lookup. Other
     * exception types propagate.
     */
    protected String repeat(FileInfo fileInfo) {
        if (!StringUtils.equals(fileInfo.getDealStatus(), "4") && !StringUtils.equals(fileInfo.getDealStatus(), "2")
                && !StringUtils.equals(this.getModel().getDataEntity(true).getDynamicObjectType().getName(),
                "bds_supplement")) {
            try {
                getFileCollectService().queryAndAddBillIdByNo(fileInfo.getBillNo(), false, getCurrentScanSpot());
            } catch (KDException e) {
                if (e.getErrorCode() == ErrorCodeContant.BILL_CANCEL) {
                    return "7";
                } else if (e.getErrorCode() == ErrorCodeContant.BILL_SUBMITED) {
                    if ("1".equals(ModeUtils.getAllowDuplicateSubmit(fileInfo.getBillNo()))) {
                        return "12";

                    }
                    return "6";
                } else if (e.getErrorCode() == ErrorCodeContant.BILL_NOTEXISTS
                        && !FileCollectService.noCoverSubmit()) {
                    return "7";
                } else if (e.getErrorCode() == ErrorCodeContant.BILL_SCAN_NOT_ALLOW) {
                    return "16";
                }
            }
            return fileInfo.getDealStatus();
        } else {
            return fileInfo.getDealStatus();
        }
    }

    /**
     * Same code-to-status mapping as repeat(), through getRepeatStatus, but returns "" when the
     * lookup succeeds. With the unit-test switch on, repeatStatus is also run for the number.
     */
    protected String repeatScanNo(String scanNo) {
        String repeatStatus = "";
        try {
            getFileCollectService().queryAndAddBillIdByNo(scanNo, false, getCurrentScanSpot());
        } catch (KDException e) {
            repeatStatus = getRepeatStatus(e, scanNo);
        }
        if (BdsConfigContant.isUnitTest()) {
            repeatStatus(scanNo);
        }
        return repeatStatus;
    }

    /**
     * Maps an exception code to a duplicate-check status: cancelled "7", submitted "6" or "12"
     * when duplicate submission is allowed, not found "7" unless covers may be submitted without a
     * bill, scanning not allowed "16", any other code "".
     */
    public static String getRepeatStatus(KDException e, String scanNo) {
        String repeatStatus = "";
        if (e.getErrorCode() == ErrorCodeContant.BILL_CANCEL) {
            repeatStatus = "7";
        }
        if (e.getErrorCode() == ErrorCodeContant.BILL_SUBMITED) {
            repeatStatus = "6";
            if ("1".equals(ModeUtils.getAllowDuplicateSubmit(scanNo))) {
                repeatStatus = "12";
            }
        }
        if (e.getErrorCode() == ErrorCodeContant.BILL_NOTEXISTS && !FileCollectService.noCoverSubmit()) {
            repeatStatus = "7";
        }
        if (e.getErrorCode() == ErrorCodeContant.BILL_SCAN_NOT_ALLOW) {
            repeatStatus = "16";

        }
        return repeatStatus;
    }

    /**
     * Builds one exception per listed code and passes each through getRepeatStatus, keeping no
     * result.
     */
    public static void repeatStatus(String imageNo) {
        ErrorCode[] errorCodeList = new ErrorCode[]{
                ErrorCodeContant.BILL_CANCEL, ErrorCodeContant.BILL_SUBMITED,
                ErrorCodeContant.BILL_NOTEXISTS, ErrorCodeContant.BILL_SCAN_NOT_ALLOW};
        Arrays.stream(errorCodeList).forEach(
                eMsg -> getRepeatStatus(new KDException(eMsg, new Object[0]), imageNo)
        );
    }

    /**
     * 获取当前扫描点
     *
     * @return
     */
    protected Long getCurrentScanSpot() {
        // Returns null when no scan spot is chosen, which the bill lookup receives as is.
        DynamicObject scanSpotObj = (DynamicObject) getModel().getValue("scan_spot");
        if (null == scanSpotObj)
            return null;
        return scanSpotObj.getLong("id");
    }


    /**
     * @param fileInfo 获取影像状态
     * @return
     */
    protected String getImageStatus(FileInfo fileInfo) {
        // Returns "" when no bill carries the file's bill number.
        String imageStatus = "";
        FileCollectService fileCollectService = getFileCollectService();
        DynamicObject dynamicObject = fileCollectService.queryBillByNo(fileInfo.getBillNo());
        if (dynamicObject != null) {
            imageStatus = dynamicObject.getString("image_status");
        }
        return imageStatus;
    }

    /**
     * Files of the current batch and bill (bill id 0 when none) from a new FileCollectService;
     * every tree build, check and reselection reads the files through here.
     */
    protected List<FileInfo> getFileInfo() {
        FileCollectService service = getFileCollectService();
        return service.queryFileByPageId(getBillId());
    }

    /**
     * A new service instance is made on every call, bound to the current batch number.
     */
    protected FileCollectService getFileCollectService() {
        return new FileCollectService(getBatchNo());
    }

    /**
     * The batch number comes from the page cache, then the show parameter batchNo, then a new UUID
     * without hyphens. It is written back every time, so it stays the same for the life of the
     * page.
     */
    protected String getBatchNo() {
        String pageId = getPageCache().get("batchNo");
        if (StringUtils.isBlank(pageId)) {
            pageId = (String) getView().getFormShowParameter().getCustomParam("batchNo");
        }
        if (StringUtils.isBlank(pageId)) {
            pageId = UUID.randomUUID().toString().replace("-", "").replace("#", "");
            logger.info("【影像采集】当前页面生成的pagetId：{}", pageId);
        }
        getPageCache().put("batchNo", pageId);
        return pageId;
    }

    /**
     * 获取父节点id
     *
     * @return
     */
    protected Long getBillId() {
        // 0 means no bill is attached or locked by this page.
        String billIdStr = getPageCache().get("billId");
        if (StringUtils.isNotBlank(billIdStr)) {
            return Long.parseLong(billIdStr);
        }
        return 0L;
    }

    /**
     * 获取当前选中的ID
     *
     * @return
     */
    protected String getSelectId() {
        // Falls back to "0" when nothing is selected, so callers never get null or blank.
        String treeNodeId = getPageCache().get("cacheSelectedIdKey");
        if (StringUtils.isBlank(treeNodeId)) {
            treeNodeId = "0";
        }
        return treeNodeId;
    }

    /**
     * 获取当前被选中的IDs
     *
     * @return
     */
    protected List<String> getCheckedId() {
        // The cached value is a JSON array of id strings written by putCheckedId; an empty list
        // means nothing is checked.
        String treeNodeIds = getPageCache().get("cacheCheckedIdKey");
        if (StringUtils.isNotBlank(treeNodeIds)) {
            return JSONArray.parseArray(treeNodeIds, String.class);
        }
        return Lists.newArrayList();
    }


    //设置状态字典项
    protected void getStatusDes(DraggableTreeConstant treeData) {
        // Looks up the node status in FileContant.STATUS_DES_MAP; unknown or null statuses give an
        // empty description.
        String status = treeData.getStatus();
        String statusDes = (String) FileContant.STATUS_DES_MAP.getOrDefault(status, "");
        treeData.setStatusDes(statusDes);
    }

    /**
     * 读取旋转角度的值
     */
    private int getAngle(FileInfo fileInfo) {
        // Once any rotation is cached, angles come from the cache only; a file missing from it
        // reads as 0.
        String idRotate = getView().getPageCache().get("cacheIdRotateKey");
        if (StringUtils.isNotBlank(idRotate)) {
            JSONObject idRotateJson = JSONObject.parseObject(idRotate);
            return idRotateJson.getIntValue(fileInfo.getFileId() + "");
        }
        //返回默认旋转角度
        return fileInfo.getRotationAngle();
    }

    /**
     * Counts bill roots whose status is one of the listed failure codes; category and file
     * statuses are not counted here.
     */
    private String showTips(List<DraggableTreeConstant> dtList) {
        String result = "";
        List<String> failTypeList = Lists.newArrayList("6", "8", "7", "9", "22");
        int fail = 0;
        for (DraggableTreeConstant node : dtList) {
            if (failTypeList.contains(node.getStatus())) {
                fail++;
            }
        }
        if (fail > 0) {
            result = ResManager.loadKDString("本次扫描采集单据中包含%1$s笔异常不可提交的单据", "AbstractScanFormPlugin_64",
                    "imc-bds-formplugin", fail);
        }
        return result;
    }

    /**
     * Extension point for subclasses; the default clears isMatch on every node.
     */
    protected void extTreeNodeAttribute(FileInfo fileInfo, DraggableTreeConstant draggableTreeConstant, int index) {
        draggableTreeConstant.setIsMatch("");
    }

    abstract JSONObject getTreeDatextParam(List<FileInfo> fileInfoList);

    /**
     * Runs when a batch finishes, in order: merge new pages, swap a replaced cover, drop the
     * one-shot insert position and supplement flag so the next upload starts clean, regroup
     * sequences by bill, reorder REG_SDJ pages, and finally reselect a remembered position so the
     * selection follows the final order.
     */
    void finishDo() {
        mergeFiles();
        // 判断是否为新上传的补扫换封
        handleSupplementCoverFile();
        clearUpdateId();
        clearIsSupplement();
        updateFileSeqByBillNo();
        sortOfSDJ();
        setFileCheckId();
    }

    /**
     * Completes a cover replacement started by setSupplementUpload. When both the new file id and
     * the replaced cover id are cached and both files are in the current list, the new file's data
     * goes to updateByFileInfo with the old file's id and sequence, and the new record is deleted.
     * Both cache entries are cleared whenever both ids were present.
     */
    private void handleSupplementCoverFile() {
        FileCollectService service = getFileCollectService();
        String newFileId = service.getNewFileId();
        String oldFileId = service.getReplaceCoverId();
        if (StringUtils.isNotEmpty(newFileId) && StringUtils.isNotEmpty(oldFileId)) {
            List<FileInfo> fileInfo = getFileInfo();

            if (!CollectionUtils.isEmpty(fileInfo)) {
                FileInfo newFile = fileInfo.stream().filter(v -> v.getFileId().equals(Long.parseLong(newFileId))).findFirst().orElse(null);
                FileInfo oldFile = fileInfo.stream().filter(v -> v.getFileId().equals(Long.parseLong(oldFileId))).findFirst().orElse(null);
                if (newFile != null && oldFile != null) {
                    service.updateByFileInfo(newFile, oldFile.getFileId(), oldFile.getFileSeq());
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bds_file"), new Object[]{newFile.getFileId()});
                }
            }
            service.removeNewFileId();
            service.removeReplaceCoverId();
        }
    }

    /**
     * Prepares a cover replacement: exactly one uploaded file and exactly one checked file, which
     * must be a cover. It sets is_supplement and update_id, which the next upload reads once, and
     * the replaced cover id, which handleSupplementCoverFile uses after the batch.
     */
    public boolean setSupplementUpload(Object[] urls) {
        if (urls == null) {
            getView().showTipNotification(ResManager.loadKDString("请上传文件", "AbstractScanFormPlugin_65",
                    "imc-bds-formplugin"));
            return false;
        }
        if (urls.length != 1) {
            getView().showTipNotification(ResManager.loadKDString("替换封面只允许选取一个文件", "AbstractScanFormPlugin_66",
                    "imc-bds-formplugin"));
            return false;
        }
        String checkedId = getOneCheckedId();
        if (checkedId == null)
            return false;
        boolean isCover = getFileCollectService().isCoverFile(Long.parseLong(checkedId));
        if (!isCover) {
            getView().showTipNotification(ResManager.loadKDString("请选择封面文件进行操作", "AbstractScanFormPlugin_67",
                    "imc-bds-formplugin"));
            return false;
        }
        getPageCache().put("is_supplement", "1");
        getPageCache().put("update_id", checkedId);
        getFileCollectService().cacheReplaceCoverId(checkedId);
        logger.info("采集页面替换封面，选择的id={}", checkedId);
        return true;
    }

    /**
     * Prepares a replacement scan of the checked files: none may be a cover, all must share one
     * type, and they must be consecutive in the sorted file list. The first id becomes the insert
     * position and all ids are cached for getReplaceUpload. With files [a,b,c,d], checking b and c
     * passes; checking b and d fails at c.
     */
    protected boolean setSupplementReplaceUpload() {
        // 获取当前勾选的文件
        List<DynamicObject> checkedFileList = getCheckedFileList();
        if (null == checkedFileList || checkedFileList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请勾选需要替扫的文件", "AbstractScanFormPlugin_68",
                    "imc-bds-formplugin"));
            return false;
        }
        Set<String> fileTypeSet = new HashSet<>(3);
        Long[] ids = new Long[checkedFileList.size()];
        // getCheckedFileList sorts by file_seq, so ids[0] is the earliest checked file and the
        // continuity check runs from it.
        for (int i = 0; i < checkedFileList.size(); i++) {
            ids[i] = checkedFileList.get(i).getLong("id");
        }
        for (DynamicObject file : checkedFileList) {
            String fileType = file.getString("file_type");
            fileTypeSet.add(fileType);
            if (fileType.equals("cover")) {
                getView().showTipNotification(ResManager.loadKDString("不允许替扫封面节点", "AbstractScanFormPlugin_69",
                        "imc-bds-formplugin"));
                return false;
            }
        }
        if (fileTypeSet.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不允许替扫多个不同类别的节点", "AbstractScanFormPlugin_70",
                    "imc-bds-formplugin"));
            return false;
        }
        int start = -1;
        // 寻找开始位置
        // 判断是否符合顺序
        List<FileInfo> fileInfo = sortFileInfoList0(getFileInfo());
        List<Long> fileIdList = fileInfo.stream().map(FileInfo::getFileId).collect(Collectors.toList());
        int idsize = ids.length;
        for (int i = 0; i < fileIdList.size(); i++) {
            if (start != -1) {
                if (i < start + idsize) {
                    if (!fileIdList.get(i).equals(ids[i - start])) {
                        getView().showTipNotification(ResManager.loadKDString("请选中连续的文件进行替扫", "AbstractScanFormPlugin_71",
                                "imc-bds-formplugin"));
                        return false;
                    }
                }
            } else {
                if (fileIdList.get(i).equals(ids[0])) {
                    start = i;
                }
            }
        }
        getPageCache().put("update_id", String.valueOf(ids[0]));
        String s = Arrays.stream(ids).map(String::valueOf).collect(Collectors.joining(","));
        cacheIsReplaceUpload(s);
        return true;
    }


    public void cacheIsReplaceUpload(String is) {
        getPageCache().put("isReplaceUpload", is);
    }

    /**
     * Returns the cached replacement ids once and removes them, so only the next upload replaces
     * files; null when nothing is cached.
     */
    public List<Long> getReplaceUpload() {
        String s = getPageCache().get("isReplaceUpload");
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        getPageCache().remove("isReplaceUpload");
        List<String> restoredList = Arrays.asList(s.split(","));
        List<Long> results = new ArrayList<>(restoredList.size());
        for (int i = 0; i < restoredList.size(); i++) {
            results.add(Long.parseLong(restoredList.get(i)));
        }
        return results;
    }

    /**
     * Read-once flag: the value is removed as soon as it is read, so only the first upload after
     * setSupplementUpload is a supplement.
     */
    boolean isSupplement() {
        String isSupplement = getPageCache().get("is_supplement");
        logger.info("是否为补改替换：{}", isSupplement);
        getPageCache().remove("is_supplement");
        return StringUtils.equals(isSupplement, "1");
    }

    void clearIsSupplement() {
        getPageCache().remove("is_supplement");
    }

    void clearHasCover() {
        getPageCache().remove("has_cover");
    }

    void setUploadPosition() {
        // Uses the selected node as the insert position; with nothing selected the position is
        // "0".
        String selectId = getSelectId();
        if (selectId == null) {
            return;
        }
        logger.info("添加文件到指定位置 {}", selectId);
        putUpdateId(selectId);
    }

    void putUpdateId(String updateId) {
        getPageCache().put("update_id", updateId);
    }

    /**
     * Read-once: returns the cached insert position and removes it, 0 when none, so a position
     * applies to a single upload.
     */
    long getUpdateId() {
        String updateId = getPageCache().get("update_id");
        logger.info("插入影像选中{}", updateId);
        getPageCache().remove("update_id");
        if (StringUtils.isBlank(updateId)) {
            updateId = "0";
        }
        return Long.parseLong(updateId);
    }

    void clearUpdateId() {
        getPageCache().remove("update_id");
    }

    /**
     * Add-scan takes precedence over rescan: "6" for add-scan, "7" for rescan, "0" for a normal
     * collection.
     */
    String getFileCollectNode() {
        if (isAddScan()) {
            return "6";
        }
        if (isMarkRescan()) {
            return "7";
        }
        return "0";
    }

    /**
     * 是否为补扫
     *
     * @return
     */
    protected boolean isAddScan() {
        String isAddScan = getPageCache().get("isAddScan");
        return "1".equals(isAddScan);
    }

    /**
     * 最后一次缓存的节点列表
     *
     * @param lastNodeList
     */
    void putLastNodeList(JSONArray lastNodeList) {
        getPageCache().put("last_cache_node", lastNodeList.toJSONString());
    }

    /**
     * 获取最后一次节点列表
     *
     * @return
     */
    List<DraggableTreeConstant> getLastNodeList() {
        // Returns an empty list when no tree has been rendered yet.
        String cacheNode = getPageCache().get("last_cache_node");
        List<DraggableTreeConstant> lastNodeList = Lists.newArrayListWithExpectedSize(0);
        if (StringUtils.isNotBlank(cacheNode)) {
            lastNodeList = JSONArray.parseArray(cacheNode, DraggableTreeConstant.class);
        }
        return lastNodeList;
    }

    /**
     * Flags that files were deleted and returns the id of the file after the last deleted one in
     * current order, wrapping to the first. With [a,b,c,d], deleting b and c gives "d"; deleting d
     * gives "a"; no match gives "".
     */
    protected String setDelete(List<Long> delList) {
        // 缓存一个数据表示已经删除过数据
        getPageCache().put("isDelete", "1");
        List<FileInfo> fileInfos = getFileInfo();
        for (int i = fileInfos.size() - 1; i >= 0; i--) {
            if (delList.contains(fileInfos.get(i).getFileId())) {
                if (fileInfos.size() - 1 == i) {
                    return fileInfos.get(0).getFileId() + "";
                } else {
                    return fileInfos.get(i + 1).getFileId() + "";
                }
            }
        }
        return "";
    }

    /**
     * After a delete the control is told once to show the selected node; the flag is then removed.
     */
    private void completeDelete(JSONObject controlParam) {
        String selectedId = getSelectId();
        String isDelete = getPageCache().get("isDelete");
        if (StringUtils.equals(isDelete, "1")) {
            controlParam.put("isDelete", true);
            controlParam.put("nextShowId", selectedId);
            getPageCache().remove("isDelete");
        }
    }

    /**
     * For REG_SDJ pages, rewrites file_seq so covers come before all other files. Up to 5000
     * non-deleted files load ordered by file_seq and pageno; the i-th gets t−i for covers and t+i
     * otherwise. For [c1, f, c2] that gives c1=t, f=t+1, c2=t−2, so the order becomes c2, c1, f.
     */
    private void sortOfSDJ() {
        // 来源为REG_SDJ时，重排file_seq，封面排在最前
        String eventCode = (String) getView().getFormShowParameter().getCustomParam("eventCode");
        if (StringUtils.isBlank(eventCode)) {
            return;
        }
        JSONObject params = EventCodeUtils.getParam4EventCode(eventCode);
        if (params == null) {
            return;
        }
        String resource = params.getString("resource");
        if (!StringUtils.equals("REG_SDJ", resource)) {
            return;
        }
        String pageId = FileCollectUtils.getPageId(params);

        QFilter filter = new QFilter("pageid", "=", pageId);
        QFilter delStatusQf = new QFilter("delete_status", "=", "0");

        DynamicObject[] loads = BusinessDataServiceHelper.load("bds_file",
                "id,file_seq,file_type", new QFilter[]{filter, delStatusQf},
                "file_seq,pageno", 5000);
        long mill = System.currentTimeMillis();
        for (int i = 0; i < loads.length; i++) {
            String fileType = loads[i].getString("file_type");
            if (StringUtils.equals(fileType, "cover")) {
                loads[i].set("file_seq", mill - i);
            } else {
                loads[i].set("file_seq", mill + i);
            }
        }
        SaveServiceHelper.save(loads);
    }

    /**
     * Remembers the position of a file, not its id, because the file shown at that position after
     * reprocessing may be a different record.
     */
    protected void setFileIndexCache(List<FileInfo> fileInfoList, Long fileId) {
        if (CollectionUtils.isEmpty(fileInfoList)) {
            return;
        }
        for (int i = 0; i < fileInfoList.size(); i++) {
            FileInfo info = fileInfoList.get(i);
            if (info.getFileId().equals(fileId)) {
                getPageCache().put("fileIndex", String.valueOf(i));
                return;
            }
        }
    }


    /**
     * Checks and selects whatever file is at the remembered position. The position is cleared only
     * when the list is long enough; otherwise it waits for a later finish.
     */
    private void setFileCheckId() {
        String fileIndex = getPageCache().get("fileIndex");
        if (StringUtils.isEmpty(fileIndex)) {
            return;
        }

        int index = Integer.parseInt(fileIndex);
        List<FileInfo> resultList = getFileInfo();
        if (resultList.size() > index) {
            Long id = resultList.get(index).getFileId();
            // 缓存checkId
            JSONArray array = new JSONArray();
            array.add(id);
            putCheckedId(array.toJSONString());
            putSelectId(String.valueOf(id));
            getPageCache().remove("fileIndex");
        }
    }

	/**
	 * 根据发票类型获取对应图标地址
	 *
	 * @param invoiceType 发票类型
	 * @return 图标地址
	 */
	private String getInvoiceTypeUrl(Long invoiceType) {
		DynamicObject obj = InvoiceTypeService.getById(invoiceType);
		if (obj != null) {
			String iconUrl = obj.getString("icon_url");
			if (StringUtils.isNotEmpty(iconUrl)) {
				return iconUrl;
			}
		}
		String url = null;

		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_dzfp.png";
		} else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdp.png";
		} else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdz.png";
		} else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_zhipiao.png";
		} else if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_zhuanpiao.png";
		} else if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_jp.png";
		} else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_txf.png";
		} else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_jdp.png";
		} else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_djc.png";
		} else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_esc.png";
		} else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_hcp.png";
		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_fjp.png";
		} else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_kyp.png";
		} else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_lcp.png";
		} else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_dsp.png";
		} else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_dep.png";
		} else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_glgq.png";
		} else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_gzsfp.png";
		} else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_hg.png";
		} else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_hcp.png";
		} else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_cz.png";
		} else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_hwfp_2.png";
		} else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_hwsj.png";
		} else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdhk.png";
		} else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdtl.png";
		} else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_qtp.png";
		} else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdesc.png";
		} else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdjdc.png";
		} else if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdtxf.png";
		}
		return url;
	}

	/**
	 * 根据发票类型设置对应图标地址
	 *
	 * @param fileInfo FileInfo
	 * @param treeData DraggableTreeConstant
	 */
	private void setInvoiceIconUrl(FileInfo fileInfo, DraggableTreeConstant treeData, Map<Long, DynamicObject> invoiceCache) {
		Long fileId = fileInfo.getFileId();
		if (fileId != null) {
			DynamicObject invoiceObject = invoiceCache.get(fileId);
			if (invoiceObject != null){
				String invoiceJsonTag = invoiceObject.getString("invoice_json_tag");
				String salerTaxNo = invoiceObject.getString("saler_tax_no");
				String buyerTaxNo = invoiceObject.getString("buyer_tax_no");
				logger.info("setInvoiceIconUrl invoiceJsonTag{}", invoiceJsonTag);
				if (StringUtils.isNotEmpty(invoiceJsonTag)) {
					JSONObject jsonObject = JSONObject.parseObject(invoiceJsonTag);
					Long invoiceType = null;
					try {
						invoiceType = jsonObject.getLong("invoiceType");
					} catch (Exception e) {
						logger.info("setInvoiceIconUrl 转换异常{}", e);
					}
					String invoiceTypeUrl = getInvoiceTypeUrl(invoiceType);
					if (StringUtils.isNotEmpty(invoiceTypeUrl)) {
						List<String> iconList = treeData.getIconList();
						if(CollectionUtils.isEmpty(iconList)){
							iconList = new ArrayList<>();
						}
						String domainContextUrl = UrlService.getDomainContextUrl();
						iconList.add(domainContextUrl + invoiceTypeUrl);
						String innerTaxS = ImageQueryService.getInnerTaxS();
						boolean innerFlag = ImageQueryService.judgeInnerInvoice(innerTaxS, new String[]{salerTaxNo, buyerTaxNo});
						boolean needJudgeInnerInvoiceType = needJudgeInnerInvoiceType(invoiceType);
						logger.info("检查是否内部交易发票 {} {} {} {} {}", innerTaxS, salerTaxNo, buyerTaxNo, innerFlag, needJudgeInnerInvoiceType);
						if(needJudgeInnerInvoiceType && innerFlag){
							iconList.add(domainContextUrl + "/kingdee/imc/images/pc/icons/label/fpy_inner_invoice.png");
						}
						treeData.setIconList(iconList);
					}
				}
			}
		}
	}

	/**
	 * 递归收集所有发票类型文件的fileId
	 */
	private void collectInvoiceFileIds(List<FileInfo> fileInfoList, Set<Long> fileIds) {
		if (CollectionUtils.isEmpty(fileInfoList)) {
			return;
		}
		for (FileInfo fileInfo : fileInfoList) {
			if (StringUtils.equals("invoice", fileInfo.getFileType()) && fileInfo.getFileId() != null) {
				fileIds.add(fileInfo.getFileId());
			}
			collectInvoiceFileIds(fileInfo.getChildren(), fileIds);
		}
	}

	/**
	 * 批量查询发票数据并返回以fileId为key的Map
	 */
	private Map<Long, DynamicObject> batchQueryInvoiceByFileIds(Set<Long> fileIds) {
		// One record is kept per file id; if a file has several invoice records, the last one
		// loaded wins.
		Map<Long, DynamicObject> resultMap = new HashMap<>();
		if (CollectionUtils.isEmpty(fileIds)) {
			return resultMap;
		}
		QFilter qFilter = new QFilter("fileid", "in", fileIds);
		DynamicObject[] invoiceObjects = BusinessDataServiceHelper.load("bds_invoice", "fileid,invoice_json_tag,saler_tax_no,buyer_tax_no", new QFilter[] { qFilter });
		if (invoiceObjects != null) {
			for (DynamicObject obj : invoiceObjects) {
				Long fileid = obj.getLong("fileid");
				resultMap.put(fileid, obj);
			}
		}
		return resultMap;
	}

	/**
	 * 是否需要判断内部交易发票类型
	 * @param invoiceType
	 * @return
	 */
	private static boolean needJudgeInnerInvoiceType(Long invoiceType) {
		return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType);
	}

	/**
	 * 设置其它附件的附件类型名称
	 *
	 * @param fileInfo   FileInfo
	 * @param treeData DraggableTreeConstant
	 */
	private void setInvoiceOtherAttach(FileInfo fileInfo, DraggableTreeConstant treeData) {
		// Falls back to the generic attachment label when the file has no category name.
		String otherAttach = fileInfo.getOtherAttach();
		if (StringUtils.isNotEmpty(otherAttach)) {
			treeData.setAttachTypeName(otherAttach);
		} else {
			treeData.setAttachTypeName(ResManager.loadKDString("附件", "AbstractScanFormPlugin_60", "imc-bds-formplugin"));
		}
	}

	private DynamicObject loadBdsFile(Long id) {
		DynamicObject[] objs = BusinessDataServiceHelper.load(Collections.singletonList(id).toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bds_file"));
		if (objs == null || objs.length == 0) {
			return null;
		}
		return objs[0];
	}

	/**
	 * 重复发票提示次数
	 * @return 配置的次数，未配置时为1
	 */
	private int repeatCountLimit(Long invoiceType) {
		// The limit comes from repeat_count_limit; a missing value gives 1, and a non-numeric
		// value makes Integer.parseInt throw.
		String val = ImcConfigUtil.getValue("bds_config", "repeat_count_limit");
		if (val != null) {
			return Integer.parseInt(val);
		}
		return 1;
	}

	/**
	 * Ids of the invoice files in the list, in list order; other types are skipped.
	 */
	public List<Long> getFileIdList(List<FileInfo> listFileInfo) {
		List<Long> list = new ArrayList<>();
		if(CollectionUtils.isEmpty(listFileInfo)) {
			return list;
		}
		for(int i=0;i<listFileInfo.size();i++) {
			FileInfo fileInfo=listFileInfo.get(i);
			String fileType = fileInfo.getFileType();
			//非发票不校验
			if(!"invoice".equals(fileType)) {
				continue;
			}
			Long fieldId=fileInfo.getFileId();
			list.add(fieldId);
		}
		return list;
	}

	/**
	 * 是否开启价税分离发票重复校验
	 * @return true 开启校验, false不开启校验
	 */
	private boolean isOpenRepeatInv() {
		String innerConfig = ImcConfigUtil.getValue("bds_config", "inner_invoice_deal_set");

		String repeatConfig = ImcConfigUtil.getValue("bds_config", "invoice_repeat_set");
		//关闭内部交易发票处理,无论发票重不重复都不提示
		if (!StringUtils.equalsAny(innerConfig, "1", "2")) {
			return false;
		}
		//已配置且不为0时不校验
		if (StringUtils.isNotBlank(repeatConfig) && !StringUtils.equals(repeatConfig, "0")) {
			return false;
		}
		return true;
	}

	//根据image k2 工作流单据编号查询K2公司名称
	private String queryCompanyNameByK2(String imageNo) {
		// Reads the company name for an image number from the image-platform service.
		return new ImagePlatformK2ServiceImpl().getK2CompanyNameByBillNum(imageNo).getString("companyName");
	}

	/**
	 * True when at least one file is a cover.
	 */
	public boolean checkBillCoverNumer(List<FileInfo> fileList) {
		int coverNum = 0;
		for(FileInfo info : fileList){
			if(info.getFileType().equals("cover"))
				coverNum += 1;
		}
		if(coverNum > 0)
			return true;
		else
			return false;
	}

	/**
	 * Builds a message listing inner-trade invoices of this bill that have already been used
	 * elsewhere. It returns "" when the check is off, and the lookup error text when inner tax
	 * numbers are missing or the bill cannot be resolved. First the invoices of the page's invoice
	 * files are checked both within the page and against other bills. Then, unless
	 * closeRepeatNotBillInvoice2 is "1", the invoices linked to the bill itself are checked
	 * against other bills. A type-number-code key stops one invoice being reported twice, and one
	 * line is added per invoice with findings.
	 */
	public String checkRepeatInvoice(String imageNo, List<FileInfo> fileList) {
		StringBuilder tip = new StringBuilder();
		if (!isOpenRepeatInv()) {
			return "";
		}
		// repeatNotBillInvoice "1" turns off the search in bill-linked invoices inside
		// matchInvoiceByCodeAndNo2.
		boolean repeatBillInvoice =  !"1".equals(ImcConfigUtil.getValue("bds_config", "repeatNotBillInvoice"));
		String innerTaxS = ImageQueryService.getInnerTaxS();
		if (StringUtils.isBlank(innerTaxS)) {
			return "EAS内部交易税号查询接口调用失败";
		}
		List<Long> fileIdList = getFileIdList(fileList);
		//查询当前单据信息
		JSONObject curOrg = getOrgByBillNo(imageNo);
		if(StringUtils.isNotBlank(curOrg.getString("errorDes"))){
			return curOrg.getString("errorDes");
		}
		// 获取需要校验重复的内部交易发票信息
		Set<String> repeatContain = new HashSet<>(fileList.size());
		for (FileInfo fileInfo : fileList) {
			String fileType = fileInfo.getFileType();
			if (!StringUtils.equals("invoice", fileType)) {
				continue;
			}
			Long fileId = fileInfo.getFileId();
			DynamicObject[] bdsInvoices = queryBdsInvoiceByFileId(fileId);
			for (DynamicObject bdsInvoice : bdsInvoices) {
				String invoiceJsonTag = bdsInvoice.getString("invoice_json_tag");
				String salerTaxNo = bdsInvoice.getString("saler_tax_no");
				String buyerTaxNo = bdsInvoice.getString("buyer_tax_no");
				String invoiceCode = bdsInvoice.getString("invoice_code");
				String invoiceNo = bdsInvoice.getString("invoice_no");

				JSONObject jsonObject = JSONObject.parseObject(invoiceJsonTag);
				if (jsonObject == null) {
					continue;
				}
				Long invoiceType = jsonObject.getLong("invoiceType");
				boolean isInnerInvoice = ImageQueryService.judgeInnerInvoice(innerTaxS, new String[]{salerTaxNo, buyerTaxNo});
				logger.info("是否内部交易发票 {},{} ,{}, {}", salerTaxNo, buyerTaxNo, isInnerInvoice, invoiceType);
				if (isInnerInvoice && (repeatFromCode(invoiceType) || repeatFromNoAndCode(invoiceType))) {
					// The key marks this invoice as checked so the second pass skips it.
					repeatContain.add(invoiceType + "-" + invoiceNo + "-" + invoiceCode);
					StringBuilder repeatMsgRet = readMatchRet(imageNo, invoiceNo, invoiceCode,
							matchInvoiceByCodeAndNo1(fileIdList, invoiceCode, invoiceNo, curOrg, invoiceType),
							matchInvoiceByCodeAndNo2(fileIdList, invoiceCode, invoiceNo, curOrg, invoiceType, repeatBillInvoice));
					if (repeatMsgRet.length() != 0) {
						tip.append(repeatMsgRet).append(ViewUtil.LINE_SEPARATOR);
					}
				}
			}
		}
		logger.info("需要校验重复采集的发票 {}", repeatContain);
		if(!"1".equals(ImcConfigUtil.getValue("bds_config", "closeRepeatNotBillInvoice2"))) {
			//重复采集，但未关联单据发票
			List<JSONObject> billInvJsonList = queryBdsBillInvoiceByBillId(curOrg.getLongValue("billId"));
			for (JSONObject billInvJson : billInvJsonList) {
				InputInvoiceTypeEnum invoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(billInvJson.getString("invoiceType"));
				// An unknown type becomes 0, which is in neither type group, so the invoice is
				// skipped.
				Long invoiceType = Optional.ofNullable(invoiceTypeEnum).map(InputInvoiceTypeEnum::getCode).orElseGet(() -> 0L);
				String invoiceNo = billInvJson.getString("invoiceNo");
				String invoiceCode = billInvJson.getString("invoiceCode");
				String salerTaxNo = billInvJson.getString("salerTaxNo");
				String buyerTaxNo = billInvJson.getString("buyerTaxNo");
				boolean already = repeatContain.contains(invoiceType + "-" + invoiceNo + "-" + invoiceCode);
				boolean isInnerInvoice = ImageQueryService.judgeInnerInvoice(innerTaxS, new String[]{salerTaxNo, buyerTaxNo});
				logger.info("是否内部交易发票 {},{} ,{}, {}, {]", salerTaxNo, buyerTaxNo, isInnerInvoice, invoiceType, already);
				if (!already && isInnerInvoice && (repeatFromCode(invoiceType) || repeatFromNoAndCode(invoiceType))) {
					repeatContain.add(invoiceType + "-" + invoiceNo + "-" + invoiceCode);
					StringBuilder repeatMsgRet = readMatchRet(imageNo, invoiceNo, invoiceCode,
							"",
							matchInvoiceByCodeAndNo2(fileIdList, invoiceCode, invoiceNo, curOrg, invoiceType, repeatBillInvoice));
					if (repeatMsgRet.length() != 0) {
						tip.append(repeatMsgRet).append(ViewUtil.LINE_SEPARATOR);
					}
				}
			}
		}
		return tip.toString();
	}

	/**
	 * 单据匹配检测结果拼接成提示信息
	 * 
	 * @param billNo
	 * @param invoiceNo
	 * @param invoiceCode
	 * @param match1Ret
	 * @param match2Ret
	 */
	private StringBuilder readMatchRet(String billNo, String invoiceNo, String invoiceCode, String match1Ret,
			List<JSONObject> match2Ret) {
		StringBuilder ret = new StringBuilder();
		if (StringUtils.isBlank(match1Ret) && match2Ret.isEmpty()) {
			return ret;
		}
		if (StringUtils.isNotBlank(match1Ret)) {
			ret.append(match1Ret);
		}

		StringBuilder billnos = new StringBuilder();
		StringBuilder orgs = new StringBuilder();
		for (JSONObject jsonObj : match2Ret) {
			String imageNo = jsonObj.getString("imageNo");
			String orgName = jsonObj.getString("orgName");

			if (StringUtils.isNotEmpty(imageNo)) {
				if (billnos.length() != 0) {
					billnos.append("、");
					orgs.append("、");
				}
				billnos.append("封面编号").append(imageNo);

				orgs.append(orgName);
			}
		}

		if (billnos.length() != 0) {
			ret.append("封面编号").append(billNo).append("下面的内部交易发票（发票号码：").append(invoiceNo).append("，发票代码：")
					.append(invoiceCode).append("）已经在").append(billnos).append("里被").append(orgs).append("使用过");
		}

		return ret;
	}

	/**
	 *
	 * 根据fileid查询
	 *
	 * @param fileId
	 */
	private DynamicObject[] queryBdsInvoiceByFileId(Long fileId) {
		// Loads every invoice record of the file with the fields the repeat check reads.
		QFilter qFilter = new QFilter("fileid", "=", fileId);

		DynamicObject[] invoices = BusinessDataServiceHelper.load("bds_invoice",
				"saler_tax_no,buyer_tax_no,invoice_code,invoice_no,invoice_json_tag,match_status",
				new QFilter[] { qFilter });
		return invoices;
	}

	/**
	 *
	 * 根据billid查询bdsBillInvoice
	 *
	 * @param billId
	 * @return 发票json列表
	 */
	private List<JSONObject> queryBdsBillInvoiceByBillId(long billId) {
		// A bill id of 0 returns no invoices; records without a JSON tag are skipped.
		List<JSONObject> invJsonList = new ArrayList<>(8);

		if (billId == 0) {
			return invJsonList;
		}
		QFilter qFilter = new QFilter("billid", "=", billId);

		DynamicObjectCollection billInvoiceColl = QueryServiceHelper.query("bds_bill_invoice", "invoice_json_tag",
				qFilter.toArray());
		for (DynamicObject invObj : billInvoiceColl) {
			String jsonTag = invObj.getString("invoice_json_tag");
			if (StringUtils.isNotEmpty(jsonTag)) {
				invJsonList.add(JSONObject.parseObject(jsonTag));
			}
		}

		return invJsonList;
	}

	/**
	 * Types identified by invoice code plus number; repeats are matched on both.
	 */
	private boolean repeatFromNoAndCode(Long invoiceType) {
		return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType);
	}

	/**
	 * Types identified by number alone; repeats are matched without the code.
	 */
	private boolean repeatFromCode(Long invoiceType) {
		return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType);
	}

	/**
	 * 业务用：此次上传里查看
	 * 
	 * @param fileIdList  文件id列表
	 * @param invoiceCode
	 * @param invoiceNo
	 */
	private String matchInvoiceByCodeAndNo1(List<Long> fileIdList, String invoiceCode, String invoiceNo,
			JSONObject curOrgName, Long invoiceType) {
		String ret = "";
		QFilter invoicecodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		QFilter invoicenoFilter = new QFilter("invoice_no", "=", invoiceNo);
		QFilter delFilter = new QFilter("delete_status", "=", "0");
		QFilter fileIdInFilter = new QFilter("fileid", "in", fileIdList);

		logger.info("发票代码:{} 发票号码: {} {}", invoiceCode, invoiceNo, fileIdList);
		QFilter[] qFilters;
		if (repeatFromNoAndCode(invoiceType)) {
			qFilters = new QFilter[] { invoicecodeFilter, invoicenoFilter, delFilter, fileIdInFilter };
		} else {
			qFilters = new QFilter[] { invoicenoFilter, delFilter, fileIdInFilter };
		}

		DynamicObject[] idObjects = BusinessDataServiceHelper.load("bds_invoice", "id", qFilters);
		if (idObjects != null && idObjects.length > 1) {
			logger.info("检测发票重复情况1:发票代码:" + invoiceCode + "，发票号码:" + invoiceNo + "，检测结果:重复 返回true~");
			ret = "内部交易发票同页面重复采集";
		}

		return ret;
	}

	/**
	 * 扫描用：与df的发票
	 * 
	 * @param fileIdList
	 * @param invoiceCode
	 * @param invoiceNo
	 * @param repeatBillInvoice
	 * @return 发票封面编号、被谁使用过的。
	 */
	private List<JSONObject> matchInvoiceByCodeAndNo2(List<Long> fileIdList, String invoiceCode, String invoiceNo,
			JSONObject curOrg, Long invoiceType, boolean repeatBillInvoice) {
		ArrayList<JSONObject> ret = new ArrayList<>(1);
		ArrayList<JSONObject> tempRet = new ArrayList<>(1);
		QFilter invoicecodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		QFilter invoicenoFilter = new QFilter("invoice_no", "=", invoiceNo);
		QFilter delFilter = new QFilter("delete_status", "=", "0");

		QFilter fileIdNotInFilter = new QFilter("fileid", "not in", fileIdList);
		logger.info("发票代码:{} 发票号码: {} {}", invoiceCode, invoiceNo, fileIdList);
		// 发票重复次数限制
		int limit = repeatCountLimit(invoiceType);

		QFilter[] qFilters2;
		QFilter[] qFilters3;
		if (repeatFromNoAndCode(invoiceType)) {
			qFilters2 = new QFilter[] { invoicecodeFilter, invoicenoFilter, delFilter, fileIdNotInFilter };
			qFilters3 = new QFilter[] { invoicecodeFilter, invoicenoFilter };
		} else {
			qFilters2 = new QFilter[] { invoicenoFilter, delFilter, fileIdNotInFilter };
			qFilters3 = new QFilter[] { invoicenoFilter };
		}
		DynamicObject[] fileIdObjects = BusinessDataServiceHelper.load("bds_invoice", "fileid", qFilters2);
		logger.info("matchInvoiceByCodeAndNo fileIdObjects.length:{}", fileIdObjects.length);
		for (DynamicObject fileIdObject : fileIdObjects) {
			long fileid = fileIdObject.getLong("fileid");
			DynamicObject fileObject = loadBdsFile(fileid);
			if (fileObject == null) {
				continue;
			}
			long billid = fileObject.getLong("billid");
			long file_parentid = fileObject.getLong("file_parentid");
			String file_type = fileObject.getString("file_type");

			if (file_parentid == 0 && !(0 == billid) && StringUtils.equals(file_type, "invoice")) {
				JSONObject bill = getBillOrgById(billid);
				logger.info(
						"检测发票重复情况2:invoiceCode{} invoiceNo{} billid{} curOrgName{} bill{} fileid{}", invoiceCode,
						invoiceNo, billid, curOrg, bill, fileid);
				// 重复次数未用完且组织不同时，暂不计为重复
				if (limit > 0 && isDiffOrg(bill, curOrg)) {
					limit--;
					tempRet.add(bill);
				} else if (!sameImageNo(bill, curOrg)) {
					ret.add(bill);
				}
			}
		}

		// Bill links are searched without a deletion filter, and bills already collected or with
		// the current image number are skipped.
		if (repeatBillInvoice) {
			DynamicObjectCollection billInvoiceObjs = QueryServiceHelper.query("bds_bill_invoice", "billid",
					qFilters3);
			for (DynamicObject billInvoiceObj : billInvoiceObjs) {
				long billid = billInvoiceObj.getLong("billid");
				if (billid > 0) {
					JSONObject bill = getBillOrgById(billid);
					if (bill.isEmpty()) {
						continue;
					}
					if (sameImageNo(curOrg, bill, ret, tempRet)) {
						continue;
					}
					// 重复次数未用完且组织不同时，暂不计为重复
					if (limit > 0 && isDiffOrg(bill, curOrg)) {
						limit--;
						tempRet.add(bill);
					} else {
						ret.add(bill);
					}
				}
			}
		}

		if (!ret.isEmpty()) {
			ret.addAll(tempRet);
		}

		return ret;
	}

	/**
	 * 封面编号是否与当前单据或已收集的单据相同并且开关未关闭
	 *
	 * @param curOrg
	 * @param ret
	 * @param tempRet
	 */
	private boolean sameImageNo(JSONObject curOrg, JSONObject bill, ArrayList<JSONObject> ret, ArrayList<JSONObject> tempRet) {
		if (sameImageNo(bill, curOrg)) {
			return true;
		}
		for(JSONObject retBill : ret) {
			if (sameImageNo(bill, retBill)) {
				return true;
			}
		}
		for (JSONObject tempBill : tempRet) {
			if (sameImageNo(bill, tempBill)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 封面编号是否相同并且开关未关闭
	 *
	 * @param bill
	 * @param curOrg
	 */
	public boolean sameImageNo(JSONObject bill, JSONObject curOrg) {
		// Two missing image numbers also count as equal. Setting repeat_same_image_no_close to "1"
		// turns this off, so bills with the same number are reported.
		String imageNo = bill.getString("imageNo");
		String curImageNo = curOrg.getString("imageNo");
		if (StringUtils.equals(imageNo, curImageNo) ){
			return !"1".equals(ImcConfigUtil.getValue("bds_config", "repeat_same_image_no_close"));
		}
		return false;
	}

	/**
	 * True when the other bill failed signing or re-signing and has a different image number from
	 * the current one.
	 */
	protected boolean failBill(JSONObject curOrg, JSONObject bill) {
		String imageStatus = curOrg.getString("imageStatus");
		String curimageNo = curOrg.getString("imageNo");
		String imageNo = bill.getString("imageNo");
		String status = bill.getString("imageStatus");
		return (StringUtils.equals(status, BdsBillStatusEnum.STATUS_SIGN_FAIL.getStatus())
				|| StringUtils.equals(status, BdsBillStatusEnum.STATUS_RE_SIGN_FAIL.getStatus()))
				&& !StringUtils.equals(curimageNo, imageNo);

	}

	/**
	 * False when either organisation name is missing, so an unknown organisation never uses up the
	 * allowance.
	 */
	private boolean isDiffOrg(JSONObject bill, JSONObject curOrg) {
		String curOrgName = curOrg.getString("orgName");
		if (bill == null || StringUtils.isEmpty(bill.getString("orgName")) || StringUtils.isEmpty(curOrgName)) {
			logger.info("不同组织判断false {} {}", bill, curOrgName);
			return false;
		}
		return !StringUtils.equals(bill.getString("orgName"), curOrgName);

	}

	/**
	 * Returns an empty object for a null or 0 id or an unknown bill; orgName may be null when the
	 * organisation is not found.
	 */
	private JSONObject getBillOrgById(Long billId) {
		JSONObject ret = new JSONObject();
		if (billId == null || billId == 0) {
			return ret;
		}
		QFilter filter = new QFilter("id", "=", billId);
		DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "image_no,org,image_status",
				new QFilter[] { filter });
		if (billObj != null) {
			ret.put("imageNo", billObj.getString("image_no"));
			ret.put("imageStatus", billObj.getString("image_status"));
			ret.put("orgName", getOrgName(billObj.getLong("org")));
		}
		return ret;
	}

	/**
	 * Resolves the bill by image number into imageNo, orgName, imageStatus, errorDes and billId (0
	 * when none). For numbers SysConfigUtils marks as platform covers, the organisation name comes
	 * from the image platform and errorDes is set when it is empty; otherwise errorDes is set when
	 * no bds_bill exists.
	 */
	public JSONObject getOrgByBillNo(String imageNo) {

		JSONObject billRelOrg = new JSONObject();

		String orgName = "";
		String imageStatus = "";

		String errorDes = "";

		long billId = 0;
		boolean isK2Cover = SysConfigUtils.isK2Cover(imageNo);
		logger.info("isK2Cover {}", isK2Cover);
		QFilter filter = new QFilter("image_no", "=", imageNo);
		DynamicObject bdsBill = QueryServiceHelper.queryOne("bds_bill", "id,image_status,handle_status,org",
				new QFilter[] { filter });

		if (bdsBill != null) {
			long org1 = bdsBill.getLong("org");
			billId = bdsBill.getLong("id");
			imageStatus = bdsBill.getString("image_status");
			if (org1 != 0) {
				orgName = getOrgName(org1);
			}
		}

		if (isK2Cover) {
			// 根据封面编号查询K2单据的公司名称
			orgName = queryCompanyNameByK2(imageNo);

			// 根据封面编号查询是否存在，不存在提示-不存在
			if (StringUtils.isEmpty(orgName)) {
				errorDes = "封面编号" + imageNo + "的k2单据不存在";
			}
		} else {
			// 根据封面编号查询单据归属组织，能否找到，存在则取组织，不存在，提示结果-不存在
			if (null == bdsBill) {
				errorDes = "封面编号" + imageNo + "的单据不存在";
			}
		}

		billRelOrg.put("imageNo", imageNo);
		billRelOrg.put("orgName", orgName);
		billRelOrg.put("imageStatus", imageStatus);
		billRelOrg.put("errorDes", errorDes);
		billRelOrg.put("billId", billId);
		return billRelOrg;
	}

	/**
	 * Returns null when no organisation has the id.
	 */
	public String getOrgName(Long orgId) {
		QFilter filter = new QFilter("id", "=", orgId);
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_org", "name", new QFilter[]{filter});
		if (coll.isEmpty()) {
			return null;
		}
		return ((DynamicObject)coll.get(0)).getString("name");
	}

	/**
	 * 处理事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		if (fieldKey.equals("checkboxfield") || fieldKey.equals("checksharpen")) {
			Boolean isCheck = (Boolean) this.getModel().getValue("checkboxfield");
			Boolean isSharp = (Boolean) this.getModel().getValue("checksharpen");
			String duplexScanner = "0";// 双面扫描标识 0：不勾选 1：勾选
			String sharpenImage = "0";// 锐化标识 0：不勾选 1：勾选
			if (isCheck) {
				duplexScanner = "1";
			}
			if (isSharp) {
				sharpenImage = "1";
			}
			// 查询当前用户是否存在配置信息
			QFilter filter = new QFilter("creater", "=", Long.parseLong(RequestContext.get().getUserId()));
			DynamicObject fileDO = BusinessDataServiceHelper.loadSingle("bds_view_config",
					MetadataUtil.getFields("bds_view_config"), new QFilter[] { filter });
			DynamicObject config = null;
			if (fileDO == null) {
				config = BusinessDataServiceHelper.newDynamicObject("bds_view_config");
				config.set("creater", RequestContext.get().getUserId());
			} else {
				config = BusinessDataServiceHelper.loadSingle(fileDO.get("id"),
						EntityMetadataCache.getDataEntityType("bds_view_config"));
			}
			config.set("duplex_scanner", duplexScanner);
			config.set("sharpen_image", sharpenImage);
			SaveServiceHelper.save(new DynamicObject[] { config });
		}
	}

	/**
	 * 影像合并操作 mergeImage
	 * 
	 * @param isConfirm
	 */
	protected void mergeImage(boolean isConfirm) {
		List<DynamicObject> objs = getCheckedFileList();

		if (!canMergeImage(objs)) {
			return;
		}
		if (isConfirm) {
			RequestContext context = RequestContext.get();
			Long fileParentId = 0L;
			fileParentId = objs.get(0).getLong("id");
			objs.get(0).set("file_parentid", Long.valueOf(0L));
			for (int i = 1; i < objs.size(); i++) {
				DynamicObject obj = objs.get(i);
				RecognitionService.mergeInvoice(obj, fileParentId);
			}

			SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
			getView().showSuccessNotification("合并成功");
		} else {
			String tips = ResManager.loadKDString(
					"合并后系统做一份文件处理，如果是发票则只取第一页的金额做统计，匹配时后续页面作为子页面都不参与匹配",
					"AbstractScanFormPlugin_72", "imc-bds-formplugin", new Object[0]);
			Map<Integer, String> btnName = com.google.common.collect.Maps.newHashMapWithExpectedSize(2);
			// 6：确定按钮，2：取消按钮
			btnName.put(6, confirmModifyTip());
			btnName.put(2, cancelTip());
			getView().showConfirm(tips, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("confirmBackMergeFile", this), btnName);
		}
	}

	/**
	 * 拆分操作，divideImage
	 * 
	 * @param isConfirm
	 */
	protected void divideImage(boolean isConfirm) {
		List<DynamicObject> objs = getCheckedFileList();
		if (objs == null || CollUtils.isEmpty(objs)) {
			// 请选择文件！
			getView().showTipNotification(pleaseSelectFileTip());
			return;
		}

		if (!canDivideImage(objs)) {
			return;
		}
		if (isConfirm) {
			RequestContext context = RequestContext.get();
			for (int i = 0; i < objs.size(); i++) {
				DynamicObject obj = objs.get(i);
				obj.set("update_time", new Date());
				obj.set("modifier", context.getCurrUserId());
				obj.set("file_parentid", Long.valueOf(0L));
			}

			SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
			getView().showSuccessNotification(ResManager.loadKDString("拆分成功",
					"AbstractScanFormPlugin_74", "imc-bds-formplugin", new Object[0]));
		} else {
			String tips = ResManager.loadKDString("拆分已合并的影像文件？",
					"AbstractScanFormPlugin_75", "imc-bds-formplugin", new Object[0]);
			Map<Integer, String> btnName = com.google.common.collect.Maps.newHashMapWithExpectedSize(2);
			// 6：确定按钮，2：取消按钮
			btnName.put(6, confirmModifyTip());
			btnName.put(2, cancelTip());
			getView().showConfirm(tips, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("confirmBackDividFile", this), btnName);
		}
	}

    // 判断是否符合拆分影像条件
    private boolean canDivideImage(List<DynamicObject> objs) {
        if (CollUtils.isEmpty(objs)) {
            getView().showTipNotification(pleaseSelectFileTip());
            return false;
        }
        if (checkFileIsRimAtt()) {
            getView().showTipNotification(ResManager.loadKDString("同步生成的附件不支持合并、拆分影像。", "AbstractScanFormPlugin_89", "imc-bds-formplugin", new Object[0]));
            return false;
        }
        // 拆分合并影像的FileId, List<DynamicObject>为子文件
        HashMap<Long, List<DynamicObject>> map = new HashMap<>();
        for (DynamicObject obj : objs) {
            long fileParentid = obj.getLong("file_parentid");
            if (fileParentid != 0L) {
                List<DynamicObject> children = Optional.ofNullable(map.get(fileParentid)).orElseGet(ArrayList::new);
                children.add(obj);
                map.put(fileParentid, children);
            }
        }
        List<FileInfo> fileInfo = sortFileInfoList0(getFileInfo());
        // 拆分合并影像的FileId, List<FileInfo>为子文件
        Map<Long, List<FileInfo>> map2 = fileInfo.stream().filter(t -> CollUtils.isNotEmpty(t.getChildren()))
            .collect(Collectors.toMap(FileInfo::getFileId, FileInfo::getChildren, (a, b) -> b));
        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            Long parentId = entry.getKey();
            List<DynamicObject> childrenSelect = entry.getValue();
            List<FileInfo> childrenQuery = map2.get(parentId);
            if (childrenQuery == null) {
                getView().showTipNotification(ResManager.loadKDString("未查询到可拆分的文件", "AbstractScanFormPlugin_76", "imc-bds-formplugin", new Object[0]));
                return false;
            }
            long fileId = childrenSelect.get(0).getLong("id");
            for (int i = 0; i < childrenQuery.size(); i++) {
                FileInfo childQuery = childrenQuery.get(i);
                if (childQuery.getFileId() == fileId) {
                    int remain = childrenQuery.size() - i;
                    if (remain != childrenSelect.size()) {
                        getView().showTipNotification(ResManager.loadKDString("不支持从连续的合并文件中间位置拆分", "AbstractScanFormPlugin_77", "imc-bds-formplugin", new Object[0]));
                        return false;
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * 判断是否符合合并影像条件
     * 
     * @param objs
     * @return
     */
    private boolean canMergeImage(List<DynamicObject> objs) {
        if (objs == null || objs.size() < 2) {
            getView().showTipNotification(ResManager.loadKDString("合并的文件少于2个", "AbstractScanFormPlugin_78", "imc-bds-formplugin", new Object[0]));
            return false;
        }
        if (checkFileIsSign()) {
            getView().showTipNotification(ResManager.loadKDString("已签收的文件不能合并", "AbstractScanFormPlugin_79", "imc-bds-formplugin", new Object[0]));
            return false;
        }
        if (checkFileIsRimAtt()) {
            getView().showTipNotification(ResManager.loadKDString("同步生成的附件不支持合并、拆分影像。", "AbstractScanFormPlugin_89", "imc-bds-formplugin", new Object[0]));
            return false;
        }

        int objsSize = objs.size();
        Set<Long> parentIdSet = new HashSet<>(objsSize);
        Set<String> pageIdSet = new HashSet<>(objsSize);
        Set<String> fileTypeSet = new HashSet<>(objsSize);

        List<FileInfo> fileInfo = sortFileInfoList0(getFileInfo());
        List<Long> fileIdList = fileInfo.stream().map(FileInfo::getFileId).collect(Collectors.toList());
        List<Long> fileIds = objs.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        if (hasMixInvoice(fileIds)) {
            getView().showTipNotification(ResManager.loadKDString("混贴发票不支持合并", "AbstractScanFormPlugin_80", "imc-bds-formplugin", new Object[0]));
            return false;
        }
        int start = -1;
        int skip = 0;
        // Child pages are left out of the continuity check; they sit under their parent and not in
        // the top-level list.
        List<DynamicObject> checkObjs = objs.stream().filter(t -> t.getLong("file_parentid") == 0L).collect(Collectors.toList());
        if (checkObjs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("已合并的文件，无需再次合并", "AbstractScanFormPlugin_81", "imc-bds-formplugin", new Object[0]));
            return false;
        }
        int checkObjSize = checkObjs.size();
        for (int i = 0; i < fileIdList.size(); ++i) {
            if (start != -1) {
                if (i < start + checkObjSize) {
                    DynamicObject obj = checkObjs.get(i - start);
                    if (!fileIdList.get(i).equals(obj.getLong("id"))) {
                        getView().showTipNotification(ResManager.loadKDString("请选中连续的文件进行合并", "AbstractScanFormPlugin_82", "imc-bds-formplugin", new Object[0]));
                        return false;
                    }
                }
            } else if (fileIdList.get(i).equals(objs.get(0).getLong("id"))) {
                start = i;
            }
        }

        for (DynamicObject currObj : objs) {
            parentIdSet.add(currObj.getLong("file_parentid"));
            fileTypeSet.add(currObj.getString("file_type"));
            pageIdSet.add(currObj.getString("pageid"));
        }
        // The "none" values (0 for parent, empty page id and type) are removed so they do not
        // count as a second value.
        parentIdSet.remove(0L);
        fileTypeSet.remove("");
        pageIdSet.remove("");
        if (pageIdSet.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不同来源的影像不能合并", "AbstractScanFormPlugin_83", "imc-bds-formplugin", new Object[0]));
            return false;
        } else if (fileTypeSet.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不同文件类型的影像不能合并", "AbstractScanFormPlugin_84", "imc-bds-formplugin", new Object[0]));
            return false;
        } else if (parentIdSet.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("合并过的两个文件不能操作", "AbstractScanFormPlugin_85", "imc-bds-formplugin", new Object[0]));
            return false;
        } else if (parentIdSet.size() == 1) {
            Long parentId = parentIdSet.toArray(new Long[0])[0];
            Integer parentIndex = Stream.iterate(0, i -> i + 1).limit(objsSize).filter(i -> parentId.equals(objs.get(i).getLong("id"))).findFirst()
                .orElse(-1);
            if (parentIndex == -1) {
                getView().showTipNotification(ResManager.loadKDString("请勾选所有需要合并的文件", "AbstractScanFormPlugin_86", "imc-bds-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * True when one file id appears on more than one invoice record, meaning one image holds
     * several invoices.
     */
    private boolean hasMixInvoice(List<Long> fileIds) {
        QFilter qFilter = new QFilter("fileid", "in", fileIds);
        DynamicObjectCollection invoiceColl = QueryServiceHelper.query("bds_invoice", "id, fileid", new QFilter[] {qFilter});
        Set<Long> mixInvoice = new HashSet<>();
        for (DynamicObject billObj : invoiceColl) {
            if (!mixInvoice.add(billObj.getLong("fileid"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The closeScanSortFileList switch keeps the service's order unchanged.
     */
    private List<FileInfo> sortFileInfoList(List<FileInfo> listFileInfo) {
        if (BdsConfigContant.closeScanSortFileList()) {
            return listFileInfo;
        }
        return sortFileInfoList0(listFileInfo);
    }

    /**
     * 按封面分组排序：每个封面之前的文件先放发票、再放附件，然后放该封面；其他类型的文件不保留
     *
     * @param listFileInfo
     * @return
     */
    protected List<FileInfo> sortFileInfoList0(List<FileInfo> listFileInfo) {
        // 发票临时集合
        List<FileInfo> invTemp = new ArrayList<>();
        // 附件临时集合
        List<FileInfo> attachTemp = new ArrayList<>();
        // 排序后的集合
        List<FileInfo> sortList = new ArrayList<>();

        for (FileInfo fileInfo : listFileInfo) {
            if ("cover".equals(fileInfo.getFileType())) {
                sortList.addAll(invTemp);
                sortList.addAll(attachTemp);
                sortList.add(fileInfo);
                invTemp.clear();
                attachTemp.clear();
            } else if ("invoice".equals(fileInfo.getFileType())) {
                invTemp.add(fileInfo);
            } else if ("attach".equals(fileInfo.getFileType())) {
                attachTemp.add(fileInfo);
            }
        }
        sortList.addAll(invTemp);
        sortList.addAll(attachTemp);
        return sortList;
    }

    /**
     * True when a checked file is a child page (file_parentid set); the parent of a merged file
     * has 0 and does not count.
     */
    protected boolean hasMergeFile() {
        List<DynamicObject> checkedFileList = getCheckedFileList();
        if (checkedFileList != null) {
            for (DynamicObject fileObj : checkedFileList) {
                long file_parentid = fileObj.getLong("file_parentid");
                if (file_parentid != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when nothing is checked, otherwise the checked records sorted by file_seq with
     * nulls first. Merging and continuity checks depend on this order.
     */
    private List<DynamicObject> getCheckedFileList() {
        List<String> fileIdStrs = getCheckedId();
        if (CollUtils.isEmpty(fileIdStrs)) {
            return null;
        }
        List<Long> fileIds = fileIdStrs.stream().map(Long::parseLong).collect(Collectors.toList());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
        DynamicObject[] objsArr = BusinessDataServiceHelper.load(fileIds.toArray(new Long[0]), mainEntityType);
        return Arrays.stream(objsArr).sorted(Comparator.comparing((s) -> s.getLong("file_seq"), Comparator.nullsFirst(Long::compareTo)))
            .collect(Collectors.toList());
    }

    /**
     * In add-scan mode, true when any checked file was not collected there (collect node other
     * than "6"), so only files added in this session may be deleted.
     */
    protected boolean isAddScanCannotDel() {
        if (isAddScan()) {
            List<DynamicObject> checkedFileList = getCheckedFileList();
            if (checkedFileList != null) {
                for (DynamicObject fileObj : checkedFileList) {
                    String fileCollectNode = fileObj.getString("file_collect_node");
                    if (!"6".equals(fileCollectNode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only scan-upload-match mode checks signing: true when any checked file has an invoice detail
     * with matchStatus "3".
     */
    protected boolean checkFileIsSign() {
        // 判断是否启用扫描上传，没启用的话，永远返回fasle
        if(!BdsConfigContant.scanUploadMatch()){
            return false;
        }
        List<FileInfo> listFileInfo = getFileInfo();
        // 当前选择的文件
        List<String> fileIdStrs = getCheckedId();

        if (CollUtils.isEmpty(fileIdStrs)) {
            return false;
        }
        for (FileInfo fileInfo : listFileInfo) {
            for (String delFileId : fileIdStrs) {
                if (StringUtils.equals(fileInfo.getFileId() + "", delFileId)) {
                    JSONArray invoices = fileInfo.getDetail();
                    for (int i = 0; i < invoices.size(); ++i) {
                        JSONObject invoice = invoices.getJSONObject(i);
                        if (StringUtils.equals(invoice.getString("matchStatus"), "3")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断勾选的文件中是否有同步生成的附件
     *
     * @return
     */
    public boolean checkFileIsRimAtt() {
        if (BdsConfigContant.openBillAttachRescan()) {
            List<String> fileIdStrs = getCheckedId();
            if (!CollectionUtils.isEmpty(fileIdStrs)) {
                List<Long> fileIds = fileIdStrs.stream().map(Long::parseLong).collect(Collectors.toList());
                DynamicObjectCollection fileObjs =
                    QueryServiceHelper.query("bds_file", "rim_attachid", new QFilter("id", "in", fileIds).toArray());
                if (!CollectionUtils.isEmpty(fileObjs)) {
                    for (DynamicObject fileObj : fileObjs) {
                        if (fileObj.getLong("rim_attachid") != 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 强制打开页面
     *
     * @param evt
     */
    protected void forceOpen(MessageBoxClosedEvent evt) {
        if (StringUtils.equals(evt.getResultValue(), "Yes")) {
            // 确认后强制将锁切换到当前页面
            long billId = 0;
            Object billIdObj = getView().getFormShowParameter().getCustomParam("billId");
            if (billIdObj != null) {
                String billStr = billIdObj.toString();
                billId = Long.parseLong(billStr);
            }
            BdsBillConstant.forceLockOfScanBill(billId, getPageCache().getPageId(), RequestContext.get().getUserName());
            getPageCache().put("billId", billId + "");
            getFileCollectService().refreshPageIdByParamBillId(billId, getBatchNo());
            // 切换双面配置
            if (isShowDuplex()) {
                getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap"});
            }
            // 锐化
            getView().setVisible(showSharpenImage(), new String[] {"flexpanelap3"});
            refreshCustomControl();
            CustomControl scannerControl = (CustomControl)getControl("custom_scanner");
            ScannerService.init(scannerControl, getView().getPageId(), getDuplexFlag());
        } else {
            // 否则关闭当前页面
            forceClose();
        }
    }

    /**
     * 强制关闭当前页面
     */
    private void forceClose() {
        getView().close();
    }

    /**
     * 检查当前的锁是否属于该页面
     *
     * @return boolean true 对于当前的锁信息是欧克的 |false 表示当前的锁信息不是当前页面的与其他人的操作相关了
     */
    protected boolean hasLockIsCurrPage() {
        // A page with no bill or no page id has no lock to lose, so it passes; otherwise
        // BdsBillConstant decides whether the lock still belongs to this page.
        Long billId = getBillId();
        String pageId = getView().getPageCache().getPageId();
        logger.info("检查当前补改的单据是否属于当前采集页面{} {}", billId, pageId);
        if (billId == null || billId == 0 || StringUtils.isEmpty(pageId)) {
            return true;
        }
        return BdsBillConstant.lockIsCurrPage(billId, pageId);
    }

    /**
     * 锁不在当前页面，给出提示，确认后关闭当前页面
     */
    protected void showNotLockCloseMsg() {
        // The confirmBackClosePage callback closes the page after the user acknowledges being
        // pushed out.
        String tips = ResManager.loadKDString("您已被强制踢出", "AbstractScanFormPlugin_87", "imc-bds-formplugin", new Object[0]);
        getView().showConfirm(tips, MessageBoxOptions.OK, new ConfirmCallBackListener("confirmBackClosePage", this));
    }

    /**
     * 判断影像是否有重做重扫的
     * 
     * @Param billId
     */
    protected boolean hasMarkRescan(long billId) {
        // True when the bill has a non-deleted file with rescan_status "1"; bill id 0 is always
        // false.
        boolean flag = false;
        if (billId != 0L) {
            QFilter billidQf = new QFilter("billid", "=", billId);
            QFilter rescanStatusQf = new QFilter("rescan_status", "=", "1");
            QFilter deleteQf = new QFilter("delete_status", "=", "0");
            flag = QueryServiceHelper.exists("bds_file", new QFilter[] {billidQf, rescanStatusQf, deleteQf});
        }
        return flag;
    }

    /**
     * 判断是否是重做重扫
     * 
     * @return boolean
     */
    protected boolean isMarkRescan() {
        // Any non-empty cached markRescan value turns rescan mode on.
        return StringUtils.isNotEmpty(getPageCache().get("markRescan"));
    }

    /**
     * 判断是否从全局扫描进入影像采集的
     * 
     * @return boolean
     */
    protected boolean getIsGlobalScan() {
        // Read-once flag: returns whether seIstGlobalScan was called and removes it, so it applies
        // to one scan only.
        boolean globalFlag = false;
        String globalScan = getPageCache().get("isGlobalScan");
        if (StringUtils.isNotEmpty(globalScan) && "1".equals(globalScan)) {
            globalFlag = true;
        }
        getPageCache().remove("isGlobalScan");
        return globalFlag;
    }

    /**
     * 设置是否从全局扫描进入影像采集标识
     */
    protected void seIstGlobalScan() {
        getPageCache().put("isGlobalScan", "1");
    }

    /**
     * 获取影像单据
     *
     * @param billId
     * @return
     */
    protected DynamicObject getImage(Long billId) {
        // Returns null for a null or 0 id without querying.
        DynamicObject billObj = null;
        if (billId != null && billId != 0L) {
            billObj = BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
        }
        return billObj;
    }

    protected String getImageNo(Long billId) {
        return getImageNo(getImage(billId));
    }

    /**
     * 获取影像单据编号
     *
     * @param billInfo
     * @return
     */
    protected String getImageNo(DynamicObject billInfo) {
        String imageNo = null;
        if (billInfo != null) {
            imageNo = billInfo.getString("image_no");
        }
        return imageNo;
    }

    /**
     * Image number of the page's bill, or "" when there is no bill or no number.
     */
    protected String getImageNo() {
        String imageNo = getImageNo(getBillId());
        return StringUtils.isEmpty(imageNo) ? "" : imageNo;
    }

    private boolean isBatchRotation() {
        return BdsConfigContant.isBatchRotation();
    }

    /**
     * 获取是否是补扫影像
     *
     * @return boolean
     */
    protected boolean isSupplementScan() {
        // Hook for subclasses; returning true keeps the cover-based tree in scan-upload-match
        // mode.
        return false;
    }

    /**
     * 是否为封面页
     *
     * @return
     */
    public boolean isCover(FileInfo fileInfo) {
        return fileInfo != null && StringUtils.equals("cover", fileInfo.getFileType());
    }

    /**
     * 提示文案：未获取到影像单据编号
     *
     * @return
     */
    public String noFindCoverNoTip() {
        return ResManager.loadKDString("未获取到影像单据编号", "AbstractScanFormPlugin_53", "imc-bds-formplugin", new Object[0]);
    }

    /**
     * 提示文案：确认修改
     *
     * @return
     */
    public String confirmModifyTip() {
        return ResManager.loadKDString("确认修改", "AbstractScanFormPlugin_37", "imc-bds-formplugin", new Object[0]);
    }

    public String cancelTip() {
        return ResManager.loadKDString("取消", "AbstractScanFormPlugin_38", "imc-bds-formplugin", new Object[0]);
    }

    /**
     * 请勾选影像文件
     *
     * @return
     */
    public String pleaseSelectFileTip() {
        return ResManager.loadKDString("请勾选要操作的文件。", "AbstractScanFormPlugin_14", "imc-bds-formplugin", new Object[0]);
    }

    /**
     * 提示文案：确认删除
     * 
     * @return
     */
    public String confirmDelTip() {
        return ResManager.loadKDString("确认删除", "ScanMainFormPlugin_6", "imc-bds-formplugin", new Object[0]);
    }

    /**
     * 提示文案：保存成功
     * 
     * @return
     */
    public String saveSuccessTip() {
        // Localised success text looked up with an empty resource key.
        return ResManager.loadKDString("保存成功。", "", "imc-bds-formplugin", new Object[0]);
    }
}
