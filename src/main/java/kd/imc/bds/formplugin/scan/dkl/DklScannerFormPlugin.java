/*
 * Collects image files for one page, adds them either from a browser scanner control or from a
 * toolbar upload, and submits them as a numbered batch for recognition. The file list is held in
 * the page cache through DklCollectService, and the "entry_file" grid is only a view of it.
 * refreshData clears the grid and rebuilds it from that cached list. The upload, scanner-success
 * and delete paths each change the cache first and then call refreshData. Submitting hands the
 * list to a recognition thread, clears the cache and empties the grid.
 */
package kd.imc.bds.formplugin.scan.dkl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.collect.service.DklCollectService;
import kd.imc.bds.common.collect.service.ScannerService;
import kd.imc.bds.common.constant.ScannerConstant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the toolbar upload listener and the grid row-click listener for its own form, as well as
 * the form plugin.
 */
public class DklScannerFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(DklScannerFormPlugin.class);

    /**
     * Toolbar item keys matched in itemClick. TOOLBARAP is the toolbar control itself, and
     * TOOLBAR_START_UPLOAD is only shown or hidden, never dispatched.
     */
    private static final String TOOLBAR_START_SCAN = "start_scan";
    private static final String TOOLBARAP = "toolbarap";
    private static final String TOOLBAR_DELETE = "delete";
    private static final String TOOLBAR_SUBMIT = "submit";
    private static final String TOOLBAR_START_UPLOAD = "start_upload";
    private static final String TOOLBAR_OPEN_DKL_BILL_LIST = "open_dkl_bill_list";


    @Override
    public void onProgress(ProgressEvent progressEvent) {

    }

    @Override
    public void registerListener(java.util.EventObject e) {
        // Item clicks on the toolbar reach itemClick, its uploads reach upload(UploadEvent), and
        // clicks on grid rows reach entryRowClick.
        this.addItemClickListeners(new String[]{TOOLBARAP});
        Toolbar functionToolBarLeft = (Toolbar)this.getControl(TOOLBARAP);
        functionToolBarLeft.addUploadListener(this);
        EntryGrid entryFile = (EntryGrid)this.getView().getControl("entry_file");
        entryFile.addRowClickListener(this);
    }

    @Override
    public void initialize() {

    }

    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        logger.info("afterCreateNewData");
        // The upload button shows only when the config value is exactly "1". A null or any other
        // value hides it, and the constant-first equals cannot throw on null.
        boolean showButton = "1".equals(ImcConfigUtil.getValue("bds_config", "dkl_start_upload"));
        getView().setVisible(showButton, TOOLBAR_START_UPLOAD);
        // These columns stay hidden but are still filled by refreshData, because delete and
        // entryRowClick read them back.
        getView().setVisible(false,"batchno","fileurl","fileseq");
        // Fills the grid from whatever the page cache already holds before the scanner control is
        // initialised.
        refreshData();
        CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
        ScannerService.init(scannerControl, getView().getPageId(), false);
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Previews the file behind the clicked row using its hidden URL. Rows with no URL do
        // nothing.
        int row = evt.getRow();
        Object showUrl = this.getModel().getValue("fileurl", row);
        if (showUrl != null) {
            showImage(showUrl.toString());
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        e.getKey();
        String eventName = e.getEventName();
        // Event names sent by the custom controls. Any other name is ignored.
        if (StringUtils.equals(eventName, "scanner_fail")) {
            logger.info("SCANNER_FAIL");
            ScannerService.scannerFail(this, e.getEventArgs());
        } else if (StringUtils.equals(eventName, "scanner_success")) {
            logger.info("SCANNER_SUCCESS");
            // On success the raw argument string is parsed in scannerUpload, which adds one file
            // to the cache.
            scannerUpload(e.getEventArgs());
        } else if (StringUtils.equals(eventName, "scanner_uploadFinish")) {
            logger.info("SCANNER_UPLOADFINISH");
            scannerUploadFinish();
        }

    }

    private void scannerUploadFinish() {
    }

    @Override
    public void click(java.util.EventObject evt) {
        logger.info("click");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        logger.info("itemClick {}", key);
        // The blank check also protects the switch, because switching on a null String throws
        // NullPointerException.
        if (StringUtils.isBlank(key)) {
            return;
        }
        switch (key) {
            case TOOLBAR_START_SCAN:
                this.startScan(evt);
                break;
            case TOOLBAR_SUBMIT:
                this.dklSubmit(evt);
                break;
            case TOOLBAR_OPEN_DKL_BILL_LIST:
                this.openDklBillList(evt);
                break;
            case TOOLBAR_DELETE:
                this.delete(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the selected grid rows to their fileseq values and removes those entries from the
     * cached list. With nothing selected it returns before touching the cache. Rows without a
     * sequence are skipped, and the Set merges duplicates, so rows holding "3" and "5" remove just
     * {"3","5"}.
     */
    private void delete(ItemClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entry_file");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        Set<String> delFileSeqs = new HashSet<>(selectRows.length);
        for (int selectRow : selectRows) {
            Object fileseq = this.getModel().getValue("fileseq", selectRow);
            if (fileseq != null) {
                delFileSeqs.add(fileseq.toString());
            }
        }
        // The service wraps the same page cache that refreshData reads, so the removal shows up in
        // the rebuilt grid.
        DklCollectService service = new DklCollectService(getPageCache());
        service.deleteUploadFileList(delFileSeqs);
        refreshData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        logger.info("closedCallBack");
    }


    @Override
    public void upload(UploadEvent evt) {
        // The private overload only writes to the cache, so the grid is refreshed here.
        upload(evt.getUrls());
        refreshData();
    }

    private void scannerUpload(String eventArgs) {
        logger.info("抵扣联采集scannerUpload{}", eventArgs);
        // An empty argument string adds nothing. Otherwise the file comes from the JSON object
        // "data", using its "url" and "name".
        if (!StringUtils.isEmpty(eventArgs)) {
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            DklCollectService service = new DklCollectService(getPageCache());
            // Reserves one new sequence number. It becomes the file's key for later deletion.
            List<Integer> seqList = service.getFileSeq(1);
            JSONObject fileJson = new JSONObject();
            fileJson.put("url", url);
            fileJson.put("fileSeq", seqList.get(0));
            fileJson.put("fileName", name);
            service.pushUploadFileList(Collections.singletonList(fileJson));
            refreshData();
        }
    }

    /**
     * Requests all sequence numbers in one call and pairs URL i with seqList.get(i), then pushes
     * the whole list at once. The file name is the text after the last '/', so "a/b/c.jpg" becomes
     * "c.jpg". A URL without '/' keeps its full text, because lastIndexOf returns -1 and
     * substring(0) follows.
     */
    private void upload(Object[] urls) {
        DklCollectService service = new DklCollectService(getPageCache());
        int urlLen = urls.length;
        logger.info("抵扣联采集upload"+urlLen);
        List<JSONObject> fileList = new ArrayList<>(urlLen);

        List<Integer> seqList = service.getFileSeq(urlLen);
        for (int i = 0; i < urlLen; i++) {
            Integer fileSeq = seqList.get(i);

            String url = urls[i].toString();
            JSONObject fileJson = new JSONObject();
            fileJson.put("url", url);
            fileJson.put("fileSeq", fileSeq);
            fileJson.put("fileName", url.substring(url.lastIndexOf('/') + 1));
            fileList.add(fileJson);
        }
        service.pushUploadFileList(fileList);
    }

    /**
     * Rows are recreated in the cached list's order. fileSeq is stored as a string, which is the
     * form delete reads back.
     */
    protected void refreshData() {
        DklCollectService service = new DklCollectService(getPageCache());
        this.getModel().deleteEntryData("entry_file");
        List<JSONObject> fileList = service.getUploadFileList();
        for (JSONObject fileJson: fileList) {
            int index = this.getModel().createNewEntryRow("entry_file");
            this.getModel().setValue("filename", fileJson.getString("fileName"), index);
            this.getModel().setValue("fileurl", fileJson.getString("url"), index);
            this.getModel().setValue("fileseq", fileJson.getString("fileSeq"), index);
        }
    }


    private void openDklBillList(ItemClickEvent evt) {
        FormShowParameter fsp = new FormShowParameter();
        // 设置为模态弹出
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("bds_dkl_bill_list");
        this.getView().showForm(fsp);
    }

    /**
     * Checks every cached file before creating anything. An empty list or one unsupported type
     * stops the submission, and the cache is left unchanged.
     */
    private void dklSubmit(ItemClickEvent evt) {
        DklCollectService service = new DklCollectService(getPageCache());
        List<JSONObject> fileList = service.getUploadFileList();
        if (fileList.isEmpty()) {
            this.getView().showTipNotification("请先采集文件", 3000);
            return;
        }
        for (JSONObject file: fileList) {
            String fileName = file.getString("fileName");
            String fileType = FileUtils.getFileType(fileName);
            // The type from FileUtils.getFileType is lowercased before the lookup, so "scan.JPG"
            // is checked as "jpg".
            if (!ScannerConstant.IMG_EXT_LIST.contains( StringUtils.lowerCase(fileType) )) {
                this.getView().showTipNotification("不支持的文件类型"+fileType, 3000);
                return;
            }
        }

        String pageId = this.getView().getPageId();
        // Draws the next batch number and stores its bill record, with status RECOG_STATUS_1 and
        // the current time, before recognition starts.
        String batchNo = service.getBatchNoIncr();
        JSONObject dklBill = new JSONObject();
        dklBill.put("batchNo", batchNo);
        dklBill.put("recogStatus", DklCollectService.RECOG_STATUS_1);
        dklBill.put("uploadTime", new Date());
        service.putDklBill(batchNo, dklBill);

        // The file list is handed to recognition before the cache is cleared. The grid is then
        // emptied directly instead of through refreshData.
        service.syncRecognitionThread(pageId, batchNo, fileList);
        service.clearUploadFileList();

        this.getModel().deleteEntryData("entry_file");
        this.getView().showSuccessNotification("第" + batchNo + "批次，提交成功");
    }

    /**
     * Sends a one-image payload to the "invoice_customcontrolap" control. The preview URL and type
     * come from UrlServiceUtils, with rotation "0" and an empty pixel and region added.
     */
    private void showImage(String fileUrl) {
        if (fileUrl != null) {
            ArrayList<Map<String,String>> urlList = new ArrayList<Map<String, String>>(1);
            Map<String, String> urlMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(fileUrl);
            urlMap.put("rotateDeg", "0");
            urlMap.put("pixel","");
            urlMap.put("region","");
            urlList.add(urlMap);
            CustomControl customcontrol = (CustomControl) this.getControl("invoice_customcontrolap");
            JSONObject map = new JSONObject();
            map.put("pageId", this.getView().getPageId());
            map.put("list", urlList);
            map.put("flexKey", "invoice_flex_show");
            map.put("displayFlag", "showImage");
            // The timestamp differs on every call, so previewing the same file twice still
            // produces a different payload.
            map.put("time", System.currentTimeMillis());
            customcontrol.setData(map);
        }
    }

    /**
     * Starts a scan with type "invoice" on the same "custom_scanner" control that
     * afterCreateNewData initialised.
     */
    private void startScan(ItemClickEvent evt) {
        CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
        ScannerService.scanner(scannerControl, getView().getPageId(), "invoice", false);
    }


}
