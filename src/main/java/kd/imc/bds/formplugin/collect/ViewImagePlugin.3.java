/*
 * Drives an image-viewing form: for one or more comma-separated serial numbers it loads each
 * record's cached data, builds a preview entry per file and sends the list to the
 * "invoice_customcontrolap" custom control. setValueToUrlMap picks the preview URL and returns a
 * display flag, and showImg adjusts that flag against the "show_mark_image" config. A single
 * serial also fills the detail panel through showSingleInfo, which gathers field ids into show and
 * hide lists and applies both at the end. Several serials switch to the mixture panel and fill
 * detail rows instead.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.ViewImageField;
import kd.imc.bds.common.enums.ViewImageFieldConfig;
import kd.imc.bds.common.enums.ViewImageFieldEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.service.InvoiceTypeService;
import kd.imc.bds.common.service.LabelService;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;

/**
 * 影像调阅界面插件
 *
 */
public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener,
        RowClickEventListener, SearchEnterListener {

    private static Log LOGGER = LogFactory.getLog(ViewImagePlugin.class);
    /**
     * 原文件
     */
    private static String VIEW_ORIGINAL_FILE = "view_original_file";

    /**
     * Holds "view_original_file", so StringUtils.contains(opName, VIEW_ORIGINAL_FILE) in
     * setValueToUrlMap is true for this value too, and passing it selects the original-file URL
     * path.
     */
    private static String VIEW_ORIGINAL_FILE_V = "view_original_file_v";

    /**
     * Hidden, together with SHOW_IMAGE_V, whenever showSingleInfo renders a cover or an
     * attachment.
     */
    private static String SHOW_SALESLIST_V = "v_show_saleslist";

    private static String SHOW_IMAGE_V = "v_show_image";
    /**
     * 快照文件
     */
    private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";
    /**
     * Id of the switch-to-snapshot control; showSingleInfo shows it only when isOriginalView()
     * holds.
     */
    private static String VIEW_SNAPSHOT_FILE_V = "view_snapshot_file_v";

    /**
     * One preview entry is added per comma-separated serial, in input order, all sent with the
     * fixed prefix "1_". showPdf is overwritten on every pass, so the last serial decides the
     * display flag. A denied serial gets the placeholder icon with previewType "0" and the flag
     * "showImage".
     */
    private void showSingleImg(String opName, String serialNo) {
        String[] serialNos = serialNo.split(",");
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        Map<String, Object> urlMap = null;
        String serialNo1 = null;
        JSONObject invoice = null;
        String showPdf = "markImage";
        for (String serial : serialNos) {
            if (this.isFileNoPermission(serial)) {
                urlMap = new HashMap<>();
                urlMap.put("url", "/kingdee/imc/images/pc/icons/label/fpy_attach_tiny.png");
                urlMap.put("previewType", "0");
                urlList.add(urlMap);
                showPdf = "showImage";
            } else {
                invoice = this.getExpenseCacheData(serial);
                urlMap = new HashMap<>();
                showPdf = this.setValueToUrlMap(urlMap, invoice, opName);
                urlList.add(urlMap);
            }
        }
        // isShowSnapshotImg is called only after the image list has been sent.
        this.showImg(urlList, "1_", showPdf);
        isShowSnapshotImg(null, 0, opName);
    }

    /**
     * A single serial is handed to showSingleInfo. Several serials switch to the mixture panel,
     * rebuild the detail rows and send all previews at once.
     */
    private void showInvoiceInfo(String serialNo, String perfix) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        String[] serialNos = serialNo.split(",");
        if (serialNos.length == 1) {
            showSingleInfo(serialNo, perfix);
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"flex_mixture"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flex_single"});

        JSONObject invoice = null;
        // Old detail rows are cleared first, so rows from an earlier selection do not stay next to
        // the new ones.
        this.getModel().deleteEntryData("detail_entryentity");
        // index counts every serial, denied ones included, so a row index matches the position in
        // the list. For "A,B,C" with B denied, showInfo gets 1 for A and 3 for C.
        int index = 1;
        Map<String, Object> urlMap = null;
        List<Map<String, Object>> urlList = new ArrayList<>(serialNos.length);
        String showPdf = "markImage";
        for (String serial : serialNos) {
            if (this.isFileNoPermission(serial)) {
                urlMap = new HashMap<>();
                urlMap.put("url", "/kingdee/imc/images/pc/icons/label/fpy_attach_tiny.png");
                urlMap.put("previewType", "0");
                urlList.add(urlMap);
                showPdf = "showImage";
                index++;
            } else {
                invoice = this.getExpenseCacheData(serial);
                this.setFileLabel(invoice);
                urlMap = new HashMap<>();
                String opName = null;
                // opName stays null outside the original view, which lets setValueToUrlMap fall
                // back to the record's own viewOriginalFile flag.
                if (isOriginalView()) {
                    opName = VIEW_ORIGINAL_FILE_V;
                }
                showPdf = this.setValueToUrlMap(urlMap, invoice, opName);
                urlList.add(urlMap);
                this.showInfo(invoice, index);
                index++;
            }
        }
        showImg(urlList, perfix, showPdf);
    }

    /**
     * Builds the JSON payload for the custom control: page id, URL list, target flex and display
     * flag, plus optional viewer settings.
     */
    private void showImg(List<Map<String, Object>> urlList, String perfix, String displayFlag) {

        CustomControl customcontrol = (CustomControl) this.getControl("invoice_customcontrolap");

        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_flex_show");
        String markImage = ImcConfigUtil.getValue("bds_config", "show_mark_image");
        // A "show_mark_image" value of "0" turns markImage into showImage. Any other value,
        // missing included, turns showImage into markImage. showOther passes through unchanged.
        if ("0".equals(markImage)) {
            if ("markImage".equals(displayFlag)) {
                displayFlag = "showImage";
            }
        } else {
            if ("showImage".equals(displayFlag)) {
                displayFlag = "markImage";
            }
        }
        if (StringUtils.isNotEmpty(displayFlag)) {
            map.put("displayFlag", displayFlag);
        }
        // The timestamp makes every payload differ, even when the URL list is the same as last
        // time.
        map.put("time", System.currentTimeMillis());
        String wpsView = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "wpsView");
        String customjs = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "customjs");
        // The viewer settings are added only when the config returns a non-empty value.
        Optional.ofNullable(wpsView).filter(StringUtils::isNotEmpty).ifPresent(val -> map.put("wpsView", val));
        Optional.ofNullable(customjs).filter(StringUtils::isNotEmpty).ifPresent(val -> map.put("customjs", val));

        customcontrol.setData(map);
    }

    /**
     * Fills urlMap with the preview URL and type, rotation, pixel and region, and returns the
     * display flag. The "view_image_setvaluetourlmap" config chooses between two rule sets: "1"
     * selects the block below, and any other value falls through to the rules after it.
     */
    private String setValueToUrlMap(Map<String, Object> urlMap, JSONObject data, String opName) {
        // A caller-supplied opName wins; only a null one takes the record's viewOriginalFile flag.
        if (opName == null && "1".equals(data.getString("viewOriginalFile"))) {
            opName = VIEW_ORIGINAL_FILE;
        }
        if ("1".equals(ImcConfigUtil.getValue("bds_config", "view_image_setvaluetourlmap"))) {
            boolean isCover = StringUtils.equals(data.getString("imageType"), "cover");
            boolean isAttach = StringUtils.equals(data.getString("imageType"), "attach");
            // An attachment is forced to its original file when "view_image_attach_ori" is "1".
            if (isAttach && "1".equals(ImcConfigUtil.getValue("bds_config", "view_image_attach_ori"))) {
                opName = VIEW_ORIGINAL_FILE;
            }
            urlMap.put("rotateDeg", Optional.ofNullable(data.getString("rotationAngle")).orElse("0"));
            urlMap.put("pixel", Optional.ofNullable(data.getString("pixel")).orElse(""));
            urlMap.put("region", Optional.ofNullable(data.getString("region")).orElse(""));
            String url;
            // The key order sets the preference. The original path tries pdf and download URLs
            // first and the snapshot last, while the default path starts with snapshotUrl.
            if (StringUtils.contains(opName, VIEW_ORIGINAL_FILE)) {
                url = CommonUtils.getJsonValue(data, String.class, true, new String[]{"pdfurl", "pdfUrl", "downloadUrl", "localUrl", "downloadUrl", "imageUrl", "snapshotUrl"});
            } else {
                url = CommonUtils.getJsonValue(data, String.class, true, new String[]{"snapshotUrl", "downloadUrl", "imageUrl", "localUrl", "pdfurl", "pdfUrl", "downloadUrl"});
            }
            // Whether the file is an image is judged from its file name, the chosen URL and
            // fileType together.
            final boolean isImage = FileUtils.isImage("", CommonUtils.getJsonValue(data, String.class, new String[]{"fileName", "originalFileName"}), url, CommonUtils.getJsonValue(data, String.class, new String[]{"fileType"}));

            Map<String, String> urlMapsInfo = new HashMap<>(8);
            String showPdf;
            // Images default to markImage but drop to showImage for original, attachment or cover
            // views. Non-images always return showOther.
            if (isImage) {
                showPdf = "markImage";
                if ((StringUtils.contains(opName, VIEW_ORIGINAL_FILE) || isAttach || isCover)) {
                    showPdf = "showImage";
                }
                // With download-URL viewing enabled, images skip the preview service and use the
                // download URL with previewType "0". Otherwise urlMapsInfo stays empty and the
                // preview service fills it below.
                if (BdsConfigContant.viewImageByDownloadUrl()) {
                    urlMapsInfo.put("url", UrlServiceUtils.getDownloadUrl(url));
                    urlMapsInfo.put("previewType", "0");
                }
            } else {
                showPdf = "showOther";
            }
            if (urlMapsInfo.isEmpty()) {
                urlMapsInfo = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
            }
            urlMap.putAll(urlMapsInfo);
            return showPdf;
        }


        // The second rule set begins here.
        String showPdf = "markImage";// 版式文件 定义为markImage 固化图片定义为showImage
        String snapshotUrl = data.getString("snapshotUrl");

        String fileType = data.getString("fileType");
        String type = data.getString("type");
        // For fileType 1, 5, 6, 7 or 8 with no snapshot, the download URL, or else the local URL,
        // is previewed as showOther.
        if (("1".equalsIgnoreCase(fileType) || "7".equalsIgnoreCase(fileType)
                || "6".equalsIgnoreCase(fileType) || "8".equalsIgnoreCase(fileType)
                || "5".equalsIgnoreCase(fileType)) && StringUtils.isEmpty(snapshotUrl)) {
            showPdf = "showOther";
            snapshotUrl = Optional.ofNullable(data.getString("downloadUrl"))
                    .orElseGet(() -> data.getString("localUrl"));
        }

        // An empty snapshotUrl leaves the snapshot fields unset and forces the original-file path
        // below.
        boolean notSnapshotUrl = false;
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            Map<String, String> urlMapsInfo = UrlServiceUtils.getAttachmentPreviewUrlAndType(snapshotUrl);
            urlMap.putAll(urlMapsInfo);
        } else {
            notSnapshotUrl = true;
        }
        urlMap.put("rotateDeg", Optional.ofNullable(data.getString("rotationAngle"))
                .orElse("0"));
        urlMap.put("pixel", Optional.ofNullable(data.getString("pixel")).orElse(""));
        urlMap.put("region", Optional.ofNullable(data.getString("region")).orElse(""));

        String imageType = data.getString("imageType");
        // The original-file path runs when the original was requested, the file is an attachment
        // or no snapshot exists. fileType "6" never enters it, so it keeps the snapshot result
        // from above.
        if (StringUtils.contains(opName, VIEW_ORIGINAL_FILE) || StringUtils.equals(imageType, "attach")
                || notSnapshotUrl) {
            if (!"6".equals(fileType)) {
                String pdfUrl = CommonUtils.getJsonValue(data, String.class, true, "pdfurl", "pdfUrl", "downloadUrl", "localUrl");

                // An empty or .ofd URL falls back to imageUrl.
                if (StringUtils.isEmpty(pdfUrl)
                        || StringUtils.endsWithIgnoreCase(pdfUrl, "ofd")) {
                    pdfUrl = data.getString("imageUrl");
                }

                // The flag becomes showImage here even if no URL is found after that.
                showPdf = "showImage";
                if (StringUtils.isNotEmpty(pdfUrl) && !"6".equalsIgnoreCase(fileType)) {
                    String fType = FileUtils.getFileType(pdfUrl);
                    // putAll replaces any snapshot entries with this URL's. For fileType "2" and a
                    // .png URL the flag stays showImage. A .pdf URL, or fileType 1, 4, 5, 7 or 8,
                    // gives showOther.
                    if (!"pdf".equalsIgnoreCase(fType)
                            && !"1".equals(fileType)
                            && !"4".equals(fileType)
                            && !"5".equals(fileType)
                            && !"8".equals(fileType)
                            && !"7".equals(fileType)

                    ) {
                        Map<String, String> urlMapsInfo = UrlServiceUtils
                                .getAttachmentPreviewUrlAndType(pdfUrl);
                        urlMap.putAll(urlMapsInfo);
                    } else {
                        showPdf = "showOther";
                        Map<String, String> urlMapsInfo = UrlServiceUtils
                                .getAttachmentPreviewUrlAndType(pdfUrl);
                        urlMap.putAll(urlMapsInfo);
                    }
                }
            }
        }
        return showPdf;
    }

    /**
     * Renders one record: the preview, header values, a type-dependent field grid, verification,
     * keyword matching, warning and the view-switch buttons. Every visibility change is collected
     * first and applied at the end, hidden ids after shown ones, so an id in both lists ends up
     * hidden.
     */
    private void showSingleInfo(String serialNo, String perfix) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }

        // A denied serial shows the no-permission view and nothing else from this method.
        if (this.isFileNoPermission(serialNo)) {
            this.showNoPermissionView(perfix);
            return;
        }

        List<String> show = Lists.newArrayListWithExpectedSize(20);
        List<String> hide = Lists.newArrayListWithExpectedSize(20);

        this.getModel().deleteEntryData("attach_entryentity");
        show.add("flex_single");
        hide.add("flex_mixture");
        List<Map<String, Object>> urlList = new ArrayList<>(1);

        JSONObject invoice = this.getExpenseCacheData(serialNo);
        JSONArray items = invoice.getJSONArray("items");
        ImageQueryService.getTaxRate(items);

        Map<String, Object> urlMap = new HashMap<>();
        String opName = null;
        if (isOriginalView()) {
            opName = VIEW_ORIGINAL_FILE_V;
        }
        String showPdf = setValueToUrlMap(urlMap, invoice, opName);
        urlList.add(urlMap);
        this.showImg(urlList, perfix, showPdf);

        // invoiceType can be null when the record has no invoice_type; it is still passed to the
        // field and type helpers.
        Long invoiceType = invoice.getLong("invoice_type");
        String type = invoice.getString("type");
        String matchType = invoice.getString("matchType");
        LOGGER.info("【影像调阅】查看单张发票信息 {}", invoice);
        this.getModel().setValue("v_serial_no", serialNo);
        this.getModel().setValue("v_file_resource", invoice.getString("resource"));
        this.getModel().setValue("v_file_collect_type", invoice.getString("fileCollectType"));
        this.getModel().setValue("v_file_collect_node", invoice.getString("fileCollectNode"));
        ViewImageField[] viewImageFieldEnums = ViewImageFieldEnum.getInvoiceViewFields(invoiceType);
        Label label = (Label) this.getControl("title_labelap");
        // The branch comments name the three cases: type 2, 3 or 5 is an invoice, 1 is a cover,
        // and anything else is an attachment.
        if ("2".equals(type) || "3".equals(type) || "5".equals(type)) { // 发票
            show.add("k_expense_status");
            show.add("l_expense_status");
            show.add("v_expense_status");
            show.add("l_invoice_type");
            show.add("k_invoice_type");
            show.add("v_invoice_type");
            this.getModel().setValue("v_invoice_type", invoiceType);

            // An invoice without a matchType is shown as if it were "2".
            if (StringUtils.isEmpty(matchType)){
                matchType = "2";
            }
            show.add("k_match_type");
            Label labelValue = (Label) this.getControl("v_match_type");
            labelValue.setText(getMatchTypeText(matchType));

            label.setText(ResManager.loadKDString("发票信息", "ViewImagePlugin_6", "imc-bds-formplugin"));
            // The checked badge appears only for types that need checking and have checkStatus
            // "1". v_uncheck_imageap is only ever hidden in this method.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                if ("1".equals(invoice.getString("checkStatus"))) {
                    show.add("v_check_imageap");
                } else {
                    hide.add("v_check_imageap");
                }
            } else {
                hide.add("v_uncheck_imageap");
                hide.add("v_check_imageap");
            }
        } else if ("1".equals(type)) { // 封面
            hide.add("k_expense_status");
            hide.add("l_expense_status");
            hide.add("v_expense_status");
            hide.add("l_invoice_type");
            hide.add("k_invoice_type");
            hide.add("v_invoice_type");
            hide.add("v_uncheck_imageap");
            hide.add("v_check_imageap");
            hide.add(SHOW_IMAGE_V);
            hide.add(SHOW_SALESLIST_V);
            hide.add("k_attach_category");
            hide.add("k_match_type");
            // Covers and attachments blank the source fields set a few lines earlier.
            this.getModel().setValue("v_file_resource", "");
            this.getModel().setValue("v_file_collect_type", "");
            this.getModel().setValue("v_file_collect_node", "");
            label.setText(ResManager.loadKDString("封面信息", "ViewImagePlugin_7", "imc-bds-formplugin"));
            viewImageFieldEnums = ViewImageFieldEnum.getCoverViewFields();
        } else { // 附件
            label.setText(ResManager.loadKDString("附件信息", "ViewImagePlugin_8", "imc-bds-formplugin"));
            hide.add("l_expense_status");
            hide.add("v_expense_status");
            hide.add("l_invoice_type");
            hide.add("v_invoice_type");
            hide.add("v_uncheck_imageap");
            hide.add("v_check_imageap");
            hide.add(SHOW_IMAGE_V);
            hide.add(SHOW_SALESLIST_V);
            hide.add("k_match_type");
            this.getModel().setValue("v_file_resource", "");
            this.getModel().setValue("v_file_collect_type", "");
            this.getModel().setValue("v_file_collect_node", "");
            viewImageFieldEnums = ViewImageFieldEnum.getAttachViewFields();
        }

        // The list is copied because Arrays.asList is fixed-size, and FILE_LABEL is appended after
        // the type-specific fields. addViewFieldConfig then gets the mutable list.
        List<ViewImageField> viewFieldEnums = new ArrayList<>(Arrays.asList(viewImageFieldEnums));
        viewFieldEnums.add(ViewImageField.fromEnum(ViewImageFieldEnum.FILE_LABEL));
        List<ViewImageFieldConfig> viewFields = viewFieldEnums.stream().map(t -> new ViewImageFieldConfig(t.getNumber(), t.getName(), t.getClazz(), t.getVisionType(), t.getConfigEntity())).collect(Collectors.toList());
        addViewFieldConfig(viewFields);
        // setFileLabel runs before the loop, so the FILE_LABEL field finds "fileLabel" already
        // set.
        setFileLabel(invoice);

        if (!ObjectUtils.isEmpty(viewFields)) {
            int index = 1;
            for (ViewImageFieldConfig viewImageFieldEnum : viewFields) {
                String fieldName = "";
                String text = "";
                // Fields with visionType "1" take their value through their config entity; the
                // others use getFieldName and getValue with the field's number and class.
                if ("1".equals(viewImageFieldEnum.getVisionType())) {
                    fieldName = viewImageFieldEnum.getName();
                    text = InvoiceTypeService.getValByConfig(invoice, viewImageFieldEnum.getConfigEntity());
                } else {
                    fieldName = getFieldName(invoiceType, viewImageFieldEnum);
                    text = this.getValue(invoice, viewImageFieldEnum.getNumber(), viewImageFieldEnum.getClazz());
                }

                // Field n is written into the slot controls k_flex_n, l_key_n and l_value_n.
                show.add("k_flex_" + index);
                Label labelKey = (Label) this.getControl("l_key_" + index);
                Label labelValue = (Label) this.getControl("l_value_" + index);
                labelKey.setText(fieldName);
                labelValue.setText(text);
                index++;
            }
            // Leftover slots up to 19 are hidden, stopping at the first missing control. Five
            // fields show slots 1 to 5 and hide 6 to 19.
            for (int i = index; i < 20; i++) {
                Control control = getControl("k_flex_" + i);
                if (control == null) {
                    break;
                }
                hide.add("k_flex_" + i);
            }
        }
        this.showVerify(invoice, null, 0);
        this.matchKeyWord(invoice);
        this.showWarningMessage(invoice, show, hide);
        hide.add("flex_s_attach");

        String imgUrl = CommonUtils.getJsonValue(invoice, String.class, true, "snapshotUrl", "downloadUrl", "localUrl", "pdfurl");
        String imageType = invoice.getString("imageType");
        // The branches are tried in order: attachments hide all switch buttons. Generatable
        // invoice types with no image URL offer image creation. The original view offers the
        // snapshot button. An existing image URL offers the original.
        if (StringUtils.equals(imageType, "attach")) {
            hide.add("create_image_file_v");
            hide.add(VIEW_ORIGINAL_FILE_V);
            hide.add(VIEW_SNAPSHOT_FILE_V);
        } else if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType) && StringUtils.isEmpty(imgUrl)) {// 电子发票，固定电子发票且未生成图片，走实时生成图片逻辑
            show.add("create_image_file_v");
            hide.add(VIEW_ORIGINAL_FILE_V);
            hide.add(VIEW_SNAPSHOT_FILE_V);
        } else if (isOriginalView()) {
            hide.add("create_image_file_v");
            hide.add(VIEW_ORIGINAL_FILE_V);
            show.add(VIEW_SNAPSHOT_FILE_V);
        } else if (StringUtils.isNotEmpty(imgUrl)) {
            show.add(VIEW_ORIGINAL_FILE_V);
            hide.add("create_image_file_v");
            hide.add(VIEW_SNAPSHOT_FILE_V);
        } else {
            hide.add(VIEW_ORIGINAL_FILE_V);
            hide.add("create_image_file_v");
            hide.add(VIEW_SNAPSHOT_FILE);
        }

        this.getView().setVisible(Boolean.TRUE, show.toArray(new String[0]));
        this.getView().setVisible(Boolean.FALSE, hide.toArray(new String[0]));
    }

    /**
     * Merges the label names for attachType with the record's own fileLabels, joined with a
     * full-width comma, and always writes the result to "fileLabel", even when it is empty. Labels
     * ["x","y"] and fileLabels "z" give "x，y，z". A non-numeric attachType throws from
     * Long.valueOf.
     */
    private void setFileLabel(JSONObject invoice) {
        String attachTypeStr = invoice.getString("attachType");
        String labels = "";

        if (StringUtils.isNotEmpty(attachTypeStr)) {
            Long attachType = Long.valueOf(attachTypeStr);
            List<String> fileTypeLabelNames = LabelService.getLabelInfos(attachType, Boolean.TRUE);

            if (kd.bos.util.CollectionUtils.isNotEmpty(fileTypeLabelNames)) {
                labels = String.join("，", fileTypeLabelNames);
            }
        }
        if (StringUtils.isNotEmpty(invoice.getString("fileLabels"))) {
            if (StringUtils.isEmpty(labels)) {
                labels = invoice.getString("fileLabels");
            } else {
                labels = labels.concat("，").concat(invoice.getString("fileLabels"));
            }
        }
        invoice.put("fileLabel", labels);
    }

    /**
     * getWarningFieldConfig supplies comma-separated JSON keys in element 0 and a display prefix
     * in element 1. A null config hides the warning row without clearing l_verify_warn1.
     */
    private void showWarningMessage(JSONObject invoice, List<String> show, List<String> hide) {
        String[] warningConfig = getWarningFieldConfig();
        if (warningConfig == null) {
            hide.add("l_verify_flex1");
            return;
        }
        // 预警信息
        String warningMessage = CommonUtils.getJsonValue(invoice, String.class, true,warningConfig[0].split(","));
        // With a prefix "P" and a found value "late", the warning shows "P：late". An empty result
        // hides the row and clears the field.
        if (StringUtils.isNotEmpty(warningMessage)) {
            show.add("l_verify_flex1");
            this.getModel().setValue("l_verify_warn1", warningConfig[1] + "："+ warningMessage);
        } else {
            hide.add("l_verify_flex1");
            this.getModel().setValue("l_verify_warn1", "");
        }

    }

}
