package kd.imc.bds.formplugin.scan;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.ScannerService;
import kd.imc.bds.common.constant.BdsBillConstant;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.CollUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared base for scan collection forms. It holds the checks for merging and splitting images, the
 * lock handover between pages, and the tip texts. Subclasses supply the checked ids, file info,
 * bill id and scanner settings.
 */
public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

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
        // Only files that belong to a merged group (nonzero parent) are grouped by parent.
        // Unmerged files in the selection do not affect the split checks.
        for (DynamicObject obj : objs) {
            long fileParentid = obj.getLong("file_parentid");
            if (fileParentid != 0L) {
                List<DynamicObject> children = Optional.ofNullable(map.get(fileParentid)).orElseGet(ArrayList::new);
                children.add(obj);
                map.put(fileParentid, children);
            }
        }
        // The children are always sorted here, whatever the sort switch says, so positions match
        // the cover-grouped order.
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
            // The first selected child is looked up in the queried child list. Everything from
            // that position to the end must be exactly the selection, so only a tail of a merged
            // group can be split off. For example, with 4 children and the first selected child at
            // index 2, remain is 2, so exactly 2 children of that parent must be selected.
            long fileId = childrenSelect.get(0).getLong("id");
            for (int i = 0; i < childrenQuery.size(); i++) {
                FileInfo childQuery = childrenQuery.get(i);
                // If the first selected child is not in the queried list, no check fails for that
                // parent.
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
        // Runs before the contiguity check.
        if (hasMixInvoice(fileIds)) {
            getView().showTipNotification(ResManager.loadKDString("混贴发票不支持合并", "AbstractScanFormPlugin_80", "imc-bds-formplugin", new Object[0]));
            return false;
        }
        // start stays -1 until the first selected file is found in the sorted list. From there,
        // the next checkObjSize positions must hold the unmerged selected files in the same order.
        int start = -1;
        int skip = 0;
        // Files that already have a parent are left out of the contiguity check. If every selected
        // file is already merged, there is nothing to merge.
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
        // A zero parent and blank type or page id mean "not set", so they are removed and do not
        // count as a distinct value.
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
            // Finds the index of the parent in objs, or -1 when it is not selected.
            Integer parentIndex = Stream.iterate(0, i -> i + 1).limit(objsSize).filter(i -> parentId.equals(objs.get(i).getLong("id"))).findFirst()
                .orElse(-1);
            if (parentIndex == -1) {
                getView().showTipNotification(ResManager.loadKDString("请勾选所有需要合并的文件", "AbstractScanFormPlugin_86", "imc-bds-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private boolean hasMixInvoice(List<Long> fileIds) {
        QFilter qFilter = new QFilter("fileid", "in", fileIds);
        DynamicObjectCollection invoiceColl = QueryServiceHelper.query("bds_invoice", "id, fileid", new QFilter[] {qFilter});
        Set<Long> mixInvoice = new HashSet<>();
        for (DynamicObject billObj : invoiceColl) {
            // A second invoice row for the same file id means that file carries several invoices,
            // which blocks the merge.
            if (!mixInvoice.add(billObj.getLong("fileid"))) {
                return true;
            }
        }
        return false;
    }

    private List<FileInfo> sortFileInfoList(List<FileInfo> listFileInfo) {
        // When the config switch is on, the list is returned unchanged, including types that
        // sorting would drop.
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
     * Returns null, not an empty list, when nothing is checked, so callers must test for null. The
     * result is ordered by file_seq.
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
     * True only in add-scan mode, when any checked file has a collect node other than "6".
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
     * True when any checked file has a detail entry whose matchStatus is "3".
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
        // Ids are compared as strings, because the checked ids come in as strings.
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
        // Any result other than "Yes" closes the page.
        if (StringUtils.equals(evt.getResultValue(), "Yes")) {
            // 确认后强制将锁切换到当前页面
            long billId = 0;
            Object billIdObj = getView().getFormShowParameter().getCustomParam("billId");
            if (billIdObj != null) {
                String billStr = billIdObj.toString();
                billId = Long.parseLong(billStr);
            }
            // The lock is moved to this page first, so that the cached bill id and the page id
            // refresh below apply to the page that now holds the lock.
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
            // After the controls are refreshed, the scanner is re-initialised with this page id
            // and the current duplex flag.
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
        Long billId = getBillId();
        String pageId = getView().getPageCache().getPageId();
        logger.info("检查当前补改的单据是否属于当前采集页面{} {}", billId, pageId);
        // With no bill or no page id there is no lock to compare, so the page is treated as the
        // lock owner.
        if (billId == null || billId == 0 || StringUtils.isEmpty(pageId)) {
            return true;
        }
        return BdsBillConstant.lockIsCurrPage(billId, pageId);
    }

    /**
     * 锁不在当前页面，给出提示，确认后关闭当前页面
     */
    protected void showNotLockCloseMsg() {
        String tips = ResManager.loadKDString("您已被强制踢出", "AbstractScanFormPlugin_87", "imc-bds-formplugin", new Object[0]);
        // The confirm callback id "confirmBackClosePage" must match the handler that closes the
        // page.
        getView().showConfirm(tips, MessageBoxOptions.OK, new ConfirmCallBackListener("confirmBackClosePage", this));
    }

    /**
     * 判断影像是否有重做重扫的
     * 
     * @Param billId
     */
    protected boolean hasMarkRescan(long billId) {
        // A zero bill id returns false without querying.
        boolean flag = false;
        if (billId != 0L) {
            QFilter billidQf = new QFilter("billid", "=", billId);
            QFilter rescanStatusQf = new QFilter("rescan_status", "=", "1");
            QFilter deleteQf = new QFilter("delete_status", "=", "0");
            // Only files that are marked for rescan and not deleted count.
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
        // Any non-empty cached value means rescan mode.
        return StringUtils.isNotEmpty(getPageCache().get("markRescan"));
    }

    /**
     * 判断是否从全局扫描进入影像采集的
     * 
     * @return boolean
     */
    protected boolean getIsGlobalScan() {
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
        DynamicObject billObj = null;
        // Null or zero ids return null without loading.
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
     * Returns an empty string instead of null when the bill or its image number is missing.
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
        return false;
    }

    /**
     * 是否为封面页
     *
     * @return
     */
    public boolean isCover(FileInfo fileInfo) {
        // A null file info is not a cover.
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
        return ResManager.loadKDString("保存成功。", "", "imc-bds-formplugin", new Object[0]);
    }
}
