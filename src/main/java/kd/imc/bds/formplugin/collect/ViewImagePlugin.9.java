/*
 * Backs an image-viewing form by keeping its state in the page cache. Each bill has a JSON record
 * under VIEW_IMAGE_LIST_KEY_ plus an index, holding its scan number, ordered image list and
 * counts. A selection string under VIEW_IMAGE_LIST_SELECT, written as perfix,index,serialNo,
 * points at the image being viewed. putImageListCache writes the records, showImagePageMsg writes
 * the selection and refreshes the page label, and getSelectImage joins the two so that page
 * search, downloads, merge export and file lookups all read the same current image. Label
 * permissions come from a snapshot map of serial number to "true"/"false" built from the viewdata
 * cache, and every download path refuses when any file it covers maps to "false". The selection
 * must be written before these readers do anything, since each returns early or reports failure
 * when it is empty.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.expense.IImageExportService;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.export.DownloadTaskService;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.UrlServiceUtils;
import kd.imc.bds.common.utils.ViewUtil;

/**
 * 查看影像明细
 */
public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener, SearchEnterListener {

    /**
     * Shared logger, used here only to record the snapshot size and the merge-export failure when
     * no image is selected.
     */
    private static Log LOGGER = LogFactory.getLog(ViewImagePlugin.class);

    /**
     * Maps a match-type code to its display text: "1" gives manual matching, "2" gives system
     * matching, and null, empty or any other code gives an empty string.
     */
    private String getMatchTypeText(String matchType) {
        if (StringUtils.isEmpty(matchType)) {
            return "";
        }
        if (matchType.equals("1")) {
            return "人工匹配";
        }
        if (matchType.equals("2")) {
            return "系统匹配";
        }
        return "";
    }

    /**
     * Handles Enter in the searchap box as a jump to a 1-based page within the selected bill's
     * image list, and ignores other search controls. For example, with five images cached and
     * input 3, the element at position 2 is taken, and its serialNo goes to setImageStyle and
     * showInvoiceInfo along with the current perfix and index.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        //定位页码
        if (searchEnterEvent.getSource() instanceof Search) {
            String key = ((Search) searchEnterEvent.getSource()).getKey();
            if ("searchap".equalsIgnoreCase(key)) {
                String text = searchEnterEvent.getText();
                int input;
                try {
                    // Any non-integer text, including empty text, ends here with a format tip and
                    // leaves the selection unchanged.
                    input = Integer.parseInt(text);
                } catch (Exception e) {
                    getView().showTipNotification(ResManager.loadKDString("页码格式有误", "ViewImagePlugin_20", "imc-bds-formplugin"));
                    return;
                }
                String selectImage = this.getView().getPageCache().get("VIEW_IMAGE_LIST_SELECT");
                if (StringUtils.isEmpty(selectImage)) {
                    getView().showTipNotification(ResManager.loadKDString("影像不存在", "ViewImagePlugin_21", "imc-bds-formplugin"));
                    return;
                }
                // The selection string is written as perfix,index,serialNo, so element 0 is the
                // perfix and element 1 selects which cached bill record to read.
                String[] selectIndex = selectImage.split(",");
                String perfix = selectIndex[0];
                String index = selectIndex[1];
                String imageStr = this.getView().getPageCache().get("VIEW_IMAGE_LIST_KEY_" + index);
                JSONObject billJson = JSONObject.parseObject(imageStr);
                JSONArray imageArr = billJson.getJSONArray("imageArr");
                // Pages run from 1 to the image count; 0, negatives and anything past the last
                // image are rejected before indexing.
                if (input > imageArr.size() || input < 1) {
                    getView().showTipNotification(ResManager.loadKDString("页码范围有误", "ViewImagePlugin_22", "imc-bds-formplugin"));
                    return;
                }
                JSONObject imageObj = imageArr.getJSONObject(input - 1);
                String serialNo = imageObj.getString("serialNo");
                setImageStyle(serialNo, perfix, index);
                //展示
                showInvoiceInfo(serialNo, perfix);
            }
        }
    }

    /**
     * 获取当前选中影像关联实体的名称
     * 返回 bds_bill_file 或 bds_file
     * 利用 getSelectImage() 获取更全的信息，直接查影像列表中当前选中的图片行
     */
    private String getSelectedEntityName() {
        // Finds the image whose view_file_index occurs as a substring of the selected
        // viewFileIndex, and returns bds_bill_file only when that image's dbJson type says so. No
        // selection, no image list, no match or a missing dbJson all fall back to bds_file.
        JSONObject selectImageJson = getSelectImage();
        if (selectImageJson != null) {
            JSONArray imageArr = selectImageJson.getJSONArray("imageArr");
            String viewFileIndex = selectImageJson.getString("viewFileIndex");
            if (imageArr != null) {
                for (int i = 0; i < imageArr.size(); i++) {
                    JSONObject imageJson = imageArr.getJSONObject(i);
                    if (StringUtils.contains(viewFileIndex, imageJson.getString("view_file_index"))) {
                        JSONObject dbJson = imageJson.getJSONObject("dbJson");
                        if (dbJson != null && "bds_bill_file".equals(dbJson.getString("type"))) {
                            return "bds_bill_file";
                        }
                        return "bds_file";
                    }
                }
                return "bds_file";
            }
        }
        return "bds_file";
    }

    /**
     * On a tab change, rewrites only the part of the selection before the first comma: image_tab
     * gives "1_" and list_tab gives "2_", and the comma plus the index and serial number after it
     * are kept. For example, "p,1001,S9" becomes "1_,1001,S9" on image_tab. Any other tab key
     * leaves the selection as it was, and an empty selection is left alone.
     */
    private void changeImageSelect(String tabKey) {
        String selectIndex = this.getPageCache().get("VIEW_IMAGE_LIST_SELECT");
        if (StringUtils.isEmpty(selectIndex)) {
            return;
        }
        if ("image_tab".equals(tabKey)) {
            this.getPageCache().put("VIEW_IMAGE_LIST_SELECT", "1_" + selectIndex.substring(selectIndex.indexOf(",")));
        }
        if ("list_tab".equals(tabKey)) {
            this.getPageCache().put("VIEW_IMAGE_LIST_SELECT", "2_" + selectIndex.substring(selectIndex.indexOf(",")));
        }
    }


    /**
     * 展示影像相关内容
     *
     * @param typeId 文件流水号
     * @param perfix 影像文件来源标识
     * @param index  文件的页面index
     */
    private void showImagePageMsg(String typeId, String perfix, String index) {
        //加入全局存储变量
        this.getPageCache().put("VIEW_IMAGE_LIST_SELECT", perfix + "," + index + "," + typeId);
        //缓存
        String imageStr = this.getView().getPageCache().get("VIEW_IMAGE_LIST_KEY_" + index);
        // The selection is stored before the record is read, so it changes even when this index
        // has no cached record; in that case the label keeps its old text.
        JSONObject billJson = JSONObject.parseObject(imageStr);
        if (billJson == null) {
            return;
        }
        String scanNo = billJson.getString("scanNo");
        int imagePage = billJson.getIntValue("imagePage");
        JSONArray imageArr = billJson.getJSONArray("imageArr");
        String invoiceFormCount = billJson.getString("invoiceFormCount");
        String deductionFormCount = billJson.getString("deductionFormCount");
        String attachCount = billJson.getString("attachCount");

        // Stays 0 when typeId matches no serialNo; otherwise it holds the 1-based position, so a
        // match at element 2 gives 3.
        int selectIndex = 0;
        for (int i = 0; i < imageArr.size(); i++) {
            JSONObject imageJson = imageArr.getJSONObject(i);
            if (StringUtils.equals(typeId, imageJson.getString("serialNo"))) {
                selectIndex = i + 1;
                break;
            }
        }

        StringBuilder imagePageMsg = new StringBuilder();
        imagePageMsg.append(scanNo)
                .append("影像文件:")
                .append(imageArr.size()).append("")
                .append("（发票联").append(invoiceFormCount).append(",抵扣联").append(deductionFormCount).append(",附件")
                .append(attachCount).append("）共").append(imagePage).append("页")
                .append("，当前查看文件为第").append(selectIndex)
                .append("，跳转至");

        // The label text comes from this localized pattern, filled in order with the scan number,
        // image count, invoice copy count, deduction copy count, attachment count, total page
        // count and current position.
        String imagePageMsgStr = ResManager.loadKDString("%1$s影像文件:%2$s（发票联%3$s,抵扣联%4$s,附件%5$s）共%6$s页，当前查看文件为第%7$s，跳转至", "ViewImagePlugin_1", "imc-bds-formplugin", new Object[]{scanNo, imageArr.size(), invoiceFormCount, deductionFormCount, attachCount, imagePage,
                selectIndex});

        Label lap = this.getControl("labelap");
        //展示信息
        lap.setText(imagePageMsgStr);

    }

    /**
     * 将查询相关的影像赋值给缓存对象
     *
     * @param coverArray             封面
     * @param electronicInvoiceArray 支持版式
     * @param overSeaInvoiceArray    境外版
     * @param attachmentArray        附件
     * @param scanNo                 影像批次号
     * @param index                  对象缓存的索引
     */
    private void putImageListCache(JSONArray coverArray, JSONArray electronicInvoiceArray,
                                   JSONArray overSeaInvoiceArray, JSONArray attachmentArray,
                                   String scanNo, int index,
                                   PageCache pageCache,
                                   String invoiceFormCount,
                                   String deductionFormCount, JSONObject expenseData) {
        // imagePage is read from expenseData as a whole number, while the two form counts are
        // stored as passed in.
        int imagePage = expenseData.getIntValue("imagePage");
        JSONArray imageArr = new JSONArray();
        // Cover, electronic, overseas and attachment images are joined in this order into one
        // list, so the 1-based page numbers used by search and showImagePageMsg count covers first
        // and attachments last.
        CollUtils.isNotEmpty(coverArray, imageArr::addAll);
        CollUtils.isNotEmpty(electronicInvoiceArray, imageArr::addAll);
        CollUtils.isNotEmpty(overSeaInvoiceArray, imageArr::addAll);
        CollUtils.isNotEmpty(attachmentArray, imageArr::addAll);

        JSONObject billJson = new JSONObject();
        billJson.put("scanNo", scanNo);
        billJson.put("imageArr", imageArr);
        billJson.put("invoiceFormCount", invoiceFormCount);
        billJson.put("deductionFormCount", deductionFormCount);
        // attachCount is the only count computed here rather than passed in: it is the size of the
        // attachment array.
        billJson.put("attachCount", CollUtils.size(attachmentArray));
        billJson.put("imagePage", imagePage);
        // Each call replaces the record for that index. checkAllBillsLabelPermission reads indices
        // upward from 1001, so it finds records only when they are numbered without gaps from
        // 1001.
        pageCache.put("VIEW_IMAGE_LIST_KEY_" + index, billJson.toJSONString());
    }

    /**
     * 查看当前支持版式的影像标签权限
     * <p>
     * 校验影像标签权限 根据当前打开的影像，查看当前影像是否有无权限的影像文件
     *
     * @return 是否有权限
     */
    private boolean checkCurrentBillLabelPermission() {
        // Checks only the selected bill's images. A serial number mapped to "false" stops the scan
        // with a tip, while "true", no mapping or no selection at all count as permitted.
        JSONObject selectImage = getSelectImage();
        if (selectImage != null) {
            JSONArray imageArr = selectImage.getJSONArray("imageArr");
            if (imageArr != null) {
                for (int i = 0; i < imageArr.size(); i++) {
                    JSONObject imageJson = imageArr.getJSONObject(i);
                    String serialNo = imageJson.getString("serialNo");
                    if ("false".equals(getLabelPermFromSnapshot(serialNo))) {
                        getView().showTipNotification(ResManager.loadKDString("存在无权限下载的影像文件，请联系管理员，授予对应标签权限",
                                "ViewImagePlugin_DataRule_01", "imc-bds-formplugin"));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 查看当前影像关联批次所有的支持版式
     * <p>
     * 校验影像标签权限 判断当前影像批次内的所有影像文件，是否有无权限内容
     *
     * @return 是否有权限
     */
    private boolean checkAllBillsLabelPermission() {
        // Starts at 1001 and stops at the first index with no cached record, so records after a
        // gap in the numbering are not checked. Each image of each record is tested as in
        // checkCurrentBillLabelPermission, and the first "false" mapping returns false with a tip.
        int idx = 1001;
        while (true) {
            String imageStr = getView().getPageCache().get("VIEW_IMAGE_LIST_KEY_" + idx);
            if (StringUtils.isEmpty(imageStr)) {
                break;
            }
            JSONObject billJson = JSONObject.parseObject(imageStr);
            if (billJson != null) {
                JSONArray imageArr = billJson.getJSONArray("imageArr");
                if (imageArr != null) {
                    for (int i = 0; i < imageArr.size(); i++) {
                        JSONObject imageJson = imageArr.getJSONObject(i);
                        String serialNo = imageJson.getString("serialNo");
                        if ("false".equals(getLabelPermFromSnapshot(serialNo))) {
                            getView().showTipNotification(ResManager.loadKDString("存在无权限下载的影像文件，请联系管理员，授予对应标签权限",
                                    "ViewImagePlugin_DataRule_01", "imc-bds-formplugin"));
                            return false;
                        }
                    }
                }
            }
            idx++;
        }
        return true;
    }

    /**
     * 无权限场景：展示无权限提示，隐藏预览组件并提示用户
     *
     * @param perfix 影像标签位置标识
     */
    private void showNoPermissionView(String perfix) {
        // Passes a single entry with an empty url and previewType "0" to showImg under showImage,
        // replacing the shown preview. Both preview panels are then hidden and the title shows the
        // no-permission text.
        List<Map<String, Object>> urlList = new ArrayList<>(1);
        Map<String, Object> urlMap = new HashMap<>();
        urlMap.put("url", "");
        urlMap.put("previewType", "0");
        urlList.add(urlMap);
        showImg(urlList, perfix, "showImage");
        getView().setVisible(Boolean.FALSE, "flex_single", "flex_mixture");
        Label label = this.getControl("title_labelap");
        label.setText(ResManager.loadKDString("您无权查看该影像文件内容，请联系管理员，授予对应权限",
                "ViewImagePlugin_NoPermission_01", "imc-bds-formplugin"));
    }

    /**
     * 判断单文件是否无标签权限（getLabelPermFromSnapshot 返回 "false"）
     *
     * @param serialNo 文件流水号
     * @return true=无权限，false=有权限或无权限映射
     */
    private boolean isFileNoPermission(String serialNo) {
        // Only an explicit "false" counts as denied; null, meaning no mapping for this serial
        // number, is treated as allowed.
        return "false".equals(getLabelPermFromSnapshot(serialNo));
    }

    /**
     * 从快照获取指定文件的标签权限
     * 优先从 PageCache 的 label_perm_snapshot 读取，fallback 当前迭代阶段的 viewdata 缓存
     *
     * @param serialNo 文件流水号
     * @return "true"/"false"/null
     */
    private String getLabelPermFromSnapshot(String serialNo) {
        // Without a view there is no cache to read, so the answer is null, which callers treat as
        // permitted.
        PageCache pageCache = getView() != null ? (PageCache) getView().getPageCache() : null;
        if (pageCache == null) {
            return null;
        }
        String snapshot = pageCache.get("label_perm_snapshot");
        // Once a snapshot exists it is the only source: a serial number missing from it returns
        // null without consulting viewdata.
        if (StringUtils.isNotEmpty(snapshot)) {
            JSONObject permMap = JSONObject.parseObject(snapshot);
            return permMap.getString(serialNo);
        }
        // fallback：当前迭代阶段读 viewdata
        String pageId = getView().getPageId();
        // The viewdata cache key is viewdata followed by this page's id. It holds a map from
        // serial number to an invoice object whose hasLabelPermission field carries the flag.
        String cache = pageCache.get("viewdata" + pageId);
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            JSONObject invoice = invoiceMap.getJSONObject(serialNo);
            if (invoice != null) {
                return invoice.getString("hasLabelPermission");
            }
        }
        return null;
    }

    /**
     * 保存标签权限快照
     * 读取 viewdata，提取标签权限并存入 PageCache
     */
    private void saveLabelPermSnapshot() {
        // Reads the same viewdata cache that getLabelPermFromSnapshot falls back to. When nothing
        // is cached no snapshot is written, so lookups keep using viewdata.
        String pageId = getView().getPageId();
        String cache = getView().getPageCache().get("viewdata" + pageId);
        if (StringUtils.isEmpty(cache)) {
            return;
        }
        JSONObject invoiceMap = JSONObject.parseObject(cache);
        JSONObject permMap = new JSONObject();
        // Null entries and entries without hasLabelPermission are left out, so those serial
        // numbers later resolve to null and count as permitted.
        for (String key : invoiceMap.keySet()) {
            JSONObject invoice = invoiceMap.getJSONObject(key);
            if (invoice != null) {
                String perm = invoice.getString("hasLabelPermission");
                if (perm != null) {
                    permMap.put(key, perm);
                }
            }
        }
        // Overwrites any earlier snapshot. From then on, later changes to viewdata no longer
        // affect permission checks until this runs again.
        getPageCache().put("label_perm_snapshot", permMap.toJSONString());
        LOGGER.info("标签权限快照已保存，共{}条", permMap.size());
    }

    private void mergeImageExport() {
        // Requires a selection and permission on every image of the selected bill before opening
        // bds_select_merge_export. The dialog receives the whole selected record, including
        // viewFileIndex and viewFileIndexList, and its result returns under
        // select_merge_export_callback.
        JSONObject selectImage = getSelectImage();
        if (selectImage == null) {
            LOGGER.info("下载失败，未查询到当前影像文件");
            getView().showTipNotification(ResManager.loadKDString("下载失败，未查询到当前影像文件", "ViewImagePlugin_23", "imc-bds-formplugin"));
            return;
        }
        /**
         * 下载预检查 合并导出下载前校验当前支持版式标签权限
         */
        if (!checkCurrentBillLabelPermission()) {
            return;
        }
        HashMap<String, Object> customParam = new HashMap<>();
        customParam.put("imageJson", selectImage);
        ViewUtil.openDialog(this, customParam, "bds_select_merge_export", "select_merge_export_callback");
    }

    /**
     * 下载批次影像文件，那就是批次下任何的文件
     */
    private void downBatchFile() {
        // Bill ids come from getBillId. Once every cached record passes the label check, each id
        // becomes a FileDownBean, and the zip, named with today's date as yyyyMMdd, is opened
        // through DownloadTaskService.
        List<Long> billIds = getBillId();
        /**
         * 下载预检查 下载检查当前全批次内所有影像可用性
         */
        if (!checkAllBillsLabelPermission()) {
            return;
        }
        List<FileDownBean> collect = billIds.stream().map(FileDownBean::new).collect(Collectors.toList());
        String[] fileZiPath = IImageExportService.getInstance()
                .getFileZip(collect,
                        ResManager.loadKDString("下载当前调阅批次影像文件%1$s",
                                "ViewImagePlugin_24",
                                "imc-bds-formplugin",
                                new Object[]{new SimpleDateFormat("yyyyMMdd").format(new Date())}));
        DownloadTaskService.openFileUrl(this.getView(), getView(), fileZiPath);
    }

    /**
     * 下载当前单据的影像文件
     */
    private void downBillFile() {
        JSONObject selectImage = getSelectImage();
        if (selectImage == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要下载的影像", "ViewImagePlugin_25", "imc-bds-formplugin"));
            return;
        }
        String imageNo = selectImage.getString("scanNo");
        // Bills are found by matching image_no to the selected record's scanNo, so every bds_bill
        // sharing that scan number goes into the zip; no match yields an empty id list.
        QFilter qf = new QFilter("image_no", "=", imageNo);
        DynamicObject[] ids = BusinessDataServiceHelper.load("bds_bill", "id", new QFilter[]{qf});
        List<Long> billIds = Arrays.stream(ids).map(v -> v.getLong("id")).collect(Collectors.toList());
        /**
         * 下载预检查 下载检查当前支持版式内所有影像可用性
         */
        if (!checkCurrentBillLabelPermission()) {
            return;
        }
        List<FileDownBean> collect = billIds.stream().map(FileDownBean::new).collect(Collectors.toList());
        // The zip name puts the scan number first and today's yyyyMMdd date second.
        String[] fileZiPath = IImageExportService.getInstance()
                .getFileZip(collect,
                        ResManager.loadKDString("%1$s单据影像下载%2$s",
                                "ViewImagePlugin_26",
                                "imc-bds-formplugin",
                                new Object[]{imageNo, new SimpleDateFormat("yyyyMMdd").format(new Date())}));
        DownloadTaskService.openFileUrl(this.getView(), getView(), fileZiPath);

    }

    /**
     * 下载当前查看的单张影像
     */
    private void downOneFile() {
        JSONObject selectImage = getSelectImage();
        if (selectImage != null) {
            // Downloads only the first image whose view_file_index occurs inside
            // viewFileIndexList, and checks that image's own permission flag rather than the whole
            // bill's.
            String viewFileIndexList = selectImage.getString("viewFileIndexList");
            JSONArray imageArr = selectImage.getJSONArray("imageArr");
            for (int i = 0; i < imageArr.size(); i++) {
                JSONObject imageJson = imageArr.getJSONObject(i);
                if (StringUtils.contains(viewFileIndexList, imageJson.getString("view_file_index"))) {
                    /**
                     * 下载预检查 下载检查当前影像标签权限
                     */
                    String serialNo = imageJson.getString("serialNo");
                    if ("false".equals(getLabelPermFromSnapshot(serialNo))) {
                        getView().showTipNotification(ResManager.loadKDString("存在无权限下载的影像文件，请联系管理员，授予对应标签权限",
                                "ViewImagePlugin_DataRule_01", "imc-bds-formplugin"));
                        return;
                    }
                    // downloadUrl is preferred and localUrl is used only when it is empty; the
                    // chosen value passes through UrlServiceUtils.getDownloadUrl before it is
                    // opened.
                    String fileUrl = imageJson.getString("downloadUrl");
                    if (StringUtils.isEmpty(fileUrl)) {
                        fileUrl = imageJson.getString("localUrl");
                    }
                    getView().openUrl(UrlServiceUtils.getDownloadUrl(fileUrl));
                    return;
                }
            }
        }
        // Reached both when there is no selection and when no image matches, so one failure tip
        // covers both cases.
        getView().showTipNotification(ResManager.loadKDString("下载失败，未查询到当前影像文件", "ViewImagePlugin_27", "imc-bds-formplugin"));
    }

    /**
     * 获取当前缓存对象
     *
     * @return 当前选择影像
     */
    private JSONObject getSelectImage() {
        // Splits the selection perfix,index,serialNo and adds two fields to the parsed record:
        // viewFileIndex, the third element, and viewFileIndexList, everything from the second
        // comma on. For example, "1_,1001,S9" gives index 1001, viewFileIndex S9 and
        // viewFileIndexList ",S9". Each call parses a new object, so these added fields never
        // reach the cached string.
        String selectImage = this.getPageCache().get("VIEW_IMAGE_LIST_SELECT");
        if (StringUtils.isEmpty(selectImage)) {
            return null;
        }
        String[] selectIndex = selectImage.split(",");
        String perfix = selectIndex[0];
        String index = selectIndex[1];
        String viewFileIndex = selectIndex[2];
        String viewFileIndexList = selectImage.substring(perfix.length() + index.length() + 1);
        String imageStr = this.getView().getPageCache().get("VIEW_IMAGE_LIST_KEY_" + index);
        JSONObject billJson = JSONObject.parseObject(imageStr);
        // An index with no cached record returns null, the same as having no selection.
        if (billJson == null) {
            return null;
        }
        billJson.put("viewFileIndex", viewFileIndex);
        billJson.put("viewFileIndexList", viewFileIndexList);
        return billJson;
    }

    /**
     * 获取当前正在查看的影像文件 id
     */
    private Long getSelectedFileId() {
        // Matches the current image the same way as downOneFile, by view_file_index occurring
        // inside viewFileIndexList, and stops at the first match.
        JSONObject selectImage = getSelectImage();
        if (selectImage == null) {
            return null;
        }
        String viewFileIndexList = selectImage.getString("viewFileIndexList");
        JSONArray imageArr = selectImage.getJSONArray("imageArr");
        if (imageArr == null) {
            return null;
        }
        for (int i = 0; i < imageArr.size(); i++) {
            JSONObject imageJson = imageArr.getJSONObject(i);
            if (StringUtils.contains(viewFileIndexList, imageJson.getString("view_file_index"))) {
                // 优先从 dbJson 取 id
                JSONObject dbJson = imageJson.getJSONObject("dbJson");
                // When dbJson is present, its id is returned even if that id is null; fileid is
                // read only when dbJson itself is absent.
                if (dbJson != null) {
                    return dbJson.getLong("id");
                }
                // 回退从 fileid 字段取
                String fileid = imageJson.getString("fileid");
                if (StringUtils.isNotEmpty(fileid)) {
                    // fileid is held as a string in the image record and is parsed to a Long here.
                    return Long.valueOf(fileid);
                }
                return null;
            }
        }
        return null;
    }

}
