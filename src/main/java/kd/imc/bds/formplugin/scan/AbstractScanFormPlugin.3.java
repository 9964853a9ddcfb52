package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.collect.service.ScannerService;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.LabelService;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);
    /**
     * The checks run in this order and each one stops with a tip: empty selection, multiple files
     * for invoice, merged file, signed file, synced attachment. Only then does the list overload
     * run.
     */
    protected void updateFile(String fileType) {
        List<String> fileIds = getCheckedId();
        if (fileIds.isEmpty()) {
            this.getView().showTipNotification(pleaseSelectFileTip());
            return;
        }
        // Invoice conversion is limited to one file because the list overload starts recognition
        // only for the first selected id.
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
        // Each id goes through the single-file path on its own. A failure on one file returns only
        // from that file, and tips are shown once per file.
        for (String checkedId : fileIds) {
            this.updateFile(fileType, checkedId, classifyId);
        }
    }

    /**
     * Returns null after showing a tip when zero or several files are selected, so callers must
     * handle null.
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
        // Ids must be numeric; Long.valueOf throws on anything else.
        List<Long> fileIds = selectIds.stream().map(Long::valueOf).collect(Collectors.toList());

        //禁止自动生成的文件执行
        DynamicObjectCollection selectFiles =
            QueryServiceHelper.query("bds_file" , "file_type,file_url" ,
                new QFilter[] {new QFilter("id" , "in" , fileIds)});
        // Any selected file with an empty file_url aborts the whole batch before any update, so
        // nothing is changed.
        for (DynamicObject selectFile : selectFiles) {
            String fileUrl = selectFile.getString("file_url");

            if(StringUtils.isEmpty(fileUrl)) {
                this.getView().showTipNotification(ResManager.loadKDString("自动生成的文件不允许执行文件类型的切换", "AbstractScanFormPlugin_22",
                        "imc-bds-formplugin"));
                return;
            }

        }

        // Only conversions to attach or invoice consult the file type configuration. Cover and
        // other types skip this check.
        if(StringUtils.equals("attach",fileType) || StringUtils.equals("invoice",fileType)){
            QFilter fileIdFilter =  new QFilter("fileid", "in", fileIds);
            DynamicObjectCollection invoiceObjs =QueryServiceHelper.query("bds_invoice", "invoice_type, fileid", fileIdFilter.toArray());
            if(invoiceObjs != null && !invoiceObjs.isEmpty()){
                for(DynamicObject invoiceObj : invoiceObjs){
                    if(invoiceObj == null) continue;
                    // With support_switch "0", business_type "5" blocks conversion to attach and
                    // "4" blocks conversion to invoice. Rows without a config are not checked.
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
                        // A file currently typed as cover is exempt from the attach block. This
                        // costs one extra query per matching invoice row.
                        if(billFileObj != null && "cover".equals(billFileObj.getString("file_type"))){
                            continue;
                        }
                        this.getView().showTipNotification(ResManager.loadKDString("系统配置当前文件类型为发票，不能手动转附件，如需调整可联系管理员修改文件类型配置。",
                            "AbstractScanFormPlugin_23", "imc-bds-formplugin"));
                        // The first blocked row ends the method before any file type is written.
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
        // File types are written for every id before recognition is considered, so a later
        // recognition failure does not roll back the type change.
        updateFileTypeByIds(selectIds, service, fileType);
        if (StringUtils.equals("invoice", fileType)) {
            //单选单文件
            boolean hasRecognition = updateFileToInvoice(selectIds.get(0), service, fileType);
            if (hasRecognition) {
                // When recognition is started, the success tip and the deal_status update are
                // skipped. The progress display reports the outcome instead.
                return;//会触发解析提示，就直接返回
            }
        }
        String tipsType = StringUtils.equals("cover", fileType) ? "封面" : (StringUtils.equals("invoice", fileType) ? "发票" : "附件");
        this.getView().showSuccessNotification(
            ResManager.loadKDString("设置%1$s成功", "AbstractScanFormPlugin_25", "imc-bds-formplugin", tipsType));
        Map<Long, Object> idMap = Maps.newHashMapWithExpectedSize(selectIds.size());
        for (String selectId : selectIds) {
            long id = Long.parseLong(selectId);
            // Every selected file gets deal_status "5" after a successful type change.
            idMap.put(id, "5");
        }
        getFileCollectService().updateFile(idMap, "deal_status");
        refreshCustomControl();
    }

    /**
     * This writes one row per id. Only cover files get a bill number from the QR code. Unlike the
     * single-file overload, a blank bill number is not rejected here.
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
     * Returns true when recognition was started again. That happens either when the file has no
     * invoice data, or when its cached status is "4" (parse failed).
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
            // The index cache is filled from the full file list before recognition starts.
            setFileIndexCache(resultList,id);
            String uploadBatch = getUploadBatch();
            // The batch count is raised by the number of matching entries before recognition runs,
            // so progress totals include this file. If the file is not in the cached list, the
            // count rises by 0.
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
        // Any exception from the QR parse or from the type update is reported as an unrecognized
        // QR code, and the method returns without setting deal_status.
        try {
            // 解析票据中的业务单据编号，解析票据后设置文件为封面
            if (StringUtils.equals("cover", fileType)) {
                logger.info("【影像采集】解析封面二维码：{}", selectId);
                // 获取文件二维码中的业务单据编号
                billNo = service.getBillNo(id);
                // A blank bill number aborts before the type change, so the file keeps its
                // previous type.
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
                // Recognition runs synchronously here, unlike the progress-based path in
                // updateFileToInvoice.
                Map<Long, String> resultMap = RecognitionService.recognitionCheck(Lists.newArrayList(fileIds), null, false, false);

                // On failure the new type is already saved but deal_status is left unchanged.
                if(StringUtils.equals(resultMap.get(id), "4")) {
                    this.getView().showTipNotification(ResManager.loadKDString("解析失败", "AbstractScanFormPlugin_29", "imc-bds-formplugin"));
                    refreshCustomControl();
                    return;
                }
                // Execution falls through, so the "set invoice succeeded" tip follows this one.
                this.getView().showSuccessNotification(ResManager.loadKDString("解析成功", "AbstractScanFormPlugin_30", "imc-bds-formplugin"));
            }
        }
        // Any type other than cover, invoice or attach is labelled as another category attachment.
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
                LabelService.showFileLabelF7(this, Long.valueOf(selectedId));
            }else {
                // 0L is passed when no tree node is selected.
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
            // fileid may be absent from the payload, in which case a null file id is passed to the
            // dialog.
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
                // A failed retry leaves the view unrefreshed; only a successful one refreshes the
                // control.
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
}
