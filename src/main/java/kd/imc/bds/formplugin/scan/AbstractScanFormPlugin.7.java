package kd.imc.bds.formplugin.scan;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.BdsFileConstant;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.ScannerConstant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.service.InvoiceTypeService;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

    /**
     * Builds the scan tree with one root per run of files sharing a bill number. Cover, invoice
     * and attachment group nodes are added under it when first needed. Only roots are returned.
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
            // For covers, createNode runs the bill duplicate check once per file.
            DraggableTreeConstant node = createNode(fileInfo, i, invoiceCache);
            String otherAttach = fileInfo.getOtherAttach();
            if (StringUtils.isNotEmpty(otherAttach)) {
                node.setTitle(otherAttach);
            }
            String fileBillNo = fileInfo.getBillNo();
            // A new root starts when there is none yet, or when the file's bill number differs
            // from the current root's title. A file with an empty bill number joins the current
            // root only if that root is the no-cover placeholder. So only consecutive files share
            // a root: for A, A, B, A the fourth file opens a second root titled A.
            boolean needCreateRoot = root == null || (!(StringUtils.isNotEmpty(fileBillNo)
                    && StringUtils.equals(root.getTitle(), fileBillNo))
                    && !(StringUtils.isEmpty(fileBillNo) && StringUtils.equals(root.getTitle(), noFindCoverNoTip())));
            if (needCreateRoot) {
                // The placeholder root is built first and replaced when a bill number exists.
                // index is consumed either way, so title ids can skip a number.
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
                    if (!tempBillNo.equals(fileBillNo)) {
                        // Order matters here. The duplicate-check status replaces the one
                        // createNode set, and buildCoverTips then reads it to pick the root's
                        // tips.
                        node.setStatus(repeatScanNo(fileBillNo));
                        buildCoverTips(rootNode, node, lastCoverNos, fileInfo);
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
                // With multi-cover on, a cover whose bill number equals the previous file's goes
                // under the existing cover group with its status cleared. The rest of the
                // iteration is skipped, which is harmless because the last recorded number is
                // already theirs.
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
                // invoiceIndex is never reset per root, so numbering runs across the whole batch.
                // With two invoices under the first root, the first invoice under the next root is
                // numbered 3.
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
                // A file status of "2" or "4" counts as an error for its group.
                if (StringUtils.equals(node.getStatus(), "2") || StringUtils.equals(node.getStatus(), "4")) {
                    invoice.setErrorCount(invoice.getErrorCount() + 1);
                    invoice.setStatus("9");
                    invoice.setFullStatusDes(invoice.getErrorCount() + "张异常发票。");
                    invoice.setStatusDes(ResManager.loadKDString("发票影像异常",
                            "AbstractScanFormPlugin_57", "imc-bds-formplugin", new Object[0]));
                    // Only a root still at the default "5", or already "9", is escalated. A root
                    // whose status came from the cover tips keeps it, and its error count is left
                    // unchanged.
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
                // Attachment numbering also runs across the whole batch.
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

            // Records every processed file's bill number, empty ones included, so buildCoverTips
            // can spot a number already seen earlier in this batch.
            lastCoverNos.add(fileInfo.getBillNo());
        }
        logger.info("校验发票重复 修改缓存~");
        return nodeList;
    }

    private void buildCoverSignCount(DraggableTreeConstant rootNode, int index, List<FileInfo> listFileInfo) {
        String billScanTitleDes = "";
        String value = ImcConfigUtil.getValue("bds_config", "notBuildCoverScanCount");
        // Setting notBuildCoverScanCount to "1" drops the collected-image count from the
        // description.
        if (!"1".equals(value)) {
            String currentBillNo = getBillNo(listFileInfo.get(index));
            int scanCount = 0;
            // Counts from the current cover onward, itself included, until a cover with a
            // different bill number. Invoices and attachments count whatever their own number. For
            // cover A, invoice, cover A, cover B starting at 0, the count is 3.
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
        // The sign-in text is shown only when the first count is positive.
        if (billSignCount[0] > 0) {
            billSignTitleDes = ResManager.loadKDString("待签收发票%1$s,已签收%2$s,未签收%3$s",
                    "AbstractScanFormPlugin_63", "imc-bds-formplugin",
                    new Object[]{billSignCount[0], billSignCount[1], billSignCount[2]});
        }

        // The separator is used only when both parts exist. The parentheses are always written, so
        // with neither part the description is "()".
        String douhao = (StringUtils.isEmpty(billScanTitleDes) || StringUtils.isEmpty(billSignTitleDes)) ? "" : "。";
        rootNode.setTitleDes("(" + billScanTitleDes + douhao + billSignTitleDes + ")");
    }

    /**
     * A null file and a null or empty bill number all give "", so later comparisons never meet
     * null.
     */
    private static String getBillNo(FileInfo fileInfo) {
        return Optional.ofNullable(fileInfo).map(FileInfo::getBillNo).filter(StringUtils::isNotEmpty).orElseGet(() ->
                "");
    }

    private void buildCoverTips(DraggableTreeConstant rootNode, DraggableTreeConstant node,
                                LinkedList<String> lastCoverNos, FileInfo fileInfo) {
        String rootStatus = null,
                rootStatusDes = null,
                rootFullStatusDes = null,
                nodeStatus = null;
        // A bill number seen earlier in this batch forces status "6" over the duplicate-check
        // result before the tips lookup.
        if (lastCoverNos.contains(fileInfo.getBillNo())) {
            node.setStatus("6");
        }
        String imageStatusName = Optional.ofNullable(BdsBillStatusEnum.getStatus(getImageStatus(fileInfo)))
                .map(BdsBillStatusEnum::getName).orElse("");
        // Tips are keyed by node status and hold the root status, the short description, the full
        // description with "imageStatusName" substituted, and the node status. With no entry, the
        // root keeps what it had.
        String[] coverTips = FileContant.COVER_TIPS_MAP.get(node.getStatus());
        if (coverTips != null) {
            rootStatus = coverTips[0];
            rootStatusDes = coverTips[1];
            rootFullStatusDes = coverTips[2].replace("imageStatusName", imageStatusName);
            nodeStatus = coverTips[3];
        }
        Optional.ofNullable(rootStatus).ifPresent(rootNode::setStatus);
        Optional.ofNullable(rootStatusDes).ifPresent(rootNode::setStatusDes);
        // An empty full description or node status from the tips is ignored, while the root status
        // and short description are applied whenever they are not null.
        Optional.ofNullable(rootFullStatusDes).filter(StringUtils::isNotEmpty).ifPresent(rootNode::setFullStatusDes);
        Optional.ofNullable(nodeStatus).filter(StringUtils::isNotEmpty).ifPresent(node::setStatus);
    }

    private DraggableTreeConstant createTitleNode(String title, String type, int index, String titleType) {
        DraggableTreeConstant titleNode = new DraggableTreeConstant();
        titleNode.setTitle(title);
        titleNode.setItemType(type);
        // The "title" prefix keeps these ids apart from file nodes, whose id is the file id.
        titleNode.setId("title" + index);
        titleNode.setChildren(Lists.newArrayList());
        titleNode.setTitleType(titleType);
        // "5" is the default root status that error escalation checks for.
        titleNode.setStatus("5");
        return titleNode;
    }

    private DraggableTreeConstant createNode(FileInfo fileInfo, int i, Map<Long, DynamicObject> invoiceCache) {
        DraggableTreeConstant treeData = new DraggableTreeConstant();
        // Children are built recursively. Each child gets its position in its own parent's list as
        // index and shares the same invoice cache.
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
            // An invoice keeps any status set by setInvoiceIconUrl. The deal status applies only
            // when that status is empty.
            String status = treeData.getStatus();
            logger.info("createNode status:{}", status);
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
        ext = ext == null ? ext : ext.toLowerCase();
        if (ScannerConstant.IMG_EXT_LIST.contains(ext) || StringUtils.isNotBlank(fileInfo.getSnapshotUrl())) {
            // 根据参数展示图片预览
            String scanPreviewDownUrl = BdsConfigContant.scanPreviewDownUrl();
            // A setting of "1" previews every file through download URLs, and "2" does so only for
            // images. Other values use attachment preview, or platform preview of the original
            // file when previewByPlatform is "1".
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
            // This runs after the branch above, so it overrides the display flag and document URL
            // even when a snapshot URL was set.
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
        // Runs last, after every other field on the node is set.
        extTreeNodeAttribute(fileInfo, treeData, i);
        return treeData;
    } 

    protected String repeat(FileInfo fileInfo) {
        // The lookup is skipped for deal status "4" or "2" and on the bds_supplement form. The
        // deal status is then returned as is.
        if (!StringUtils.equals(fileInfo.getDealStatus(), "4") && !StringUtils.equals(fileInfo.getDealStatus(), "2")
                && !StringUtils.equals(this.getModel().getDataEntity(true).getDynamicObjectType().getName(),
                "bds_supplement")) {
            try {
                getFileCollectService().queryAndAddBillIdByNo(fileInfo.getBillNo(), false, getCurrentScanSpot());
            } catch (KDException e) {
                // Known error codes map to statuses, and "not exists" maps to "7" only when
                // cover-less submit is off. Any other KDException is swallowed and the deal status
                // returned, unlike getRepeatStatus, which gives "".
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
     * Returns "" when the lookup succeeds or the error code is not mapped.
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
     * Maps a bill lookup error to a node status: cancelled 7, submitted 6 (or 12 when duplicate
     * submit is allowed for that number), missing 7 unless cover-less submit is on, scan not
     * allowed 16, anything else "".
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

}
