/*
 * Builds the thumbnail side menu of an image viewer form from JSON lists of invoices and
 * attachments. createMenus turns each JSON entry into a flat map of strings, holding a serial key,
 * picture address, file name, rotation, rescan and warning flags, and stores the list under a menu
 * name in a map the caller supplies. createGroupPanel later reads such a list and builds a
 * collapsible column panel of clickable cards, one per map, whose control keys all end in the
 * serial key from createMenus. The two icon helpers choose a picture when an entry has no
 * snapshot. A JSON holder of a running index is passed to every createGroupPanel call so numbering
 * continues across groups, and the static defaultTypeId keeps the serial key of the first card of
 * group 1.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.KeyWordMatchService;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.utils.BigDecimalUtil;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.JpgUtils;
import kd.imc.bds.common.utils.UrlServiceUtils;

public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener, SearchEnterListener {

    /**
     * Static, so it is shared by every instance of this plugin; createGroupPanel overwrites it
     * with the serial key of the first card each time it builds group number 1.
     */
    private static String defaultTypeId;

    /**
     * Converts every entry of array into one map of strings and stores the finished list in
     * groupMap under menusName, replacing any list already there; an empty array stores an empty
     * list. perfix and index make the serial keys distinct across menus, which matters because
     * createGroupPanel uses them as control key suffixes. Entries whose type FileContant.isInvoice
     * accepts get count, amount, file name and inner-invoice fields; other entries only get a file
     * name read from attachment keys.
     */
    private void createMenus(Map<String, List<Map<String, String>>> groupMap, JSONArray array, String menusName, boolean isInvoice, String perfix, int index) {
        List<Map<String, String>> groupList = new ArrayList<>(4);
        JSONArray verifyArray = null;
        // Holds the result of ImageQueryService.getInnerTaxS once it has been loaded, so the
        // lookup runs on the first entry that needs it and the value is reused for later entries
        // of this call while it is not the empty string.
        String innerTaxS = "";
        for (int i = 0; i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            String type = invoice.getString("type");
            // The incoming isInvoice flag is replaced here, so each entry chooses the invoice or
            // attachment branch from its own type.
            isInvoice = FileContant.isInvoice(type);
            Long invoiceType = invoice.getLong("invoice_type");
            Map<String, String> map = new HashMap<>(8);
            map.put("invoice_type", String.valueOf(invoiceType));
            String checkStatus = invoice.getString("checkStatus");
            map.put("checkStatus", checkStatus);
            String otherAttach = invoice.getString("otherAttach");
            map.put("otherAttach", otherAttach);
            String serialNo = invoice.getString("serialNo");
            // Any non-empty keyword match list marks the entry with containKeyWord "YES"; the
            // matched words themselves are not kept in the map.
            List<String> matchResultList = KeyWordMatchService.getKeyWordMatchResult(invoice);
            if (!CollectionUtils.isEmpty(matchResultList)) {
                map.put("containKeyWord", "YES");
            }
            // 流水单号前加上前缀和序号
            map.put("serial_no", perfix + index + serialNo);
            // The source address is read from the listed URL keys and is only used to derive the
            // file extension when fileExtension is missing or empty.
            String originalUrl = (String) CommonUtils.getJsonValue(invoice, String.class, true, "xmlUrl", "ofdUrl", "downloadUrl", "localUrl", "downloadUrl");
            String fileExtension = Optional.ofNullable(invoice.getString("fileExtension")).filter(StringUtils::isNotEmpty).orElseGet(() -> FileUtils.getFileTypeByUrl(originalUrl));
            String snapshotUrl = invoice.getString("snapshotUrl");
            // An explicit attachIcon wins; otherwise the icon comes from the extension and is null
            // for extensions getAttachIconUrl does not recognise.
            String iconUrl = Optional.ofNullable(invoice.getString("attachIcon")).filter(StringUtils::isNotEmpty).orElseGet(() -> getAttachIconUrl(fileExtension));
            // 如果不是发票，如果存在iconUrl，则优先使用iconUrl
            if (!isInvoice && StringUtils.isNotEmpty(iconUrl)) {
                snapshotUrl = iconUrl;
            }
            // For example an entry with no snapshot and extension "pdf" gets the PDF icon, and one
            // with extension "zip" gets the generic attachment icon, so picture is never empty
            // after this step.
            if (StringUtils.isEmpty(snapshotUrl)) {
                snapshotUrl = getAttachIconUrlFull(fileExtension);
            }
            map.put("type", type);
            map.put("picture", snapshotUrl);
            String hasLabelPerm = invoice.getString("hasLabelPermission");
            // Only the exact string "false" replaces the picture with the generic icon; a missing
            // flag leaves the snapshot in place.
            if ("false".equals(hasLabelPerm)) {
                map.put("picture", "/kingdee/imc/images/pc/icons/label/fpy_attach_tiny.png");
                map.put("noPermission", "1");
            }
            String fileName = "";
            if (isInvoice) {
                String count = invoice.getString("count");
                // A missing count is shown as one copy in the localised count text.
                if (StringUtils.isEmpty(count)) {
                    count = "1";
                }
                map.put("count", ResManager.loadKDString("共%1$s份", "ViewImagePlugin_17", "imc-bds-formplugin", new Object[]{count}));
                map.put("total_amount", invoice.getString("totalAmount"));
                String verify = "0";
                verifyArray = null;
                if (!CollectionUtils.isEmpty(verifyArray)) {
                    verify = "1";
                }
                map.put("verify", verify);
                fileName = invoice.getString("originalFileName");
                // Without an original file name the label falls back to a document number read
                // from the listed keys, which end with the serial number.
                if (StringUtils.isEmpty(fileName)) {
                    fileName = (String) CommonUtils.getJsonValue(invoice, String.class, true, "invoiceNo", "electronicTicketNum", "printingSequenceNo", "taxPaidProofNo", "customDeclarationNo", "serialNo");
                }
                String innerFlag = null;
                // Only invoice types accepted by ImageQueryService.needJudgeInnerInvoiceType are
                // checked; innerFlag becomes "1" when the seller and buyer tax numbers are judged
                // inner against innerTaxS, and otherwise stays null, which Map.put stores as a
                // null value.
                if (ImageQueryService.needJudgeInnerInvoiceType(invoiceType)) {
                    if ("".equals(innerTaxS)) {
                        innerTaxS = ImageQueryService.getInnerTaxS();
                    }
                    String salerTaxNo = invoice.getString("salerTaxNo");
                    String buyerTaxNo = invoice.getString("buyerTaxNo");
                    if (ImageQueryService.judgeInnerInvoice(innerTaxS, salerTaxNo, buyerTaxNo)) {
                        innerFlag = "1";
                    }
                }
                map.put("innerFlag", innerFlag);
            } else {
                fileName = (String) CommonUtils.getJsonValue(invoice, String.class, true, "originalName", "attachName", "coverNo");
            }
            // Null names become the empty string, so fileName is never null in the map.
            if (StringUtils.isEmpty(fileName)) {
                fileName = "";
            }
            map.put("fileName", fileName);
            map.put("matchType", invoice.getString("matchType"));
            String rotationAngle = "0";
            // A missing rotationAngle becomes "0"; a value that is present is stored as text and
            // parsed as an integer later by createGroupPanel.
            if (invoice.get("rotationAngle") != null) {
                rotationAngle = invoice.getString("rotationAngle");
            }
            map.put("rotationAngle", rotationAngle);
            map.put("rescanStatus", invoice.getString("rescanStatus"));
            String fileLabels = invoice.getString("fileLabels");
            if (StringUtils.isNotEmpty(fileLabels)) {
                map.put("fileLabels", fileLabels);
            }
            // The warning config is read again for every entry. Its first element is a
            // comma-separated list of JSON keys; a non-empty value under those keys sets
            // hasWarning to "1", which createGroupPanel turns into a warning image. A null config
            // turns warnings off.
            String[] warningConfig = getWarningFieldConfig();
            if (warningConfig != null) {
                String warnVal = (String) CommonUtils.getJsonValue(invoice, String.class, true, warningConfig[0].split(","));
                if (StringUtils.isNotEmpty(warnVal)) {
                    map.put("hasWarning", "1");
                }
            }
            groupList.add(map);
        }
        groupMap.put(menusName, groupList);
    }

    /**
     * 根据扩展名获取附件图标，无对应图标时返回默认图标
     *
     * @param fileExtension 文件扩展名
     * @return 图标地址
     */
    private String getAttachIconUrlFull(String fileExtension) {
        // Starts from the office and text icons of getAttachIconUrl, lets pdf, ofd and xml in any
        // letter case take their own icons, and finally falls back to the generic attachment icon,
        // so the result is never blank. For example "PDF" gives the pdf icon, "docx" the Word icon
        // and "zip" the generic one.
        String iconUrl = getAttachIconUrl(fileExtension);
        if (StringUtils.isNotEmpty(fileExtension)) {
            if (fileExtension.equalsIgnoreCase("pdf")) {
                iconUrl = "/icons/pc/label/fpy_pdf.png";
            } else if (fileExtension.equalsIgnoreCase("ofd")) {
                iconUrl = "/kingdee/imc/images/pc/icons/label/fpy_ofd.png";
            } else if (fileExtension.equalsIgnoreCase("xml")) {
                iconUrl = "/kingdee/imc/images/pc/icons/label/fpy_xml.png";
            }
        }
        if (StringUtils.isBlank(iconUrl)) {
            iconUrl = "/kingdee/imc/images/pc/icons/label/fpy_attach_tiny.png";
        }
        return iconUrl;
    }

    /**
     * 根据扩展名获取附件图标
     *
     * @param fileExtension 文件扩展名
     * @return 图标地址，无匹配时返回null
     */
    private String getAttachIconUrl(String fileExtension) {
        // Matching is a case-insensitive substring test in the order ppt, doc, xls, txt, so
        // "pptx", "docx" and "xlsx" get the same icons as their short forms; null or empty input
        // and any other extension return null.
        if (StringUtils.isEmpty(fileExtension)) {
            return null;
        }
        if (fileExtension.toLowerCase().contains("ppt")) {
            return "/icons/pc/label/fpy_ppt.png";
        }
        if (fileExtension.toLowerCase().contains("doc")) {
            return "/icons/pc/label/fpy_word_doc.png";
        }
        if (fileExtension.toLowerCase().contains("xls")) {
            return "/icons/pc/label/fpy_excel_xls.png";
        }
        if (fileExtension.toLowerCase().contains("txt")) {
            return "/icons/pc/label/fpy_txt.png";
        }
        return null;
    }

    /**
     * Builds one collapsible group panel named grouName whose cards follow the order of groupList.
     * num is the group number and billIndex the bill number, and both form the panel key, so
     * billIndex 3 and num 1 give "groupflexpanel31". indexJson carries the running card number: it
     * is read here, raised once per card and written back, so with index 5 and three rows the
     * cards show 5, 6 and 7 and the next call starts at 8. A null or empty groupList gives an
     * empty panel and leaves the index as it was.
     */
    private FlexPanelAp createGroupPanel(int num, int billIndex, String grouName, List<Map<String, String>> groupList, JSONObject indexJson) {

        FlexPanelAp taxArchivesGroup = new FlexPanelAp();
        taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
        taxArchivesGroup.setName(new LocaleString(grouName));
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDirection("column");
        taxArchivesGroup.setAlignItems("stretch");
        taxArchivesGroup.setGrow(0);
        Style style1 = new Style();
        Border border1 = new Border();
        border1.setTop("1px solid #e2e7ef");
        style1.setBorder(border1);
        Padding padding1 = new Padding();
        padding1.setRight("0px");
        style1.setPadding(padding1);
        Margin margin1 = new Margin();
        margin1.setLeft("-30px");
        style1.setMargin(margin1);
        taxArchivesGroup.setStyle(style1);
        taxArchivesGroup.setOverflow("scroll");
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDefaultcollapse(false);

        int index = indexJson.getIntValue("index");
        if (!ObjectUtils.isEmpty(groupList)) {
            boolean groupFlexOne = true;
            Style styleLeft = null;
            for (Map<String, String> pictureRow : groupList) {
                // 流水号作为控件key的后缀
                String typeid = pictureRow.get("serial_no");
                // Only the first card of group 1 sets defaultTypeId; calls for other groups leave
                // it as it is.
                if (groupFlexOne && num == 1) {
                    defaultTypeId = typeid;
                    groupFlexOne = false;
                }
                String type = pictureRow.get("type");
                String typename = pictureRow.get("typename");
                String count = pictureRow.get("count");
                String total_amount = pictureRow.get("total_amount");
                if (StringUtils.isNotEmpty(total_amount)) {
                    total_amount = "¥" + BigDecimalUtil.decimalFormat(new BigDecimal(total_amount));
                }
                String typepicture = pictureRow.get("picture");
                String verify = pictureRow.get("verify");
                String rescanStatus = pictureRow.get("rescanStatus");
                //子组件：里面包含三个横向panel
                FlexPanelAp typeFlexAp = new FlexPanelAp();
                // Each card is a fixed 196 by 152 pixel row of three columns: the card number on
                // the left, the thumbnail in the middle and the status icons on the right. Every
                // key ends in the serial key, so cards in one form stay distinct only while serial
                // keys are distinct.
                typeFlexAp.setKey("typeflexpanel1_" + typeid);
                typeFlexAp.setCollapsible(false);
                typeFlexAp.setDirection("row");
                typeFlexAp.setWidth(new LocaleString("196px"));
                typeFlexAp.setHeight(new LocaleString("152px"));
                Style style = new Style();
                Border border = new Border();
                border.setTop("1px solid #e2e7ef");
                style.setBorder(border);
                Padding padding = new Padding();
                padding.setTop("8px");
                padding.setBottom("8px");
                style.setPadding(padding);
                Margin margin = new Margin();
                margin.setLeft("54px");
                style.setMargin(margin);
                typeFlexAp.setStyle(style);
                typeFlexAp.setOverflow("scroll");
                typeFlexAp.setAlignItems("center");
                typeFlexAp.setAlignContent("center");
                typeFlexAp.setWrap(false);
                typeFlexAp.setClickable(true);
                //子项三个横向panel
                FlexPanelAp typeFlexApLeft = new FlexPanelAp();
                typeFlexApLeft.setKey("typeflexpanel2_" + typeid);
                typeFlexApLeft.setCollapsible(false);
                typeFlexApLeft.setDirection("column");
                typeFlexApLeft.setWidth(new LocaleString("15px"));
                typeFlexApLeft.setOverflow("scroll");
                typeFlexApLeft.setAlignItems("center");
                typeFlexApLeft.setAlignContent("center");
                styleLeft = new Style();
                Margin marginLeft = new Margin();
                marginLeft.setLeft("5px");
                marginLeft.setRight("5px");
                styleLeft.setMargin(marginLeft);
                typeFlexApLeft.setClickable(true);
                // Grow and shrink of 0 keep the 15 pixel number column at its width whatever the
                // thumbnail size.
                typeFlexApLeft.setGrow(0);
                typeFlexApLeft.setShrink(0);

                FlexPanelAp typeFlexApMiddle = new FlexPanelAp();
                typeFlexApMiddle.setKey("typeflexpanel3_" + typeid);
                typeFlexApMiddle.setCollapsible(false);
                typeFlexApMiddle.setDirection("column");
                typeFlexApMiddle.setWidth(new LocaleString("132px"));
                typeFlexApMiddle.setOverflow("scroll");
                typeFlexApMiddle.setAlignItems("center");
                typeFlexApMiddle.setAlignContent("center");
                typeFlexApMiddle.setClickable(true);

                FlexPanelAp typeFlexApError = new FlexPanelAp();
                typeFlexApError.setKey("typeflexpanel7_" + typeid);
                typeFlexApError.setCollapsible(false);
                typeFlexApError.setDirection("column");
                typeFlexApError.setWidth(new LocaleString("15px"));
                typeFlexApError.setOverflow("scroll");
                Style style3 = new Style();
                Margin marginlabel3 = new Margin();
                marginlabel3.setTop("5px");
                marginlabel3.setBottom("20px");
                style3.setMargin(marginlabel3);
                typeFlexApError.setAlignItems("stretch");
                typeFlexApError.setStyle(style3);
                typeFlexApError.setClickable(true);

                //序号
                LabelAp labelApSeq = new LabelAp();
                labelApSeq.setKey("typelabel1_" + typeid);
                // The visible number is the running index from indexJson, not the position within
                // this group, so numbering carries on from the previous group.
                labelApSeq.setName(new LocaleString(String.valueOf(index)));
                labelApSeq.setFontSize(12);
                Style styleSeq = new Style();
                Border borderSeq = new Border();
                borderSeq.setLeft("4px");
                styleSeq.setBorder(borderSeq);
                labelApSeq.setStyle(styleSeq);
                labelApSeq.setForeColor("#666666");
                typeFlexApLeft.getItems().add(labelApSeq);
                //rescan
                ImageAp imageAp2 = new ImageAp();
                imageAp2.setKey("typeimage3_" + typeid);
                imageAp2.setWidth(new LocaleString("38px"));
                imageAp2.setHeight(new LocaleString("14px"));
                imageAp2.setName(new LocaleString(typename));
                imageAp2.setImageZoom(true);
                imageAp2.setClickable(true);
                String hasWarning = pictureRow.get("hasWarning");
                // Rescan status "1" and "2" each have their own badge; any other value, including
                // a missing one, shows the third badge, so every card always gets one rescan image
                // in its right column.
                if ("1".equals(rescanStatus)) {
                    imageAp2.setImageKey("/kingdee/imc/images/pc/icons/label/fpy_xts.png");
                    typeFlexApError.getItems().add(imageAp2);
                } else if ("2".equals(rescanStatus)) {
                    imageAp2.setImageKey("/kingdee/imc/images/pc/icons/label/fpy_yts.png");
                    typeFlexApError.getItems().add(imageAp2);
                } else {
                    imageAp2.setImageKey("/kingdee/imc/images/pc/icons/label/fpy_wts.png");
                    typeFlexApError.getItems().add(imageAp2);
                }
                // The warning image is added after the rescan badge, so it sits below it in the
                // column.
                if ("1".equals(hasWarning)) {
                    ImageAp warningImageAp = new ImageAp();
                    warningImageAp.setKey("typeimage_warn_" + typeid);
                    warningImageAp.setWidth(new LocaleString("29px"));
                    warningImageAp.setHeight(new LocaleString("29px"));
                    warningImageAp.setImageZoom(true);
                    warningImageAp.setImageKey("/kingdee/imc/images/pc/icons/label/fpy_warning.png");
                    typeFlexApError.getItems().add(warningImageAp);
                }
                //缩略图
                ImageAp imageAp = new ImageAp();
                imageAp.setKey("typeimage1_" + typeid);
                int standardWidth = 130;
                int standardHeight = 86;
                imageAp.setWidth(new LocaleString(standardWidth + "px"));
                imageAp.setHeight(new LocaleString(standardHeight + "px"));
                imageAp.setName(new LocaleString(typename));
                imageAp.setImageZoom(true);
                imageAp.setClickable(true);
                // Blank pictures and addresses that FileContant.isIconPicture accepts are used
                // directly at the standard 130 by 86 size; other pictures go through
                // UrlServiceUtils.getDownloadUrl and may be rotated.
                if (StringUtils.isBlank(typepicture) || FileContant.isIconPicture(typepicture)) {
                    imageAp.setImageKey(Optional.ofNullable(typepicture).orElse(""));
                } else {
                    JSONObject jpgInfo = new JSONObject();
                    jpgInfo.put("fileUrl", UrlServiceUtils.getDownloadUrl(typepicture));
                    // An empty or missing angle counts as 0; text that is not an integer, such as
                    // "90.5", makes Integer.parseInt throw NumberFormatException.
                    int angle = Optional.ofNullable(pictureRow.get("rotationAngle")).filter(StringUtils::isNotEmpty).map(Integer::parseInt).orElse(0);
                    // Rotation runs only when the angle is non-zero and
                    // BdsConfigContant.viewImagePicRotation allows it; jpgInfo is handed to
                    // JpgUtils.jpgRotate, and the next lines read fileUrl, height and width back
                    // from it.
                    boolean needRotate = angle != 0 && BdsConfigContant.viewImagePicRotation();
                    if (needRotate) {
                        JpgUtils.jpgRotate(typepicture, angle, jpgInfo);
                    }
                    imageAp.setImageKey(jpgInfo.getString("fileUrl"));
                    // fastjson getIntValue returns 0 for a missing key, so an unrotated picture or
                    // a non-positive size keeps the standard 86 pixel height and 130 pixel width.
                    int height = Optional.of(jpgInfo.getIntValue("height")).filter(h -> h > 0).orElse(standardHeight);
                    imageAp.setHeight(new LocaleString(height + "px"));
                    int width = Optional.of(jpgInfo.getIntValue("width")).filter(w -> w > 0).orElse(standardWidth);
                    imageAp.setWidth(new LocaleString(width + "px"));
                }
                //缩略图无数据图片
                LabelAp imageLabel = new LabelAp();
                // A bordered text placeholder for cards without a picture; it takes the same key
                // as the thumbnail because only one of the two is added to the middle column.
                imageLabel.setKey("typeimage1_" + typeid);
                imageLabel.setName(new LocaleString(typename));
                imageLabel.setFontSize(14);
                imageLabel.setHeight(new LocaleString("100px"));
                imageLabel.setWidth(new LocaleString("100px"));
                imageLabel.setTextAlign("center");
                Style imageStyle = new Style();
                Border imageBorder = new Border();
                imageBorder.setBottom("1px solid #DCDCDC");
                imageBorder.setLeft("1px solid #DCDCDC");
                imageBorder.setRight("1px solid #DCDCDC");
                imageBorder.setTop("1px solid #DCDCDC");
                imageStyle.setBorder(imageBorder);
                imageLabel.setStyle(imageStyle);
                imageLabel.setLabelStyle("2");
                imageLabel.setRadius("0");
                imageLabel.setForeColor("#BEBEBE");
                imageLabel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cblxuJCA+IHNwYW57XG7CoCAgIHRleHQtb3ZlcmZsb3c6IGVsbGlwc2lzO1xuICAgIHdpZHRoOiAxMDAlO1xuICAgIG92ZXJmbG93OiBoaWRkZW47XG7CoH1cblxuIn0=");
                // ObjectUtils.isEmpty picks the placeholder for a null or empty picture address;
                // for lists built by createMenus the picture is always filled, so the image
                // control is the one added.
                if (ObjectUtils.isEmpty(typepicture)) {
                    typeFlexApMiddle.getItems().add(imageLabel);
                } else {
                    typeFlexApMiddle.getItems().add(imageAp);
                }
                typeFlexAp.getItems().add(typeFlexApLeft);
                typeFlexAp.getItems().add(typeFlexApMiddle);
                typeFlexAp.getItems().add(typeFlexApError);
                // Raised after each card, so the value written back is one past the number of the
                // last card shown.
                index++;
                taxArchivesGroup.getItems().add(typeFlexAp);
            }
        }
        // Written back into the caller's object so the next createGroupPanel call continues the
        // numbering.
        indexJson.put("index", index);
        return taxArchivesGroup;
    }

}
