package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.open.utils.FileCollectUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

    public static void repeatStatus(String imageNo) {
        ErrorCode[] errorCodeList = new ErrorCode[]{
                ErrorCodeContant.BILL_CANCEL, ErrorCodeContant.BILL_SUBMITED,
                ErrorCodeContant.BILL_NOTEXISTS, ErrorCodeContant.BILL_SCAN_NOT_ALLOW};
        // getRepeatStatus runs once per code, in the listed order.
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
        DynamicObject scanSpotObj = (DynamicObject) getModel().getValue("scan_spot");
        // Null when no scan spot is chosen.
        if (null == scanSpotObj)
            return null;
        return scanSpotObj.getLong("id");
    }


    /**
     * @param fileInfo 获取影像状态
     * @return
     */
    protected String getImageStatus(FileInfo fileInfo) {
        String imageStatus = "";
        FileCollectService fileCollectService = getFileCollectService();
        DynamicObject dynamicObject = fileCollectService.queryBillByNo(fileInfo.getBillNo());
        // Empty string when no bill matches the file's bill number.
        if (dynamicObject != null) {
            imageStatus = dynamicObject.getString("image_status");
        }
        return imageStatus;
    }

    protected List<FileInfo> getFileInfo() {
        FileCollectService service = getFileCollectService();
        return service.queryFileByPageId(getBillId());
    }

    protected FileCollectService getFileCollectService() {
        return new FileCollectService(getBatchNo());
    }

    protected String getBatchNo() {
        String pageId = getPageCache().get("batchNo");
        if (StringUtils.isBlank(pageId)) {
            pageId = (String) getView().getFormShowParameter().getCustomParam("batchNo");
        }
        if (StringUtils.isBlank(pageId)) {
            // A new id is generated only when neither the page cache nor the show parameter has
            // one. Storing it keeps every later call on this page on the same batch.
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
        String billIdStr = getPageCache().get("billId");
        if (StringUtils.isNotBlank(billIdStr)) {
            // 0 when no bill id is cached; a non-numeric value throws NumberFormatException.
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
        String treeNodeIds = getPageCache().get("cacheCheckedIdKey");
        if (StringUtils.isNotBlank(treeNodeIds)) {
            return JSONArray.parseArray(treeNodeIds, String.class);
        }
        return Lists.newArrayList();
    }


    //设置状态字典项
    protected void getStatusDes(DraggableTreeConstant treeData) {
        String status = treeData.getStatus();
        String statusDes = (String) FileContant.STATUS_DES_MAP.getOrDefault(status, "");
        treeData.setStatusDes(statusDes);
    }

    /**
     * 读取旋转角度的值
     */
    private int getAngle(FileInfo fileInfo) {
        String idRotate = getView().getPageCache().get("cacheIdRotateKey");
        if (StringUtils.isNotBlank(idRotate)) {
            JSONObject idRotateJson = JSONObject.parseObject(idRotate);
            // Once a rotation map is cached, a file missing from it reads as 0 (fastjson's
            // getIntValue default), not its own stored angle.
            return idRotateJson.getIntValue(fileInfo.getFileId() + "");
        }
        //返回默认旋转角度
        return fileInfo.getRotationAngle();
    }

    private String showTips(List<DraggableTreeConstant> dtList) {
        String result = "";
        List<String> failTypeList = Lists.newArrayList("6", "8", "7", "9", "22");
        int fail = 0;
        for (DraggableTreeConstant node : dtList) {
            if (failTypeList.contains(node.getStatus())) {
                fail++;
            }
        }
        // Empty result when no node has one of the listed statuses.
        if (fail > 0) {
            result = ResManager.loadKDString("本次扫描采集单据中包含%1$s笔异常不可提交的单据", "AbstractScanFormPlugin_64",
                    "imc-bds-formplugin", fail);
        }
        return result;
    }

    protected void extTreeNodeAttribute(FileInfo fileInfo, DraggableTreeConstant draggableTreeConstant, int index) {
        draggableTreeConstant.setIsMatch("");
    }

    abstract JSONObject getTreeDatextParam(List<FileInfo> fileInfoList);

    void finishDo() {
        // Order matters here: sortOfSDJ writes file_seq after the earlier steps, and
        // setFileCheckId comes last so the cached index is resolved against the final file order.
        mergeFiles();
        // 判断是否为新上传的补扫换封
        handleSupplementCoverFile();
        clearUpdateId();
        clearIsSupplement();
        updateFileSeqByBillNo();
        sortOfSDJ();
        setFileCheckId();
    }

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
                    // The new upload's data is written onto the old cover's id and sequence, then
                    // the new record is deleted, so the cover keeps its id and its place.
                    service.updateByFileInfo(newFile, oldFile.getFileId(), oldFile.getFileSeq());
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bds_file"), new Object[]{newFile.getFileId()});
                }
            }
            // Both cached ids are cleared whenever both were present, even if either file was not
            // found in the list.
            service.removeNewFileId();
            service.removeReplaceCoverId();
        }
    }

    public boolean setSupplementUpload(Object[] urls) {
        if (urls == null) {
            getView().showTipNotification(ResManager.loadKDString("请上传文件", "AbstractScanFormPlugin_65",
                    "imc-bds-formplugin"));
            return false;
        }
        // Exactly one file is required for a cover replacement.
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
        // These values are read once by isSupplement and getUpdateId.
        getPageCache().put("is_supplement", "1");
        getPageCache().put("update_id", checkedId);
        getFileCollectService().cacheReplaceCoverId(checkedId);
        logger.info("采集页面替换封面，选择的id={}", checkedId);
        return true;
    }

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
        for (int i = 0; i < checkedFileList.size(); i++) {
            ids[i] = checkedFileList.get(i).getLong("id");
        }
        // Covers can never be replaced this way, and all checked files must share one file_type.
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
        // The checked ids must appear in the sorted file list as one unbroken run, in the order
        // they were checked, starting where the first checked id is found. Any mismatch inside
        // that run rejects the request.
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
        // The first checked file becomes the insert position, and all checked ids are cached
        // comma-joined for getReplaceUpload to read once.
        getPageCache().put("update_id", String.valueOf(ids[0]));
        String s = Arrays.stream(ids).map(String::valueOf).collect(Collectors.joining(","));
        cacheIsReplaceUpload(s);
        return true;
    }


    public void cacheIsReplaceUpload(String is) {
        getPageCache().put("isReplaceUpload", is);
    }

    public List<Long> getReplaceUpload() {
        String s = getPageCache().get("isReplaceUpload");
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        // Read once: the cached ids are removed, so a second call returns null.
        getPageCache().remove("isReplaceUpload");
        List<String> restoredList = Arrays.asList(s.split(","));
        List<Long> results = new ArrayList<>(restoredList.size());
        for (int i = 0; i < restoredList.size(); i++) {
            results.add(Long.parseLong(restoredList.get(i)));
        }
        return results;
    }

    boolean isSupplement() {
        String isSupplement = getPageCache().get("is_supplement");
        logger.info("是否为补改替换：{}", isSupplement);
        // Read once; later calls return false until the flag is set again.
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
        // getSelectId falls back to "0", so a position is always written here.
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

    long getUpdateId() {
        String updateId = getPageCache().get("update_id");
        logger.info("插入影像选中{}", updateId);
        // Read once, and 0 when nothing was cached.
        getPageCache().remove("update_id");
        if (StringUtils.isBlank(updateId)) {
            updateId = "0";
        }
        return Long.parseLong(updateId);
    }

    void clearUpdateId() {
        getPageCache().remove("update_id");
    }

    String getFileCollectNode() {
        // Add-scan takes precedence when both modes are set.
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
        String cacheNode = getPageCache().get("last_cache_node");
        List<DraggableTreeConstant> lastNodeList = Lists.newArrayListWithExpectedSize(0);
        if (StringUtils.isNotBlank(cacheNode)) {
            lastNodeList = JSONArray.parseArray(cacheNode, DraggableTreeConstant.class);
        }
        return lastNodeList;
    }

    protected String setDelete(List<Long> delList) {
        // 缓存一个数据表示已经删除过数据
        getPageCache().put("isDelete", "1");
        List<FileInfo> fileInfos = getFileInfo();
        // Scanning from the end finds the deleted file that sits latest in the list. The id after
        // it is returned, wrapping to the first file when it is the last entry. For example, with
        // files 1,2,3,4, deleting 2 and 3 returns "4", and deleting 4 returns "1". Returns "" when
        // no file matches.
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

    private void completeDelete(JSONObject controlParam) {
        String selectedId = getSelectId();
        String isDelete = getPageCache().get("isDelete");
        // The delete flag is consumed here, so the next-id hint is sent once per delete.
        if (StringUtils.equals(isDelete, "1")) {
            controlParam.put("isDelete", true);
            controlParam.put("nextShowId", selectedId);
            getPageCache().remove("isDelete");
        }
    }

    private void sortOfSDJ() {
        // 来源为REG_SDJ时，重排file_seq，封面排在最前
        String eventCode = (String) getView().getFormShowParameter().getCustomParam("eventCode");
        if (StringUtils.isBlank(eventCode)) {
            return;
        }
        JSONObject params = EventCodeUtils.getParam4EventCode(eventCode);
        String resource = params.getString("resource");
        if (!StringUtils.equals("REG_SDJ", resource)) {
            return;
        }
        String pageId = FileCollectUtils.getPageId(params);

        QFilter filter = new QFilter("pageid", "=", pageId);
        QFilter delStatusQf = new QFilter("delete_status", "=", "0");

        // Only this page's files that are not marked deleted are reordered, at most 5000 rows,
        // read in file_seq then pageno order.
        DynamicObject[] loads = BusinessDataServiceHelper.load("bds_file",
                "id,file_seq,file_type", new QFilter[]{filter, delStatusQf},
                "file_seq,pageno", 5000);
        long mill = System.currentTimeMillis();
        // Covers get sequence values counting down from the current time and all other files count
        // up, so every cover sorts ahead of every other file. For example, with mill 1000 and a
        // loaded order of a(text), b(cover), c(text), d(cover), the values are a=1000, b=999,
        // c=1002 and d=997. That gives d, b, a, c: other files keep their order while covers come
        // out reversed.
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

    protected void setFileIndexCache(List<FileInfo> fileInfoList, Long fileId) {
        if (CollectionUtils.isEmpty(fileInfoList)) {
            return;
        }
        for (int i = 0; i < fileInfoList.size(); i++) {
            FileInfo info = fileInfoList.get(i);
            // Only the first match is cached; if the id is absent, any earlier index stays.
            if (info.getFileId().equals(fileId)) {
                getPageCache().put("fileIndex", String.valueOf(i));
                return;
            }
        }
    }


    private void setFileCheckId() {
        String fileIndex = getPageCache().get("fileIndex");
        if (StringUtils.isEmpty(fileIndex)) {
            return;
        }

        int index = Integer.parseInt(fileIndex);
        List<FileInfo> resultList = getFileInfo();
        // When the list is shorter than the cached index, the index stays cached and nothing is
        // selected.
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

}
