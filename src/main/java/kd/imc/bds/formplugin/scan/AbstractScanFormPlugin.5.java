package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.recognition.RecognitionService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 影像采集基础类
 */
public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);



    protected void changeOrderForScanUpload(List<DraggableTreeConstant> newNodeList) {

        List<DraggableTreeConstant> oldNodeList = getLastNodeList();

        // File id maps to the title and file type of the bill it sat under before the drag.
        Map<String, String> oldTitleMap = new HashMap<>(oldNodeList.size());
        Map<String, String> oldTypeMap = new HashMap<>(oldNodeList.size());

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
        // The root and bill level sizes must match, or the index-based comparison below would read
        // past the old list.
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
                    seq++;
                    DraggableTreeConstant changeNode = newFileList.get(k);
                    // A file counts as moved when its slot in the old list is missing or holds
                    // another id. Files that keep their index are not recorded, and files dropped
                    // from the old list are not detected here.
                    if (oldFileList.size() < k + 1 || !StringUtils.equals(oldFileList.get(k).getId(), changeNode.getId())) {
                        JSONObject nodeJson = new JSONObject();
                        nodeJson.put("changeNode", changeNode);
                        nodeJson.put("newTitle", title);
                        nodeJson.put("oldTitle", oldTitleMap.get(changeNode.getId()));
                        nodeJson.put("newFileType", newFileTYpe);
                        nodeJson.put("oldFileType", oldTypeMap.get(changeNode.getId()));
                        // Worked example: seq restarts at 1 per root and grows across all file
                        // types under it, so at time T the third file under a root gets about T+4.
                        // The clock is read again for each file.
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
            // A single signed file moved to another bill or type stops the whole drag before
            // anything is saved. Reordering inside the same bill and type is still allowed.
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
            // The file type is recorded only when the bill is unchanged. For a move to another
            // bill newFileType stays absent, and the later save keeps the stored file_type.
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
        // A type change needs confirmation first. The pending updates wait in the page cache under
        // orderNewListForUploadMatch until confirmOrderForUploadMatch reads them back.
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

    private void updateOrderSeqAndBillNo(JSONObject updateNodsMap) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
        // Map keys are string ids, and a non-numeric key throws while parsing. Ids with no stored
        // row are simply not returned and not updated.
        DynamicObject[] fileObjs = BusinessDataServiceHelper.load(updateNodsMap.keySet().stream().map(Long::parseLong).distinct().toArray(), mainEntityType);
        for (DynamicObject fileObj : fileObjs) {
            // The key is rebuilt from the loaded id so it matches the string key used when the map
            // was filled.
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
        // Seq, bill and type are saved first, so that updateFileSeqByBillNo works on the new
        // values.
        SaveServiceHelper.save(fileObjs);
        updateFileSeqByBillNo();
    }

    private void confirmOrderForUploadMatch() {
        String updateNodsMapStr = getPageCache().get("orderNewListForUploadMatch");
        // An empty cache means no pending change, so nothing is saved.
        if (StringUtils.isEmpty(updateNodsMapStr)) {
            return;
        }
        JSONObject updateNodsMap = JSONObject.parseObject(updateNodsMapStr);
        updateOrderSeqAndBillNo(updateNodsMap);
    }

    /**
     * The bill number changes only when a cover number was cached. The type update and the sort
     * save always run.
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
        // Both values are required, and a missing one or an unknown file only logs.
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
     * Returns the first id under newType that the same root index lacked before, or an empty
     * string when nothing new was found.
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
     * Only nodes typed file are collected, keyed by numeric id. Empty branches are skipped, and
     * other nodes are searched recursively.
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
     * Depth-first walk. The list keeps the on-screen order of files, and updateSort relies on that
     * order.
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
            // With no cached angles, the last file whose angle differs becomes the rotated one.
            // With a cache, a file counts only if it has a cached angle and that angle changed.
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
        logger.info("【影像采集】单选选中：{}", id);
        getPageCache().put("cacheSelectedIdKey", id);
    }

    /**
     * @Description 缓存点击多选选中文件
     */
    private void putCheckedId(String ids) {
        logger.info("【影像采集】多选选中：{}", ids);
        boolean hasNotRescanImages = false;
        // Entries containing "title" are tree headers, not files. The remaining ids must parse as
        // Long, and the cache keeps only ids that exist in bds_file.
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
                // One selected file without a rescan status is enough to disable the rescan
                // buttons. A blank selection leaves them enabled.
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

    protected void buttonOfRescan(boolean enable) {
        getView().setEnable(enable, "bar_isinvoice", "bar_isattach", "bar_iscover", "bar_replaceimage", "bar_replacecover", "bar_insertscan1","merge_image_button", "delete");
    }

    /**
     * Both the page cache key and the recognition cache for this batch are cleared.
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
     * The page progress bar is stopped before the floating bds_process form opens. Its close
     * callback is keyed bds_process, and flex_tool stays disabled here.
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
     * One batch id per page, created from the clock on first use and reused until clearUploadBatch
     * removes it.
     */
    protected String getUploadBatch() {
        String uploadBatch = getPageCache().get("uploadBatch");
        if (StringUtils.isEmpty(uploadBatch)) {
            uploadBatch = String.valueOf(System.currentTimeMillis());
            getPageCache().put("uploadBatch", uploadBatch);
        }
        return uploadBatch;
    }

}
