package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/** 扫描采集基类 */
public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

    /**
     * Runs only for the changeOrder, changeTitle and changeAngle types, but refreshCustomControl
     * runs after every call, including unknown types and order changes skipped by the
     * notChangeOrder setting "1".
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
                if (StringUtils.equals(rootNode.getChildren().get(0).getTitleType(), "cover")) {
                    // A cover category is assumed to hold at least one file; the first file id is
                    // the key for the title update.
                    String coverId = rootNode.getChildren().get(0).getChildren().get(0).getId();
                    newTitleMap.put(coverId, newTitle);
                }
            }

            FileCollectService service = getFileCollectService();

            for (Map.Entry<String, String> entry : newTitleMap.entrySet()) {
                // Cover ids must parse as long; a non-numeric id throws NumberFormatException.
                // Updates are issued one cover at a time.
                service.updateFileType(Lists.newArrayList(Long.parseLong(entry.getKey())), "cover", entry.getValue());
            }
        } else if (StringUtils.equals(changeType, "changeAngle")) {
            cacheRotate(newNodeList);
        }

        refreshCustomControl();
    }

    /**
     * A linked map keeps the category order, so old and new trees can be compared position by
     * position. A repeated titleType keeps its first position but the last children list.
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
        List<DraggableTreeConstant> oldNodeList = getLastNodeList();
        List<Map<String, List<DraggableTreeConstant>>> oldRootNodeList = getNodeTypeMap(oldNodeList);
        List<Map<String, List<DraggableTreeConstant>>> newRootNodeList = getNodeTypeMap(newNodeList);
        // A value of -1 means no category in any root changed its file count.
        int oldRootIndex = -1, newRootIndex = -1;
        String oldType = StringUtils.EMPTY, newType = StringUtils.EMPTY;
        String findChildSizeChange = StringUtils.EMPTY;
        String newCoverNo = StringUtils.EMPTY;
        // Walks the old roots by index, so the new tree must have at least as many roots or get(i)
        // throws.
        for (int i = 0; i < oldRootNodeList.size(); i++) {
            Iterator<Map.Entry<String, List<DraggableTreeConstant>>> oldSortIterator = oldRootNodeList.get(i).entrySet().iterator();
            Iterator<Map.Entry<String, List<DraggableTreeConstant>>> newSortIterator = newRootNodeList.get(i).entrySet().iterator();

            // Stops at the shorter category map, so extra trailing categories are not compared.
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
                    // On a repeated file id the later entry wins.
                    Map<String, List<DraggableTreeConstant>> oldChildMap = oldEntry.getValue().stream().collect(Collectors.toMap(DraggableTreeConstant::getId, DraggableTreeConstant::getChildren, (n1, n2) -> n2));
                    Map<String, List<DraggableTreeConstant>> newChildMap = newEntry.getValue().stream().collect(Collectors.toMap(DraggableTreeConstant::getId, DraggableTreeConstant::getChildren, (n1, n2) -> n2));
                    // A merged invoice file whose child count changed means a file was dragged
                    // into or out of it. Only the first invoice category showing such a change is
                    // recorded.
                    findChildSizeChange = newChildMap.entrySet().stream().filter(newChildEntry -> CollUtils.size(oldChildMap.get(newChildEntry.getKey())) != CollUtils.size(newChildEntry.getValue())).findFirst().map(Map.Entry::getKey).orElse(StringUtils.EMPTY);
                }
                // A drag shrinks the source category and grows the target one; a pure reorder
                // leaves both types empty. If several change, the last one wins. Example: invoice
                // 3 to 2 in root 0 and invoice 1 to 2 in root 1 gives oldType and newType invoice,
                // oldRootIndex 0 and newRootIndex 1.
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

        // Files leaving the cover only get their order saved; this returns before the
        // move-to-cover check.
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

        // Same type but a different document: the file takes the target root's title as its bill
        // number before the order is saved.
        if (StringUtils.isNotEmpty(newCoverNo)) {
            // 顺序变更的同时编号修改
            String excuteNodeId = getExecuteFileId(newRootNodeList, oldRootNodeList, newRootIndex, newType);
            setFileBillNo(excuteNodeId, newCoverNo);
        }

        // 顺序变更
        getFileCollectService().updateSort(getFileId(newNodeList));
    }

}
