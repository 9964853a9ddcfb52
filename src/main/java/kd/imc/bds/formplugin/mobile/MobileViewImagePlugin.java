/*
 * Shows a mobile page with the electronic images of one scanned bill: a cover picture, one entry
 * row per invoice image, and attachment panels for invoices and other attachments. When the page's
 * data is created, the image service is queried with the scan number or bill id passed in by the
 * caller. The returned JSON then fills the model and the panels. Click handlers read back what was
 * stored: the current entry row's URLs for the image viewer, and the page-cache key
 * "cover_origin_url" for the cover original. That cache value exists only if initData found a
 * cover with a download or local URL.
 */
package kd.imc.bds.formplugin.mobile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.PictureEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MapUtils;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>作用：调阅查看电子影像详情</p>
 */
public class MobileViewImagePlugin extends LicenseFormPlugin {
    /**
     * Shared by all instances; used to log each query result and each file-preview payload.
     */
    private static Log logger = LogFactory.getLog(MobileViewImagePlugin.class);

    /**
     * Routes clicks on the three buttons and on the invoice picture field to click(); without this
     * registration the picture field's taps would not reach the handler.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"invoice_image_btn", "reload", "view_origin"});
        PictureEdit pictureEdit = getControl("invoice_image");
        pictureEdit.addClickListener(this);
    }

    /**
     * Runs the whole query and fill once, when the page's data is first created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    /**
     * The keys are checked independently, so each click runs at most the branch matching its key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Tapping either the row button or the picture itself opens the current row of
        // invoice_entity. The row's preview_info must be non-empty first; only then is
        // original_url passed on, and it gets its own empty check in showImageDetail.
        if ("invoice_image_btn".equals(key) || "invoice_image".equals(key)) {
            int index = getModel().getEntryCurrentRowIndex("invoice_entity");
            String url = (String) getModel().getValue("original_url", index);
            String previewInfo = (String) getModel().getValue("preview_info", index);
            if (StringUtils.isEmpty(previewInfo)) {
                getView().showTipNotification("找不到图片的预览信息");
                return;
            }
            showImageDetail(url);
        }
        // Triggers the form's refresh operation and reports success straight away, without
        // inspecting the operation's outcome.
        if ("reload".equals(key)) {
            getView().invokeOperation("refresh");
            getView().showSuccessNotification("刷新成功");
        }
        if ("view_origin".equals(key)) {
            showCoverOriginal();
        }
    }

    /**
     * Reads the real path cached by initData. It is empty when the bill had no cover or the cover
     * lacked downloadUrl and localUrl.
     */
    private void showCoverOriginal() {
        String url = getView().getPageCache().get("cover_origin_url");
        if (StringUtils.isEmpty(url)) {
            getView().showTipNotification("找不到封面原件");
            return;
        }
        try {
            previewOriginal(url);
        } catch (IOException e) {
            logger.error("封面原件预览失败，错误：{}", e.getMessage(), e);
            getView().showTipNotification("封面原件预览失败");
        }
    }

    /**
     * Copies the file from attachment storage into the temp file cache under the name
     * "cover_origin.<type>" with a lifetime of 300. The temp URL is signed with the current global
     * session id and used as the download link. The preview link comes from the original path.
     * urlList is added only for image types, so the previewer shows a picture list just for
     * images. The stream is closed by try-with-resources even if caching throws.
     */
    private void previewOriginal(String url) throws IOException {
        String fileType = FileUtils.getFileTypeByUrl(url);
        String fileName = "cover_origin." + fileType;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            byte[] bytes = ByteStreams.toByteArray(in);
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String tempUrl = tempFileCache.saveAsFullUrl(fileName, new ByteArrayInputStream(bytes), 300);
            tempUrl = UrlServiceUtils.encryptAcessToken(tempUrl, RequestContext.get().getGlobalSessionId());
            String previewUrl = UrlServiceUtils.getAttachmentPreviewUrl(url);
            Map<String, Object> map = new HashMap<>(8);
            map.put("previewUrl", previewUrl);
            map.put("downloadUrl", tempUrl);
            map.put("fileName", fileName);
            map.put("fileExt", fileType);
            map.put("supportOnlinePreview", true);
            if (FileContant.isImage(fileType)) {
                map.put("urlList", new String[]{previewUrl});
            }
            logger.info("封面预览原文件：{}", map);
            getView().previewAttachment(map);
        }
    }

    /**
     * Needs at least one of scanBillNo or billId in the custom params. The three-argument query is
     * used only when resource is non-blank.
     */
    private void initData() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String scanNo = (String) params.get("scanBillNo");
        Long billId = (Long) params.get("billId");
        String resource = (String) params.get("resource");
        if (StringUtils.isEmpty(scanNo) && ObjectUtils.isEmpty(billId)) {
            getView().showErrorNotification("请传入影像编号或者单据id");
            return;
        }
        JSONObject imageInfo = null;
        if (StringUtils.isNotBlank(resource)) {
            imageInfo = ImageQueryService.queryImageInfo(scanNo, billId, resource);
        } else {
            imageInfo = ImageQueryService.queryImageInfo(scanNo, billId);
        }
        logger.info("移动端影像调阅{} {} {} {}", scanNo, billId, resource, imageInfo);
        // Everything below depends on the "data" object; when it is missing, the page keeps its
        // empty defaults.
        JSONObject data = imageInfo.getJSONObject("data");
        if (data == null) {
            getView().showErrorNotification("找不影像信息");
            return;
        }
        JSONArray attachInfoArray = data.getJSONArray("attachment");
        JSONArray coverArray = data.getJSONArray("cover");
        JSONArray paperInvoiceArray = data.getJSONArray("paperInvoice");
        JSONArray electronicInvoiceArray = data.getJSONArray("electronicInvoice");
        JSONArray overSeaInvoiceArray = data.getJSONArray("overSeaInvoice");
        // Paper, electronic and overseas invoices are appended in that order, so entry rows and
        // panel items follow this order. A missing category is simply skipped.
        JSONArray invoiceArray = new JSONArray();
        if (paperInvoiceArray != null) {
            invoiceArray.addAll(paperInvoiceArray);
        }
        if (electronicInvoiceArray != null) {
            invoiceArray.addAll(electronicInvoiceArray);
        }
        if (overSeaInvoiceArray != null) {
            invoiceArray.addAll(overSeaInvoiceArray);
        }
        String imageNo = data.getString("imageNo");
        getModel().setValue("bill_no", imageNo);
        // 封面
        if (coverArray != null && coverArray.size() > 0) {
            JSONObject cover = coverArray.getJSONObject(0);
            String coverUrl = MapUtils.getJSONValue(cover, "", String.class,
                    "snapshotUrl", "downloadUrl", "localUrl");
            String realPath = "";
            if (StringUtils.isNotEmpty(coverUrl)) {
                realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(coverUrl);
            }
            logger.info("封面地址={}，解密后地址={}", coverUrl, realPath);
            getModel().setValue("cover", realPath);
            String coverOriginUrl = MapUtils.getJSONValue(cover, "", String.class,
                    "downloadUrl", "localUrl");
            if (StringUtils.isNotEmpty(coverOriginUrl)) {
                String originRealPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(coverOriginUrl);
                getView().getPageCache().put("cover_origin_url", originRealPath);
            }
        }

        // 发票分录：每张发票影像一行，invoice_image_btn 打开当前行的原图
        getModel().deleteEntryData("invoice_entity");
        // Rows come from the URL-deduplicated list. For example, three invoice records sharing one
        // snapshotUrl produce a single row.
        JSONArray invoiceImages = groupByUrl(invoiceArray);
        for (int i = 0; i < invoiceImages.size(); i++) {
            JSONObject invoice = invoiceImages.getJSONObject(i);
            // The picture and preview_info both get the preview URL of snapshotUrl, falling back
            // to downloadUrl. The original_url field prefers downloadUrl, then snapshotUrl, then
            // imageUrl.
            String previewUrl = UrlServiceUtils.getAttachmentPreviewUrl(MapUtils.getJSONValue(invoice, "", String.class, "snapshotUrl", "downloadUrl"));
            int row = getModel().createNewEntryRow("invoice_entity");
            getModel().setValue("invoice_image", previewUrl, row);
            getModel().setValue("preview_info", previewUrl, row);
            getModel().setValue("original_url", MapUtils.getJSONValue(invoice, "", String.class, "downloadUrl", "snapshotUrl", "imageUrl"), row);
        }
        try {
            // The count label uses the merged list before deduplication, so it counts invoice
            // records rather than entry rows. The label is optional on the form, hence the null
            // check.
            if (!invoiceArray.isEmpty()) {
                Label invoice_count = getControl("invoice_count");
                if (invoice_count != null) {
                    invoice_count.setText("发票影像(" + invoiceArray.size() + ")");
                }
            }
            // One IOException from either panel stops the remaining panel work and leaves only a
            // tip notification.
            buildAttachPanel(groupByUrl(invoiceArray), "invoice_pannel", "invoice");
            buildAttachPanel(attachInfoArray, "attach_pannel", "attach");
        } catch (IOException ioException) {
            logger.info("移动端影像调阅附件处理失败：" + ioException);
            getView().showTipNotification("获取附件信息失败");
        }

    }

    /**
     * Opens the detail form as a floating window with the URL as its only custom parameter; the
     * close callback is registered under the form id as action key.
     */
    private void showImageDetail(String url) {
        if (StringUtils.isEmpty(url)) {
            getView().showTipNotification("找不到图片的预览信息");
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bds_mobile_image_detail");
        formShowParameter.setCustomParam("url",url);
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // 接关闭callback
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bds_mobile_image_detail"));
        getView().showForm(formShowParameter);
    }

    /**
     * Does nothing for a null array. Uids already present in the panel are collected first, so
     * records shown before are not uploaded again; this keeps repeated builds from duplicating
     * panel items.
     */
    private void buildAttachPanel(JSONArray attachInfoArray, String panelKey, String fileType) throws IOException {
        if (attachInfoArray == null) {
            return;
        }
        AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl(panelKey);
        List<Map<String, Object>> oldAttachDataList = attachmentPanel.getAttachmentData();
        List<String> existedUids = null;
        if (oldAttachDataList != null && oldAttachDataList.size() > 0) {
            existedUids = new ArrayList<>(oldAttachDataList.size());

            for (int j = 0; j < oldAttachDataList.size(); j++) {
                Map<String, Object> attachMap = oldAttachDataList.get(j);
                Object fileUid = attachMap.get("uid");
                if (fileUid != null) {
                    existedUids.add((String) fileUid);
                }
            }
        }
        List<Map<String, Object>> newAttachDataList = new ArrayList<>(attachInfoArray.size());
        logger.info("影像调阅详情附件列表：{}", attachInfoArray);
        for (int i = 0; i < attachInfoArray.size(); i++) {
            JSONObject attachInfo = attachInfoArray.getJSONObject(i);
            if (attachInfo == null) {
                continue;
            }
            String serialNo = attachInfo.getString("serialNo");
            // The uid is derived only from serialNo, so it is the link between a record and its
            // existing panel item.
            String uid = "rc-upload-bds-" + serialNo;
            if (existedUids == null || !existedUids.contains(uid)) {
                Map<String, Object> attachMap = new HashMap<>(3);
                // 附件面板优先用本地地址
                String path;
                String fileName;
                // The attachment panel prefers localUrl, then downloadUrl, then snapshotUrl. The
                // invoice panel prefers downloadUrl, then snapshotUrl, then imageUrl.
                if ("attach".equals(fileType)) {
                    path = MapUtils.getJSONValue(attachInfo, "", String.class, "localUrl", "downloadUrl", "snapshotUrl");
                    fileName = attachInfo.getString("originalFileName");
                } else {
                    path = MapUtils.getJSONValue(attachInfo, "", String.class, "downloadUrl", "snapshotUrl", "imageUrl");
                    fileName = attachInfo.getString("originalFileName");
                }
                // Falls back from createTime to billCreateTime, then to the current time, so the
                // three date fields below always get a value.
                Date createTime = attachInfo.getDate("createTime");
                if (createTime == null) {
                    createTime = attachInfo.getDate("billCreateTime");
                }
                if (createTime == null) {
                    createTime = new Date();
                }
                // Records whose file name has no dot are skipped, as are records with an empty
                // path. The suffix after the last dot becomes the item type, e.g. "a.b.pdf" gives
                // "pdf".
                if (fileName.lastIndexOf('.') != -1) {
                    String fileSuffix = fileName.substring(fileName.lastIndexOf('.') + 1);
                    if (!StringUtils.isEmpty(path)) {
                        // The preview URL is the default link and stays in place when
                        // mobile_view_url_close is "1".
                        String previewUrl = UrlServiceUtils.getAttachmentPreviewUrl(path);
                        attachMap.put("url", previewUrl);
                        String mobileViewWps = ImcConfigUtil.getValue("bds_config", "mobile_view_wps");

                        // The whole file is read, even when the cache step is skipped, because its
                        // byte length is stored as the item size.
                        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
                            byte[] bytes = ByteStreams.toByteArray(inputStream);
                            attachMap.put("size", (long) bytes.length);
                            int timeOut = 300;
                            String timeOutConfig = ImcConfigUtil.getValue("bds_config", "mobile_view_url_time_out");
                            // A configured timeout replaces the default of 300. A non-numeric
                            // value makes parseInt throw NumberFormatException, which is not
                            // caught here.
                            if (timeOutConfig != null) {
                                timeOut = Integer.parseInt(timeOutConfig);
                            }
                            String mobileViewConfig = ImcConfigUtil.getValue("bds_config", "mobile_view_url_close");
                            // When not "1", the bytes go into the temp file cache and that URL
                            // replaces the preview link. The value "2" leaves the temp URL
                            // unsigned; any other value adds the session access token.
                            if (!"1".equals(mobileViewConfig)) {
                                ByteArrayInputStream arrayIs = new ByteArrayInputStream(bytes);
                                //保存至缓存
                                TempFileCache tempFileService = CacheFactory.getCommonCacheFactory().getTempFileCache();
                                String tempUrl = tempFileService.saveAsFullUrl(fileName, arrayIs, timeOut);
                                if (!"2".equals(mobileViewConfig)) {
                                    tempUrl = UrlServiceUtils.encryptAcessToken(tempUrl, RequestContext.get().getGlobalSessionId());

                                }
                                attachMap.put("url", tempUrl);
                            }
                        }
                        attachMap.put("name", fileName);
                        // 设置默认"创建人、修改时间、创建时间"
                        attachMap.put("creator", RequestContext.get().getUserId());
                        // The same resolved time fills modifytime, lastModified and createdate, in
                        // milliseconds since the epoch.
                        attachMap.put("modifytime", createTime.getTime());
                        attachMap.put("billPkId", attachInfo.getString("billId"));
                        attachMap.put("lastModified", createTime.getTime());
                        attachMap.put("createdate", createTime.getTime());
                        attachMap.put("uid", uid);
                        attachMap.put("status", "success");
                        attachMap.put("type", fileSuffix);
                        // 设置支持web端展示
                        attachMap.put("client", "web");
                        // 设置单据(实体)编号
                        attachMap.put("entityNum", getModel().getDataEntityType().getName());

                        newAttachDataList.add(attachMap);
                        // With mobile_view_wps set to "1", each added item's parameters are also
                        // cached against the view through AttachmentKit.
                        if ("1".equals(mobileViewWps)) {
                            AttachmentKit.cacheTempFileParam(attachMap, getView());
                        }
                    }
                }
            }
        }
        logger.info("移动端影像调阅文件面板列表2：{}", newAttachDataList);
        // Upload is called only when there are new items, but the panel is refreshed on the client
        // in every case.
        if (newAttachDataList.size() > 0) {
            attachmentPanel.upload(newAttachDataList);
        }
        getView().updateView(panelKey);
    }

    /**
     * 影像地址相同的只保留一个
     */
    private JSONArray groupByUrl(JSONArray invoiceArray) {
        // An insertion-ordered map keeps the first record seen for each URL in original order. A
        // record with no URL gets a fresh Object key, which never collides, so every such record
        // is kept.
        Map<Object, JSONObject> groupUrl = Maps.newLinkedHashMapWithExpectedSize(invoiceArray.size());

        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            String url = MapUtils.getJSONValue(invoice, "", String.class, "snapshotUrl", "downloadUrl", "imageUrl");
            groupUrl.putIfAbsent(StringUtils.isEmpty(url) ? new Object() : url, invoice);
        }
        // The kept values are serialized and parsed back, so the caller gets a new array of new
        // JSONObjects, not the input's instances.
        return JSONArray.parseArray(JSONObject.toJSONString(groupUrl.values()));
    }

}
