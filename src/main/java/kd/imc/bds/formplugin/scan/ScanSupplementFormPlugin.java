/*
 * Runs the rework (supplement) image workbench for one existing bill, reached through its billId
 * parameter. Users scan or upload files, re-type them, rotate, merge, split and delete them. Type
 * changes and deletions of the bill's saved files are not written at once: they are staged in the
 * page cache under "updateFileType" (file id to type) and "deleteNotShowIds" (hidden ids). The
 * save operation applies them through the file collect service and then submits the bill. The
 * overridden getFileInfo and getFileCollectService hide the staged deletions, so every list, check
 * and tree render sees the pending state.
 */
package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.collect.service.ScannerService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.PermissionUtils;

import org.apache.commons.lang3.ObjectUtils;

public class ScanSupplementFormPlugin extends AbstractScanFormPlugin {

    private static final Log logger = LogFactory.getLog(ScanSupplementFormPlugin.class);

    /**
     * Value that the classification list filter requires in the "enable" field, so only enabled
     * classification configs can be picked.
     */
    private static final String ENABLE_USING = "1";

    private static final String INVOICE_REPEAT_SET_CONFIG = "bds_config_invoice_repeat_set";


    /**
     * The toolbar gets both the click listener and the upload listener, and this plugin receives
     * both kinds of event. The progress bar also reports back to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});

        Toolbar functionToolBarLeft = (Toolbar) this.getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);

        ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
        progressbar.addProgressListener(this);

    }

    /**
     * The clicked key is cached as "ItemKey" before dispatch, because customEvent later reads it
     * to tell that a scanner result came from the supplement scan button. A failed permission
     * check stops the click before anything is cached.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if(!super.checkPrem(evt)){
            return;
        }
        String key = evt.getItemKey();
        getPageCache().put("ItemKey",key);
        if (StringUtils.equals("bar_isinvoice", key)) {
            //设为发票
            updateFile("invoice");

        } else if (StringUtils.equals("bar_isattach", key)) {
            //设为附件
            updateFile("attach");

        } else if(StringUtils.equals("supplement_scan", key)) {
            // The supplement check gets a one-element array instead of upload URLs. If it refuses,
            // the scanner is never started.
            boolean allowUpload = setSupplementUpload(new Object[]{"scanner"});
            if(!allowUpload){
                return;
            }
            // 扫描仪扫描上传
            CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
            // Scanning uses this page's id, the "invoice" type and the current duplex setting. The
            // scanned result comes back later as a custom event.
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice", getDuplexFlag());

        } else if (StringUtils.equals("supplement_replace_scan", key)) {
            //扫描重传
            boolean allowUpload = setSupplementReplaceUpload();
            if(!allowUpload){
                return;
            }
            CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice", getDuplexFlag());
        } else if (StringUtils.equals("bar_scanner", key)) {
            // 扫描仪扫描上传
            CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
            // Plain scanning skips both supplement checks and only scans.
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice", getDuplexFlag());

        } else if (StringUtils.equals("refresh", key)) {
            refreshCustomControl();
        } else if (StringUtils.equals("bar_other_classify", key)) {
            setOtherClassify();
        }
    }


    /**
     * 上传前校验权限，并处理补改上传、补改重传
     *
     * @param evt the upload event
     */
    @Override
    public void upload(UploadEvent evt){
        // Callback keys act as permission numbers. An empty key skips the permission check
        // entirely.
        String key = evt.getCallbackKey();
        if(StringUtils.isNotEmpty(key) && !PermissionUtils.checkPermissionByNumber(this.getView(),key)){
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户无上传操作操作权限","ScanSupplementFormPlugin_1","imc-bds-formplugin"));
            return;
        }
        boolean uploadFlag = true;

        // For supplement uploads the page is marked as a supplement, and the current first file's
        // id is cached as "update_id". Both happen before setSupplementUpload decides whether the
        // upload may proceed.
        if(StringUtils.equals(evt.getCallbackKey(), "supplement_upload")){
            getPageCache().put("is_supplement", "1");
            getPageCache().put("update_id", getCoverId() + "");
        }

        if ("supplement_upload".equals(evt.getCallbackKey())) {
            uploadFlag = setSupplementUpload(evt.getUrls());
        }

        if ("supplement_replace_upload".equals(evt.getCallbackKey())) {
            uploadFlag = setSupplementReplaceUpload();
        }

        // A rejected upload is cancelled here, so the base upload handling never runs for it.
        if(!uploadFlag){
            evt.setCancel(true);
            return;
        }
        super.upload(evt);
    }


    /**
     * 自定义事件，处理不是由当前插件触发的上传事件
     * @param e 事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Any custom event other than the draggable tree is treated as an incoming scan. It gets
        // the same supplement marking that upload() applies, but only when the last clicked
        // toolbar item was the supplement scan button.
        String key = e.getKey();
        // 当不是拖拽树触发则需要是补改上传
        if (!StringUtils.equals(key, "draggabletree")) {
            String itemKey = getPageCache().get("ItemKey");
            if("supplement_scan".equals(itemKey)){
                getPageCache().put("is_supplement", "1");
                getPageCache().put("update_id", getCoverId() + "");
            }
        }
        super.customEvent(e);
    }

    /**
     * Supplement delete and save react only to successful operations. Merge and divide run
     * whatever the operation result is.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        if(StringUtils.equals(opKey,"supplement_delete") && evt.getOperationResult().isSuccess()){
            // delete() does not remove anything. It validates the selection and opens a
            // confirmation, and confirmCallBack finishes the work.
            delete();

        }else if(StringUtils.equals("save", opKey) && evt.getOperationResult().isSuccess()){
            // Rotation angles are written first so they are stored before save() applies the
            // staged deletions and type changes and submits. The image count is refreshed last.
            updateRotate();
            save();
            //保存后更新影像上的发票数量或收件张数
            updateSupImageCount();

        }else if("image_merge".equals(opKey)){
            // Passing false takes the unconfirmed path. The confirmed path, with true, comes from
            // confirmCallBack.
            mergeImage(false);
            refreshCustomControl();

        }else if("image_divid".equals(opKey)){
            divideImage(false);
            refreshCustomControl();
        }

    }



    /**
     * Applies pending rotations cached as a JSON object of file id to angle. For example
     * {"101":"90","102":"180"} becomes {101L:90, 102L:180} and is written to the rotation_angle
     * field. Removing the cache afterwards stops a later save from applying the same angles again.
     * A key or angle that is not numeric makes the parse throw.
     */
    private void updateRotate() {
        String idRotate = getPageCache().get("cacheIdRotateKey");
        if(StringUtils.isNotBlank(idRotate)){
            logger.info("【影像补改】更新旋转角度：{}",idRotate);
            JSONObject idRotateJson = JSONObject.parseObject(idRotate);
            Map<Long,Object> idMap = Maps.newHashMapWithExpectedSize(idRotateJson.size());
            for(Map.Entry<String,Object> json : idRotateJson.entrySet()){
                long id = Long.parseLong(json.getKey());
                int angle = Integer.parseInt(json.getValue().toString());
                idMap.put(id,angle);
            }
            FileCollectService fileCollectService = getFileCollectService();
            fileCollectService.updateFile(idMap,"rotation_angle");
            getPageCache().remove("cacheIdRotateKey");
        }
    }

    /**
     * Without a billId parameter the page shows an error and skips all of the setup below,
     * including scanner initialisation. A value that is not numeric makes Long.parseLong throw.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        //获取补改源单id
        Object billIdObj = this.getView().getFormShowParameter().getCustomParam("billId");
        if(billIdObj == null || StringUtils.isEmpty(billIdObj.toString())){
            this.getView().showErrorNotification(ResManager.loadKDString("未找到对应单据。","ScanSupplementFormPlugin_2","imc-bds-formplugin"));
            return;
        }
        String billStr = billIdObj.toString();
        long billId = Long.parseLong(billStr);
        // The bill id and image number are kept in the page cache because later calls read them
        // back from there.
        getPageCache().put("billId",billId + "");
        String imageNo = getImageNo(billId);
        if (null != imageNo) {
            getPageCache().put("imageNo", imageNo + "");
        }

        // 根据补改任务id生成pageId
        FileCollectService fileCollectService = getFileCollectService();
        // Re-binds the page id to this bill and the current batch before the file tree is first
        // drawn.
        fileCollectService.refreshPageIdByParamBillId(billId, getBatchNo());

        //是否显示双面扫描控制
        if(isShowDuplex()){
            this.getView().setVisible(Boolean.TRUE,"flexpanelap");
        }else{
            this.getView().setVisible(Boolean.FALSE,"flexpanelap");
        }

        //是否显示锐化图片控制
        this.getView().setVisible(showSharpenImage(),"flexpanelap3");

        // The tree is refreshed before the scanner control is initialised, so the scanner starts
        // with the bill's files already shown.
        refreshCustomControl();
        CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
        ScannerService.init(scannerControl, this.getView().getPageId(),getDuplexFlag());
    }


    /**
     * The base handler runs first, then this class handles its own three callback ids. A merge or
     * divide confirmed with Yes runs the confirmed variant and redraws the tree.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        boolean backYes = StringUtils.equals(evt.getResultValue(), "Yes");
        if (StringUtils.equals(key, "deleteConfirmBackKey")) {
            if (backYes) {
                // The ids to delete were staged by delete() under "cacheDeleteIdsKey". A blank
                // value skips the deletion but still refreshes the tree and clears the selection.
                String cacheDeleteIds = this.getPageCache().get("cacheDeleteIdsKey");
                if(StringUtils.isNotBlank(cacheDeleteIds)){
                    List<String> ids = JSONArray.parseArray(this.getPageCache().get("cacheDeleteIdsKey")).toJavaList(String.class);
                    FileCollectService service = getFileCollectService();
                    List<FileInfo> queryFileByBillId = service.queryFileByBillId(getBillId());
                    //补改单已有的文件id，只加入不显示缓存
                    List<String> supDelIds = queryFileByBillId.stream().filter(v -> ids.contains(v.getFileId() + "")).map(v -> v.getFileId() + "").collect(Collectors.toList());
                    addDeleteCache(supDelIds);
                    //补改单中没有的文件直接删除
                    List<Long> noRelationFiles = ids.stream().filter(v -> !supDelIds.contains(v)).map(v -> Long.parseLong(v)).collect(Collectors.toList());
                    service.delete(noRelationFiles);
                    logger.info("补改删除发票 {} {} {}",ids,supDelIds,noRelationFiles);
                }
                refreshCustomControl();
                this.getPageCache().remove("cacheCheckedIdKey");
                logger.info("【影像采集】清除已选中数据");
            }
            // The staged selection is dropped whatever the answer was, so a later confirmation
            // cannot reuse it.
            this.getPageCache().remove("cacheDeleteIdsKey");
            logger.info("【影像采集】清除标记删除数据");

        }else if(StringUtils.equals(key, "confirmBackMergeFile")){
            if (backYes) {
                mergeImage(true);
                refreshCustomControl();
            }

        }else if(StringUtils.equals(key, "confirmBackDividFile")){
            if(backYes){
                divideImage(true);
                refreshCustomControl();
            }
        }

    }

    /**
     * canSave returns "-1" when it has already shown its own message, non-blank text for a tip to
     * show here, and "" when saving may go on.
     */
    private void save() {
        String tips = canSave();
        if("-1".equals(tips)){
            return;
        }
        if(StringUtils.isNotBlank(tips)){
            this.getView().showTipNotification(tips);
            return;
        }
        JSONArray deleteCache = getDeleteCache();
        JSONObject updateFileType = getUpdateFileType();
        FileCollectService service = getFileCollectService();
        List<FileInfo> newFileList = service.querySubTempFile();

        // With no hidden deletions, no staged type changes and no new temp files, only the success
        // tip is shown and the bill is not submitted.
        if(deleteCache.isEmpty() && updateFileType.isEmpty() && newFileList.isEmpty()){
            getView().showSuccessNotification(saveSuccessTip(), 5000);
            return;
        }

        if(!deleteCache.isEmpty()){
            List<FileInfo> queryFileByBillId = service.queryFileByBillId(getBillId());
            // Only hidden ids that still belong to the bill are deleted through supplementDelete.
            // Their staged type changes are then dropped from the local copy so a deleted file is
            // never re-typed.
            List<Long> supDelIds = queryFileByBillId.stream().filter(v -> deleteCache.contains(v.getFileId() + "")).map(v -> v.getFileId()).collect(Collectors.toList());
            service.supplementDelete(supDelIds, getImageNo());
            deleteCache.forEach(v -> updateFileType.remove(v));
            clearDeleteCache();
        }

        if(!updateFileType.isEmpty()){
            //转换成key为类型，value是id列表的json
            Map<String,List<Long>> typeIds = Maps.newHashMap();
            // Groups staged changes by target type so the service runs once per type. For example
            // {"11":"attach","12":"attach","13":"invoice"} becomes attach=[11,12] and
            // invoice=[13], which means two supUpdateFileType calls.
            for(Map.Entry<String,Object> fileInfo:updateFileType.entrySet()){
                List<Long> ids = typeIds.get(fileInfo.getValue());
                if(ids == null){
                    ids = Lists.newArrayList();
                    typeIds.put(fileInfo.getValue().toString(),ids);
                }
                ids.add(Long.parseLong(fileInfo.getKey()));
            }
            for(Map.Entry<String,List<Long>> typeId:typeIds.entrySet()){
                service.supUpdateFileType(typeId.getValue(), typeId.getKey(), getImageNo());
            }
            clearUpdateFileType();
        }
        // Submission happens only after the deletions and type changes above have been written.
        service.supSubmit(getBillId());
        getView().showSuccessNotification(saveSuccessTip(), 5000);
    }

    /**
     *  补改工作台界面保存时更新影像
     *
     */
    private void updateSupImageCount(){
        //获取补改单Id
        Long billId = getBillId();
        // A bill id of 0 means no bill, so the image count is not recalculated.
        if(billId != 0L){
            RecognitionService.updateImageCount(billId);
        }
    }


    /**
     * 判断是否可保存，返回可保存校验码
     *
     */
    private String canSave() {
        // With no shown files, or with no image number, canSave returns "" and every check below
        // is skipped.
        List<FileInfo> fileList = getFileInfo();
        String imageNo = getImageNo();
        if (fileList.isEmpty() || StringUtils.isBlank(imageNo)) {
            return "";
        }

        //不允许采集其他单据封面时，校验封面的单据号与补改单据一致
        boolean scanOtherCover = BdsConfigContant.scanOtherCover();
        // When covers of other bills are not allowed, any cover whose bill number differs from the
        // image number blocks the save. For example, image number A with a cover for bill B
        // returns the tip naming A.
        if(!scanOtherCover && StringUtils.isNotEmpty(imageNo)){
            for (FileInfo fileInfo : fileList) {
                if (isCover(fileInfo) && !StringUtils.equals(fileInfo.getBillNo(), imageNo)) {
                    return ResManager.loadKDString("当前影像补改的单据为%1$s请勿采集其他单据封面","ScanSupplementFormPlugin_3","imc-bds-formplugin",imageNo);
                }
            }
        }

        String hasCover = this.getView().getPageCache().get("has_cover");
        // A bill flagged with "has_cover" = "1" must still pass the cover check. A failure shows
        // its own message and returns "-1".
        if(!StringUtils.isEmpty(hasCover) && hasCover.equals("1")){
            boolean checkBillCoverNumer = checkBillCoverNumer(fileList);
            if(!checkBillCoverNumer){
                this.getView().showMessage(ResManager.loadKDString("已有封面的单据不允许无封面保存","ScanSupplementFormPlugin_4","imc-bds-formplugin"));
                return "-1";
            }
        }

        JSONObject updateFileType = getUpdateFileType();
        // Staged types are laid over the file list so the repeat-invoice check sees the types that
        // will be saved, not the stored ones.
        for (FileInfo fileInfo : fileList) {
            String fileType = updateFileType.getString(fileInfo.getFileId() + "");
            if(StringUtils.isNotBlank(fileType)){
                fileInfo.setFileType(fileType);
            }
        }

        // A repeat tip that mentions internal transaction invoices gets its own dialog title. Any
        // repeat tip blocks the save.
        String repeatTip = checkRepeatInvoice(imageNo, fileList);
        if (StringUtils.isNotEmpty(repeatTip)) {
            if(repeatTip.contains("内部交易发票")){
                this.getView().showMessage("内部交易发票重复采集！", repeatTip, MessageTypes.Default);
            }else{
                this.getView().showMessage("保存失败！", repeatTip, MessageTypes.Default);
            }

            return "-1";
        }

        return "";
    }


    @Override
    protected void updateFile(String fileType) {
        // The rules run in order and the first failure returns with a tip: nothing selected, more
        // than one file when setting an invoice, merged files present, and synchronised
        // attachments present.
        List<String> fileIds = this.getCheckedId();
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选要操作的文件。","ScanSupplementFormPlugin_5","imc-bds-formplugin"));
            return;
        }
        if (StringUtils.equals("invoice", fileType) && fileIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅允许选择单个文件设为发票。","ScanSupplementFormPlugin_6","imc-bds-formplugin"));
            return;
        }
        if(hasMergeFile()){
            this.getView().showTipNotification(ResManager.loadKDString("已合并的文件不支持修改文件类型。","ScanSupplementFormPlugin_7","imc-bds-formplugin"));
            return;
        }
        if (checkFileIsRimAtt()) {
            this.getView().showTipNotification(ResManager.loadKDString("同步生成的附件不支持修改文件类型。","AbstractScanFormPlugin_88","imc-bds-formplugin"));
            return;
        }
        logger.info("修改文件类型{}", fileIds);
        // Only selected ids that are still shown are handled. Files hidden for deletion drop out
        // here.
        List<FileInfo> findList = getFileInfo().stream().filter(v -> fileIds.contains(v.getFileId() + "")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(findList)){
            this.getView().showTipNotification(ResManager.loadKDString("未获取到选中数据。","ScanSupplementFormPlugin_8","imc-bds-formplugin"), 5000);
            return;
        }

        for (FileInfo fileInfo : findList) {
            // A cover, or an invoice whose match status is "3", aborts the whole call. Changes
            // staged earlier in this loop stay staged, and no success tip is shown.
            if("cover".equals(fileInfo.getFileType())){
                this.getView().showTipNotification(ResManager.loadKDString("封面文件不允许设置附件或发票。","ScanSupplementFormPlugin_9","imc-bds-formplugin"), 5000);
                return;
            }
            if(StringUtils.equals(fileInfo.getFileType(),"invoice")){
                String matchStatus = invoiceMatchStatus(fileInfo.getFileId()+"");
                if(StringUtils.equals(matchStatus,"3")){
                    this.getView().showTipNotification(ResManager.loadKDString("不能将已匹配发票设置为附件或发票。","ScanSupplementFormPlugin_10","imc-bds-formplugin"), 5000);
                    return;
                }
            }

            String selectId = fileInfo.getFileId() + "";
            // A file turned into an invoice is sent back to recognition when it has no invoice
            // data or its status is "4". That path returns straight away, so nothing is staged and
            // the tree is redrawn from the recognition run.
            if(StringUtils.equals("invoice", fileType)){
                //设为发票时，没有发票数据或状态为4的文件需要重新识别
                long id = Long.parseLong(selectId);
                boolean needSys = false;

                List<Long> noInvoiceDataIds = getFileCollectService().getNoInvoiceDataIds(Lists.newArrayList(id));
                if (!noInvoiceDataIds.isEmpty()) {
                    needSys = true;
                }else {
                    Optional<FileInfo> first = getFileInfo().stream().filter(v -> v.getFileId() == id).findFirst();
                    if(first.isPresent() && StringUtils.equals(first.get().getStatus(), "4")){
                        needSys = true;
                    }
                }
                if(needSys){
                    List<FileInfo> resultList = getFileInfo();
                    List<FileInfo> list = resultList.stream().filter(v -> v.getFileId() == id).collect(Collectors.toList());
                    // The index cache and the batch file count are updated before scannerSuccess,
                    // which processes just this one file under the current upload batch.
                    // showProcess then follows progress for that batch.
                    setFileIndexCache(resultList, id);
                    String uploadBatch = getUploadBatch();
                    RecognitionService.incFileCount(uploadBatch, list.size());
                    ScannerService.scannerSuccess(list, uploadBatch, getBillId(), id,
                        false, isSupplement(), "2", getFileCollectService(),true,this.getView().getPageId(), false, null);
                    showProcess(list.size(), uploadBatch);
                    refreshCustomControl();
                    return;
                }
            }

            // 补改时封面不允许设置为其他类型
            if (StringUtils.equals(fileInfo.getFileType(), "cover")) {
                this.getView().showTipNotification(ResManager.loadKDString("发票补改不能将封面设置为其他附件或发票。","ScanSupplementFormPlugin_11","imc-bds-formplugin"), 5000);
                return;
            }
            // The comparison uses the stored type, not the staged one. Choosing a file's stored
            // type again removes its staged entry instead of staging a no-op. For example, an
            // attachment set to invoice and then back to attachment ends with no entry.
            if(StringUtils.equals(fileInfo.getFileType(), fileType)){
                removeUpdateFileType(selectId);
            }else {
                addUpdateFileType(selectId, fileType);
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("设置%1$s成功","ScanSupplementFormPlugin_12","imc-bds-formplugin",StringUtils.equals("invoice", fileType) ? "发票" : "附件"), 5000);
        refreshCustomControl();
    }


    @Override
    protected JSONObject getTreeDatextParam(List<FileInfo> listFileInfo) {
        // Configures the file tree to show four explanatory rules in a panel 91 high, with
        // dragging and editing turned off.
        JSONObject extParam = new JSONObject();
        extParam.put("isShowExplain", Boolean.TRUE);
        extParam.put("explainList", Lists.newArrayList(
                ResManager.loadKDString("1、封面只能替换不能删除；","ScanSupplementFormPlugin_13","imc-bds-formplugin"),
                ResManager.loadKDString("2、只有授权的用户才能操作影像删除；","ScanSupplementFormPlugin_14","imc-bds-formplugin"),
                ResManager.loadKDString("3、签收匹配成功的发票不允许替换、删除；","ScanSupplementFormPlugin_15","imc-bds-formplugin"),
                ResManager.loadKDString("4、补改上传的文件只做识别不做签收匹配；","ScanSupplementFormPlugin_16","imc-bds-formplugin")
        ));
        extParam.put("draggable", Boolean.FALSE);
        extParam.put("isEdit", Boolean.FALSE);
        extParam.put("explainHeight", 91);
        return extParam;
    }

    @Override
    protected void extTreeNodeAttribute(FileInfo fileInfo, DraggableTreeConstant node, int i) {
        if(StringUtils.equals(node.getFileType(),"invoice")){
            String matchStatus = invoiceMatchStatus(node.getId());
            if(StringUtils.equals(matchStatus,"3")){
                node.setIsMatch(ResManager.loadKDString("匹配成功","ScanSupplementFormPlugin_17","imc-bds-formplugin"));
            }else{
                node.setIsMatch(ResManager.loadKDString("未匹配","ScanSupplementFormPlugin_18","imc-bds-formplugin"));
            }
        }
        
        // A staged type overrides the node's type, so the title shows the pending change. Invoice
        // and attachment titles carry the position i, for example "发票2".
        String fileType = getUpdateFileType().getString(node.getId());
        if(StringUtils.isNotBlank(fileType)){
            node.setFileType(fileType);
        }
        String title = StringUtils.equals("cover",node.getFileType()) ? ResManager.loadKDString("封面","ScanSupplementFormPlugin_19","imc-bds-formplugin") : StringUtils.equals("invoice",node.getFileType()) ? ResManager.loadKDString("发票%1$s","ScanSupplementFormPlugin_20","imc-bds-formplugin",i) : ResManager.loadKDString("附件%1$s","ScanSupplementFormPlugin_21","imc-bds-formplugin",i);
        // The branch follows the stored file type. A cover's title becomes its bill number and its
        // status comes from repeat(). An invoice keeps a status it already has and only takes the
        // deal status when its status is empty. Other files always take the deal status.
        if(StringUtils.equals("cover",fileInfo.getFileType())){
            title = fileInfo.getBillNo();
            node.setStatus(repeat(fileInfo));

        }else if(StringUtils.equals("invoice",fileInfo.getFileType())){
            //补改页面判断树节点情况
            String status = node.getStatus();
            logger.info("extTreeNodeAttribute status:{}",status);
            logger.info("extTreeNodeAttribute dealStatus:{}",fileInfo.getDealStatus());

            if(StringUtils.isEmpty(status) && !StringUtils.equals(status,"22")){
                node.setStatus(fileInfo.getDealStatus());
            }

        }else{
            node.setStatus(fileInfo.getDealStatus());

        }
        getStatusDes(node);
        node.setTitle(title);
    }

    /**
     * 返回影像的发票匹配情况
     *
     * @param fileId 发票附件文件id
     * @return 发票匹配状态
     */
    private String invoiceMatchStatus(String fileId) {
        String matchStatus = null;
        QFilter fileIdQF = new QFilter("fileid", "=", Long.parseLong(fileId));
        DynamicObjectCollection invoiceFileInfos = QueryServiceHelper.query("bds_invoice", "match_status", new QFilter[]{fileIdQF});
        if (!invoiceFileInfos.isEmpty()) {
            matchStatus = invoiceFileInfos.get(0).getString("match_status");
        }
        logger.info("检查是否已匹配发票 {} {}",fileId,matchStatus);
        return matchStatus;
    }


    protected void delete() {

        // Validates the selection and stages it for confirmation. Nothing is deleted until the
        // user confirms in confirmCallBack.
        List<String> fileIds = this.getCheckedId();
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选要删除的文件。","ScanSupplementFormPlugin_22","imc-bds-formplugin"), 5000);
            return;
        }

        if(hasMergeFile()){
            this.getView().showTipNotification(ResManager.loadKDString("已合并的文件不支持删除。","ScanSupplementFormPlugin_23","imc-bds-formplugin"));
            return;
        }

        List<FileInfo> fileInfos = getFileInfo();
        // The loop runs over the shown files, not the selection, so removing ids from the
        // selection inside it is allowed. A matched invoice anywhere in the selection cancels the
        // whole deletion.
        for(FileInfo fileInfo : fileInfos){
            if(fileIds.contains(fileInfo.getFileId() + "")){
                if(StringUtils.equals(fileInfo.getFileType(),"invoice")){
                    if(StringUtils.equals(this.invoiceMatchStatus(fileInfo.getFileId()+""),"3")) {
                        this.getView().showTipNotification(ResManager.loadKDString("已有匹配关系的影像文件不允许删除。","ScanSupplementFormPlugin_24","imc-bds-formplugin"), 5000);
                        return;
                    }
                }else if(StringUtils.equals(fileInfo.getFileType(),"cover")){
                    // Covers are never deleted. If the cover is the only shown file the call
                    // stops. Otherwise the cover is quietly dropped from the selection, and the
                    // call stops if nothing is left.
                    if(fileInfos.size() == 1){
                        this.getView().showTipNotification(ResManager.loadKDString("封面不允许删除。","ScanSupplementFormPlugin_25","imc-bds-formplugin"), 5000);
                        return;
                    }
                    fileIds.remove(fileInfo.getFileId() + "");
                    if(fileIds.size() == 0){
                        this.getView().showTipNotification(ResManager.loadKDString("封面不允许删除。","ScanSupplementFormPlugin_26","imc-bds-formplugin"), 5000);
                        return;
                    }
                }
            }
        }

        // The cleaned selection is cached for the confirmation callback. The button map gives
        // captions for the confirm and cancel buttons, and the prompt gives the number of records.
        getPageCache().put("cacheDeleteIdsKey",JSONArray.toJSONString(fileIds));
        Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
        btnName.put(6, this.confirmDelTip());
        btnName.put(2, this.cancelTip());
        String tips = ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复，且调阅的时候不可查看\n确定要删除该记录吗？","ScanSupplementFormPlugin_27","imc-bds-formplugin",fileIds.size());
        this.getView().showConfirm(tips, "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("deleteConfirmBackKey",this), btnName);

    }

    @Override
    void finishDo() {
        // 合并文件
        mergeFiles();
        List<FileInfo> fileInfo = getFileInfo();
        if(fileInfo.size() < 2){
            return;
        }
        List<Long> fileIds = Lists.newArrayList();
        // Index 0 is taken as the bill's own cover. Any other file typed as a cover is collected,
        // and those are changed to attachments unless multiple covers are enabled.
        for(int i = 1; i < fileInfo.size(); i++){
            // 找到替换的封面
            if(StringUtils.equals(fileInfo.get(i).getFileType(),"cover")){
                // 其他封面文件做设置为附件操作
                fileIds.add(fileInfo.get(i).getFileId());
            }
        }
        FileCollectService service = getFileCollectService();
        if(!BdsConfigContant.openMultiCover()){
            //更新文件类型
            service.updateFileType(fileIds, "attach", "");
        }

        // A non-blank new file id means a replacement cover was captured. The id is cleared from
        // the service first, then the new file is stamped as a cover with the bill number and bill
        // id of the current first file.
        String newFileId = service.getNewFileId();
        if(StringUtils.isNotBlank(newFileId)){
            service.removeNewFileId();
            //将替换的封面的单据号和bill_id改成与补改单封面一致
            service.updateFileTypeAll(Lists.newArrayList(Long.parseLong(newFileId)), "cover", fileInfo.get(0).getBillNo(), fileInfo.get(0).getBillid());

            // If the original cover is still among the page's files, the new cover's data is
            // copied into the original record, which keeps its id and sequence, and the extra
            // record is deleted. Otherwise the original cover is hidden until save.
            List<FileInfo> queryFileByBillId = service.queryFileByPageId(null);
            // 判断有无替换封面，有则更新封面数据
            if(queryFileByBillId.stream().anyMatch(v -> v.getFileId().equals(fileInfo.get(0).getFileId()))){
                //将新封面信息赋值给原封面
                DynamicObject newFileObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(newFileId), "bds_file");
                FileInfo newFile = FileCollectService.dynamicObjectToFileInfo(newFileObj);
                service.updateByFileInfo(newFile,fileInfo.get(0).getFileId(),fileInfo.get(0).getFileSeq());
                //删除添加的新封面
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bds_file"), new Object[]{newFile.getFileId()});
            }else{
                // 否则将原封面加入不显示的删除缓存
                addDeleteCache(Lists.newArrayList(fileInfo.get(0).getFileId() + ""));
            }
        }
        // 去掉恢复删除的已保存数据id
        JSONArray restoreDeleteFileIds = service.getRestoreDeleteFile();
        // Ids that the service reports as restored are removed from the hidden set. The cache is
        // cleared and rewritten because getDeleteCache returns a separate copy.
        JSONArray deleteCache = getDeleteCache();
        deleteCache.removeIf(v -> restoreDeleteFileIds.contains(v));
        clearDeleteCache();
        addDeleteCache(deleteCache.toJavaList(String.class));
        service.clearRestoreDeleteFile();
        // Clears the supplement marks and replacement-cover state set during upload, so the next
        // upload starts clean.
        clearUpdateId();
        service.clearCoverResource();
        service.removeReplaceCoverId();
        clearIsSupplement();

    }

    @Override
    protected List<FileInfo> getFileInfo(){
        // Hides files staged for deletion, so every caller sees the pending state. For example,
        // base ids [1,2,3] with hidden ["2"] give [1,3].
        List<FileInfo> fileInfoList = super.getFileInfo();
        JSONArray notShowIds = getDeleteCache();
        logger.info("影像补改页面查询 {} {} {}",fileInfoList.size(),notShowIds,JSONObject.toJSONString(fileInfoList));
        if (notShowIds != null && !notShowIds.isEmpty()) {
            List<Long> needDelete = notShowIds.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
            fileInfoList = fileInfoList.stream().filter(v -> !needDelete.contains(v.getFileId())).collect(Collectors.toList());
        }
        return fileInfoList;
    }

    @Override
    String getFileCollectNode() {
        return "1";
    }

    @Override
    protected FileCollectService getFileCollectService() {
        // Every service taken through this method is given the hidden ids as files to delete, so
        // its queries and writes follow the same pending state.
        FileCollectService service = super.getFileCollectService();
        JSONArray notShowIds = getDeleteCache();
        if (notShowIds != null && !notShowIds.isEmpty()) {
            List<Long> needDelete = notShowIds.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
            service.setNeedDeleteFileIds(needDelete);
        }
        return service;
    }

    protected Long getCoverId() {
        // The first shown file counts as the cover. An empty list gives 0, and hidden files are
        // never returned.
        List<FileInfo> fileInfos = getFileInfo();
        if (CollUtils.isEmpty(fileInfos)) {
            return 0L;
        }
        return fileInfos.get(0).getFileId();
    }

    /**
     * 清空删除缓存
     */
    protected void clearDeleteCache() {
        getPageCache().remove("deleteNotShowIds");
    }

    protected JSONArray getDeleteCache() {
        // Each call parses a new array from the cache, or returns an empty one. Changing the
        // result has no effect until it is written back, as addDeleteCache does.
        String notShowIdsCache = getPageCache().get("deleteNotShowIds");
        JSONArray notShowIdArr = new JSONArray();
        if (StringUtils.isNotBlank(notShowIdsCache)) {
            notShowIdArr = JSONArray.parseArray(notShowIdsCache);
        }
        return notShowIdArr;
    }

    protected void addDeleteCache(List<String> notShowIds) {
        JSONArray notShowIdArr = getDeleteCache();
        // Appends to what is already stored without removing duplicates, then writes the whole
        // array back.
        notShowIdArr.addAll(notShowIds);
        logger.info("addDeleteCache {}", notShowIdArr);
        getPageCache().put("deleteNotShowIds", notShowIdArr.toJSONString());
    }

    private JSONObject getUpdateFileType() {
        // Staged type changes map a file id string to its target type. As with the delete cache,
        // the result is a new copy on each call.
        String idFileTypeMapCache = getPageCache().get("updateFileType");
        JSONObject idFileTypeMap = new JSONObject();
        if (StringUtils.isNotBlank(idFileTypeMapCache)) {
            idFileTypeMap = JSONObject.parseObject(idFileTypeMapCache);
        }
        return idFileTypeMap;

    }

    private void addUpdateFileType(String id,String fileType) {
        JSONObject idFileTypeMap = getUpdateFileType();
        // Adding an id again overwrites its earlier target type, so the last choice wins.
        idFileTypeMap.put(id, fileType);
        getPageCache().put("updateFileType", idFileTypeMap.toJSONString());
    }

    private void removeUpdateFileType(String id) {
        JSONObject idFileTypeMap = getUpdateFileType();
        idFileTypeMap.remove(id);
        getPageCache().put("updateFileType", idFileTypeMap.toJSONString());
    }

    private void clearUpdateFileType() {
        getPageCache().remove("updateFileType");
    }


    /**
     * 设置为其他分类
     */
    private void setOtherClassify() {
        // Stored types are read from bds_file for each selected id. Any cover, or any invoice with
        // match status "3", aborts before the picker opens.
        List<String> fileIds = this.getCheckedId();
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选要操作的文件。","ScanSupplementFormPlugin_28","imc-bds-formplugin"));
            return;
        }
        if(hasMergeFile()){
            this.getView().showTipNotification(ResManager.loadKDString("已合并的文件不支持修改文件类型。","ScanSupplementFormPlugin_29","imc-bds-formplugin"));
            return;
        }
        logger.info("补改选中的文件 {}", fileIds);
        //不支持封面分类,已匹配发票不支持分类
        for (String fileId : fileIds) {
            Long aFileId = Long.valueOf(fileId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(aFileId, "bds_file");
            String fileType = dynamicObject.getString("file_type");
            if(StringUtils.equals("cover",fileType)){
                this.getView().showTipNotification(ResManager.loadKDString("封面不允许分类","ScanSupplementFormPlugin_30","imc-bds-formplugin"));
                return;
            }
            if(StringUtils.equals("invoice",fileType)){
                String matchStatus = invoiceMatchStatus(aFileId + "");
                // 已匹配发票不支持修改文件类型
                if(StringUtils.equals(matchStatus,"3")){
                    this.getView().showTipNotification(ResManager.loadKDString("不能将已匹配发票设置为附件或发票。","ScanSupplementFormPlugin_31","imc-bds-formplugin"), 5000);
                    return;
                }
            }
        }



        // Opens a modal 1200 by 750 tree list of enabled classification configs in select mode.
        // The choice comes back through closedCallBack under "other_classify_callback".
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
        listShowParameter.setCaption(ResManager.loadKDString("设为其他分类","ScanSupplementFormPlugin_32","imc-bds-formplugin"));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "other_classify_callback"));
        this.getView().showForm(listShowParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if(org.apache.commons.lang3.StringUtils.equals("other_classify_callback", key)){
            Object returnData = evt.getReturnData();
            // Empty return data is ignored. More than one selected row is refused, because a file
            // can take only one other classification.
            if (ObjectUtils.isNotEmpty(returnData)) {
                // 获取返回数据
                List<ListSelectedRow> idList = (List<ListSelectedRow>) evt.getReturnData();

                if(!CollectionUtils.isEmpty(idList)&&idList.size()>1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("附件只能设置一个其他分类，请重新选择~","ScanSupplementFormPlugin_33","imc-bds-formplugin"));
                    return;
                }

                // The single row's primary key and name go to the two-argument updateFile
                // overload. The key is cast to Long, so a row whose key is not a Long throws here.
                ListSelectedRow listSelectedRow = idList.get(0);
                Long id = (Long) listSelectedRow.getPrimaryKeyValue();
                String name = listSelectedRow.getName();
                updateFile(name, id);
            }
        }

    }

    @Override
    protected boolean isSupplementScan() {
        return true;
    }

}
