package kd.imc.bds.formplugin.scan;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

    /**
     * 刷新采集控件数据
     */
    protected void refreshCustomControl() {

        CustomControl customcontrol = (CustomControl) getView().getControl("draggabletree");
        if (customcontrol != null) {
            List<FileInfo> listFileInfo = getFileInfo();
            boolean hasCover = false;
            String cacheImageNo = (String) getView().getPageCache().get("imageNo");
            boolean scanUploadMatch = BdsConfigContant.scanUploadMatch();
            BdsConfigContant.scanTreeShowType();
            for (FileInfo info : listFileInfo) {
                if (info.getFileType().equals("cover")) {
                    hasCover = true;
                    break;
                }
            }
            // The flag is only ever set here, never cleared, so it stays once any cover has been
            // seen.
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
            // A cached imageNo always uses the standard tree. Match mode applies only when it is
            // enabled and this is not a supplementary scan.
            if (StringUtils.isNotEmpty(cacheImageNo)) {
                dtList = convertNewTreeDate(getView(), listFileInfo);
            } else {
                if (scanUploadMatch && !isSupplementScan()) {
                    dtList = convertNewTreeDateForScanUploadMatch(listFileInfo);
                } else {
                    dtList = convertNewTreeDate(getView(), listFileInfo);
                }
            }
            // Indexes must be set before serialization so they appear in treeData.
            addImageIndex(dtList);
            // The round trip through a JSON string turns the node beans into JSONObjects that
            // putLastNodeList can edit.
            JSONArray treeData = JSONArray.parseArray(JSONArray.toJSONString(dtList));
            putLastNodeList(treeData);
            controlParam.put("treeData", treeData);
            controlParam.put("tips", showTips(dtList));

            JSONObject extParam = getTreeDatextParam(listFileInfo);

            // putAll runs after flexKey, pageId, treeData and tips, so matching keys in extParam
            // replace those values.
            if (extParam != null) {
                controlParam.putAll(extParam);
            } else {
                // 是否显示解释
                controlParam.put("isShowExplain", Boolean.FALSE);
                controlParam.put("explainList", Lists.newArrayListWithExpectedSize(0));
                controlParam.put("draggable", Boolean.TRUE);
                controlParam.put("isEdit", Boolean.TRUE);
            }

            // Match mode disables editing even when extParam enabled it.
            if (scanUploadMatch) {
                controlParam.put("isEdit", Boolean.FALSE);
            }

            completeDelete(controlParam);
            // The value differs on every call, so each refresh sends distinct data.
            controlParam.put("timestemp", System.currentTimeMillis());

            String scanPageStyle = ImcConfigUtil.getValue("bds_config", "scan_page_style");
            controlParam.put("showFileInfo", Boolean.FALSE);
            // Only the value "1" shows file info; any other or missing value leaves it hidden.
            if (StringUtils.isNotEmpty(scanPageStyle) && "1".equals(scanPageStyle)) {
                controlParam.put("showFileInfo", Boolean.TRUE);
            }

            controlParam.put("isShowLabel", Boolean.TRUE);
            if (scanUploadMatch) {
                controlParam.put("isShowLabel", Boolean.FALSE);
            }

            String wpsView = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "wpsView");
            String customjs = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "customjs");
            // Empty or missing settings are left out of controlParam rather than sent as null.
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
        // Numbering restarts at 1 for each bill root and runs on across the cover, invoice and
        // attachment groups. The group nodes themselves keep the index given when they were
        // created.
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
        // Pre-order numbering: a parent is numbered before its children. For example, two files
        // where the first has one child get 1, 2 and 3, and the call returns 4.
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
        // index numbers the title nodes across the whole tree. invoiceIndex and attachIndex number
        // file titles within one bill.
        int index = 0;
        int invoiceIndex = 1;
        int attachIndex = 1;
        DraggableTreeConstant root = null;
        DraggableTreeConstant cover = null;
        DraggableTreeConstant invoice = null;
        DraggableTreeConstant attach = null;
        // Holds bill numbers in processing order. peekLast is the previous file, and contains
        // covers all earlier files.
        LinkedList<String> lastCoverNos = new LinkedList<>();
        boolean scanOtherCover = BdsConfigContant.scanOtherCover();
        boolean multiCover = BdsConfigContant.openMultiCover();

        // 返回数据结果与列表展示数据保持一致的排序
        listFileInfo = sortFileInfoList(listFileInfo);
        String cacheImageNo = (String) getView().getPageCache().get("imageNo");

        // 批量查询发票数据
        Set<Long> invoiceFileIds = new HashSet<>();
        collectInvoiceFileIds(listFileInfo, invoiceFileIds);
        // Invoices are loaded in one batch here; createNode looks each one up in this map by file
        // id.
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
                // With multi-cover on, a cover page joins the current cover group only when the
                // entry just before it in lastCoverNos has the same bill number. The counters are
                // not reset, and its own status is cleared so only the root shows one. A repeated
                // number anywhere else falls through to the duplicate check below.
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
                    buildCoverTips(rootNode, node, lastCoverNos, fileInfo);
                    nodeList.add(rootNode);
                    root = rootNode;
                    // A new cover starts fresh invoice and attachment groups and restarts their
                    // title numbering at 1.
                    invoice = null;
                    attach = null;
                    invoiceIndex = 1;
                    attachIndex = 1;
                }
            } else {
                // 没有封面情况
                String fileBillNo = fileInfo.getBillNo();
                // When the page caches imageNo, files without a cover are filed under that number
                // instead of their own.
                if (StringUtils.isNotEmpty(cacheImageNo)) {
                    fileBillNo = cacheImageNo;
                }
                if (root == null) {
                    // The placeholder marked "8" is replaced when a bill number is known, either
                    // from the file or from the cached imageNo. In that case it is discarded, and
                    // one index value is skipped.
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
                // Only "invoice" and "attach" files are placed in the tree. Other non-cover types
                // can still create a root but are not added under it.
                if (StringUtils.equals("invoice", node.getFileType())) {
                    // Only files without otherAttach consume a number. For example, invoice,
                    // invoice with otherAttach, invoice are titled 发票1, the otherAttach text, 发票2.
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
            // The bill number of every file is recorded, not only covers. So an earlier invoice or
            // attachment with a matching bill number also marks a later cover as a duplicate.
            // Merged cover pages skip this line through continue.
            lastCoverNos.add(fileInfo.getBillNo());
        }
        logger.info("校验发票重复 修改缓存~");
        return nodeList;
    }

}
