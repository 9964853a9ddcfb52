package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.ScannerService;
import kd.imc.bds.common.constant.BdsBillConstant;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.ScanSpotService;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Base page for image collection that handles both scanner events and manual uploads, so it
 * listens to toolbar uploads and progress-bar ticks.
 */
public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

    private static final String INNER_INVOICE_DEAL_SET_CONFIG = "bds_config_inner_invoice_deal_set"; // 内部票据处理设置
    private static final String INVOICE_REPEAT_SET_CONFIG = "bds_config_invoice_repeat_set"; // 票据识别查重设置
    private static final String INVOICE_REPEAT_FILE_LIST = "invoice_repeat_file_list"; // 查重票据文件列表
    private static final String ATTACH_REPEAT_FILE_LIST = "attach_repeat_file_list"; // 查重附件文件列表
    private static final String BDS_INVOICE_FIELD_LIST = "saler_tax_no,buyer_tax_no,invoice_code,invoice_no,invoice_json_tag,match_status";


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

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without a usable scan spot the page closes before any parameter is read, lock is taken
        // or scanner is initialised.
        if (!allowScan()) {
            this.getView().close();
            return;
        }
        String eventCode = (String)this.getView().getFormShowParameter().getCustomParam("eventCode");
        if (StringUtils.isNotBlank(eventCode)) {
            JSONObject params = EventCodeUtils.getParam4EventCode(eventCode);
            // An expired eventCode leaves the page open but hides every collection button and
            // disables the body, and the early return also skips the duplex and scanner setup
            // below.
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
            // The page id from the event parameters becomes the batch number, so files collected
            // here are grouped under that batch.
            this.getPageCache().put("batchNo", pageId);
            String resource = params.getString("resource");
            // REG_SDJ only views existing files, so acquisition buttons are hidden and the
            // progress bar is filled with the files already present.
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

            if (imageNo != null) {
                this.getPageCache().put("imageNo", imageNo + "");
            }
            if (isAddScan != null) {
                this.getPageCache().put("isAddScan", isAddScan + "");
            }

            if (billIdObj != null) {
                String billStr = billIdObj.toString();
                // A billId that is not numeric throws NumberFormatException here.
                long billId = Long.parseLong(billStr);
                DynamicObject billObj = getImage(billId);
                boolean hasMarkRescan = hasMarkRescan(billId);
                boolean imageRescan = false;
                if (billObj != null) {
                    // Rescan is only possible when the image status is rescan, scan or all-ready,
                    // and it stays false when no bill is found.
                    imageRescan = BdsBillStatusEnum.rescan(billObj.getString("image_status")) || BdsBillStatusEnum.scan(billObj.getString("image_status"))
                        || BdsBillStatusEnum.STATUS_ALL_READY.getStatus().equals(billObj.getString("image_status"));
                }
                if (hasMarkRescan) {
                    this.getPageCache().put("markRescan", "1");
                }
                // 退扫操作，若此单据不存在可退扫影像，则提示无需退扫，并关闭影像采集窗口
                if ("1".equals(rescan + "") && !imageRescan) {
                    this.getView().showConfirm(ResManager.loadKDString("当前单据不存在需要退扫的影像，无需退扫。","AbstractScanFormPlugin_90",
                            "imc-bds-formplugin", new Object[0]), MessageBoxOptions.OK,ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_NOT_RESCAN_CLOSE", this));
                    return;
                }
                    // The lock is keyed by bill, this page and user; a non-null result means
                    // someone else holds it, and returning here keeps billId out of the cache so
                    // nothing is saved against the locked bill.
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
                        btnName.put(6,
                                ResManager.loadKDString("强制踢出", "AbstractScanFormPlugin_4", "imc-bds-formplugin", new Object[0]));
                        btnName.put(2,
                                ResManager.loadKDString("稍后再试", "AbstractScanFormPlugin_5", "imc-bds-formplugin", new Object[0]));

                        this.getView().showConfirm(tips, ResManager.loadKDString("如您确认要操作强制踢出", "AbstractScanFormPlugin_6", "imc-bds-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirmBackForceOpen", this),
                                btnName);
                        return;
                    }

                // billId is cached only after the lock is obtained; beforeClosed releases the lock
                // using this cached id.
                this.getPageCache().put("billId", billId + "");// 缓存单据billId
                // 刷新pageId
                getFileCollectService().refreshPageIdByParamBillId(billId, getBatchNo());
            }

        }
        if (isShowDuplex()) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap"});
        }

        this.getView().setVisible(showSharpenImage(), new String[] {"flexpanelap3"});

        refreshCustomControl();

        // 扫描仪
        CustomControl scannerControl = this.getControl("custom_scanner");
        // This must run after getDuplexFlag has been evaluated, which also sets the duplex and
        // sharpen checkboxes on the model.
        ScannerService.init(scannerControl,this.getView().getPageId(), getDuplexFlag());
    }

    /**
     * 获取当前用户的扫描点
     */
    private boolean allowScan() {
        String userIdStr = RequestContext.get().getUserId();
        String appointScanSpot = ImcConfigUtil.getValue("bds_config", "appoint_scan_spot");
        // An empty or "0" setting means scan spots are not enforced, so any user may scan and the
        // field is hidden.
        if (StringUtils.isEmpty(appointScanSpot) || "0".equals(appointScanSpot)) {
            getView().setVisible(Boolean.FALSE, "scan_spot");
            return true;
        }
        // Messages go to the parent view when there is one, because this page may be closed right
        // after.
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
        // A null list and an empty list both end in the refusal branch.
        if (scanSpotIds != null && !CollectionUtils.isEmpty(scanSpotIds)) {
            if (scanSpotIds.size() == 1) {
                getModel().setValue("scan_spot", scanSpotIds.get(0));
                getFileCollectService().setScanSpotCache(String.valueOf(scanSpotIds.get(0)));
                return true;
            } else {
                // 默认值
                Long defaultScanSpot = ScanSpotService.getDefaultScanSpotId();
                // A default id of 0 is treated as unset, and a default outside the user's own
                // spots is ignored.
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

        // Per-user scanner settings are the view config created by the current user; without one,
        // both duplex and sharpen stay off.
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
        // Duplex is used only when the tenant shows the option and the user has turned it on.
        return isShow && isOpen;
    }

    // 保留上传文件的顺序
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> list = evt.getAttachInfos();
        if (list != null) {
            JSONObject fileSeq = new JSONObject();

            // Each file name gets a unique, increasing sequence based on the current time, for
            // example with 1000 ms three files get 1001, 1002 and 1003. A repeated name keeps only
            // the last value.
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
        // Releases only the lock held by this page and clears the scan spot chosen for it.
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
        // An empty upload does nothing and leaves any cached fileSeq for the next upload.
        if (urls.length > 0) {
            long seq = System.currentTimeMillis();

            String uploadBatch = getUploadBatch();

            List<FileInfo> list = new ArrayList<>(urls.length);
            for (int i = 0, size = urls.length; i < size; i++) {
                String url = urls[i].toString();
                // 47 is '/', so the file name is the text after the last slash, or the whole URL
                // when there is none.
                String fileName = url.substring(url.lastIndexOf(47) + 1);

                FileInfo info = new FileInfo();
                info.setFileUrl(url);
                info.setFileName(fileName);
                // This default order is replaced below by the order captured in beforeUpload when
                // the file name matches.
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

                // The order map is removed so a later upload with the same file names does not
                // reuse stale sequences.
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
            // The batch file count is raised before the files are handed over, by the number of
            // files in this upload.
            RecognitionService.incFileCount(uploadBatch, list.size());
            // The upload path passes "2" where the scanner path passes "1", and the multi-import
            // flag is true only for the bar_localimport_multi button.
            ScannerService.scannerSuccess(list, uploadBatch, getBillId(), getUpdateId(), false, isSupplement(), "2", getFileCollectService(), false,
                this.getView().getPageId(),Boolean.valueOf(callbackKey.equals("bar_localimport_multi")), getReplaceUpload());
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

            // For an insert scan the selected row is stored as update_id first, so the getUpdateId
            // call on success targets that row.
            if ("bar_insertscan".equals(itemKey)) {
                this.getPageCache().put("update_id", getSelectId());
            }

            if (StringUtils.equals(eventName, "scanner_fail")) {
                ScannerService.scannerFail(this, e.getEventArgs());
            } else if (StringUtils.equals(eventName, "scanner_success")) {
                String uploadBatch = getUploadBatch();
                long updateId = getUpdateId();
                boolean supplement = isSupplement();
                logger.info("扫描仪采集batchNo{} {}", uploadBatch, e.getEventArgs());
                // Replacement mode applies only when the clicked item was bar_replacescan.
                ScannerService.scannerSuccess(this, e.getEventArgs(), uploadBatch, getBillId(), updateId,
                    "bar_replacescan".equals(itemKey), supplement, "1", getFileCollectService(), getFileCollectNode(),
                    getReplaceUpload(), isMarkRescan(),getIsGlobalScan());
            } else if (StringUtils.equals(eventName, "scanner_uploadFinish")) {// 扫描保存完成
                logger.info("扫描仪采集uploadfinisih");
                ScannerService.scannerUploadFinish(this, e.getEventArgs());
                String uploadBatch = getUploadBatch();
                JSONObject json = JSON.parseObject(e.getEventArgs());
                JSONObject data = json.getJSONObject("data");
                // The progress bar advances by the count the scanner reports in data.imagesNum,
                // not by the number of files handled here.
                Integer imagesNum = data.getInteger("imagesNum"); // 扫描成功数量
                showProcess(imagesNum, uploadBatch); // 刷新进度条
                refreshCustomControl();
            }
        }
    }

}
