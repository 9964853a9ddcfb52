/*
 * Builds the display metadata for invoice-type badges and reacts to clicks on an invoice detail
 * page. Badge images come from the invoice type record's icon and name when both are set,
 * otherwise from a fixed table keyed by InputInvoiceTypeEnum codes. onGetControl hands back
 * runtime controls for dynamically keyed type panels, images, labels and group panels, each with
 * this plugin as click listener, so their clicks reach it. setImageStyle highlights one type panel
 * per prefix and uses the page cache to remember it, so the panel highlighted before can be
 * restored. Clicking an original or snapshot hyperlink swaps which link each row shows, builds one
 * URL map per detail row from cached data keyed by serial_no, and passes the list to showImg.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.service.InvoiceTypeService;

/**
 * Registered for tab-select, hyperlink, row-click and search-enter events; clicks on the dynamic
 * controls reach it because onGetControl adds this plugin as their click listener.
 */
public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener,
        RowClickEventListener, SearchEnterListener {

    /**
     * Hyperlink field key inside detail card entry rows; the _V variant below is the page-level
     * control used when no card entry is available.
     */
    private static String VIEW_ORIGINAL_FILE = "view_original_file";

    private static String VIEW_ORIGINAL_FILE_V = "view_original_file_v";

    private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";

    private static String VIEW_SNAPSHOT_FILE_V = "view_snapshot_file_v";

    /**
     * Returns the badge image for a numeric invoice type string at position i, or null when the
     * type record lacks an icon or name and no enum branch matches, so callers must handle null.
     * Long.valueOf throws NumberFormatException for null or non-numeric input.
     */
    private ImageAp checkAndCreateLabel(String invoiceTypeStr, int i) {
        ImageAp imageApByPicture = null;
        Long invoiceType = Long.valueOf(invoiceTypeStr);
        DynamicObject obj = InvoiceTypeService.getById(Long.valueOf(invoiceType));
        if (obj != null) {
            String iconUrl = obj.getString("icon_url");
            String label = obj.getString("name");
            // The stored record wins only when both icon_url and name are non-empty; a record with
            // an icon but no name still falls through to the enum table.
            if (StringUtils.isNotEmpty(iconUrl) && StringUtils.isNotEmpty(label)) {
                return createImageApByPicture(i, label, iconUrl);
            }
        }
        // Each test is Object.equals against the boxed Long, so a branch matches only when getCode
        // yields a Long of equal value; the first matching branch wins and later ones are not
        // checked.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "电票", "/icons/pc/label/fpy_dzfp.png");
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电普", "/kingdee/imc/images/pc/icons/label/fpy_sdp.png");
        } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电专", "/kingdee/imc/images/pc/icons/label/fpy_sdz.png");
        } else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "纸票", "/icons/pc/label/fpy_zhipiao.png");
        } else if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "专票", "/icons/pc/label/fpy_zhuanpiao.png");
        } else if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "卷票", "/icons/pc/label/fpy_zhuanpiao.png");
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "通行", "/icons/pc/label/fpy_txf.png");
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "机打", "/icons/pc/label/fpy_jdp.png");
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "机动", "/icons/pc/label/fpy_djc.png");
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "二手", "/icons/pc/label/fpy_esc.png");
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "火车", "/icons/pc/label/fpy_hcp.png");
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "飞机", "/icons/pc/label/fpy_fjp.png");
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "客运", "/icons/pc/label/fpy_kyp.png");
        } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "轮船", "/icons/pc/label/fpy_lcp.png");
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "的士", "/icons/pc/label/fpy_dsp.png");
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "定额", "/icons/pc/label/fpy_dep.png");
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "过路", "/icons/pc/label/fpy_glgq.png");
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "完税", "/icons/pc/label/fpy_gzsfp.png");
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "海关", "/icons/pc/label/fpy_hg.png");
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "火车", "/icons/pc/label/fpy_hcp.png");
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "财政", "/icons/pc/label/fpy_cz.png");
        } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "海外发票", "/kingdee/imc/images/pc/icons/label/fpy_hwfp_2.png");
        } else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "海外收据", "/kingdee/imc/images/pc/icons/label/fpy_hwsj.png");
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电航空", "/kingdee/imc/images/pc/icons/label/fpy_sdhk.png");
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电铁路", "/kingdee/imc/images/pc/icons/label/fpy_sdtl.png");
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "其他", "/icons/pc/label/fpy_qtp.png");
        } else if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电通行费", "/kingdee/imc/images/pc/icons/label/fpy_sdtxf.png");
        } else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电二手车", "/kingdee/imc/images/pc/icons/label/fpy_sdesc.png");
        } else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电机动车", "/kingdee/imc/images/pc/icons/label/fpy_sdjdc.png");
        }
        // Still null here when no branch matched.
        return imageApByPicture;
    }

    /**
     * Default overload: rounded corners and a key generated from the position i.
     */
    private ImageAp createImageApByPicture(int i, String name, String filePath) {
        return createImageApByPicture(i, name, filePath, true, null);
    }

    /**
     * With a null key the image gets "image_label_" + i, so i = 3 gives "image_label_3"; callers
     * that pass the same i twice get duplicate keys. A non-null key is used unchanged. Every image
     * gets a 4px left and 5px top margin, zooming and clicking enabled, and filePath as its image
     * source.
     */
    private ImageAp createImageApByPicture(int i, String name, String filePath, boolean radius, String key) {
        ImageAp imageAp = new ImageAp();
        if (key == null) {
            imageAp.setKey("image_label_" + i);
        } else {
            imageAp.setKey(key);
        }
        imageAp.setName(new LocaleString(name));
        if (radius) {
            imageAp.setRadius("8px");
        }
        Margin marginlabeImage = new Margin();
        marginlabeImage.setLeft("4px");
        marginlabeImage.setTop("5px");
        Style styleImage = new Style();
        styleImage.setMargin(marginlabeImage);
        imageAp.setStyle(styleImage);
        imageAp.setImageZoom(true);
        imageAp.setClickable(true);
        imageAp.setImageKey(filePath);
        return imageAp;
    }

    /**
     * Builds a centred text badge keyed "label_ap" + i, with the given text, fore and back colours
     * and the same colour on all four border sides. Names longer than four characters are cut to
     * four plus "...", so "ABCDEF" becomes "ABCD..."; null, empty or short names are kept as
     * given.
     */
    private LabelAp createLabelApByCode(int i, String name, String foreColor, String backColor, String borderColor) {
        LabelAp labelApFp = new LabelAp();
        labelApFp.setKey("label_ap" + i);
        labelApFp.setTextAlign("center");
        if (StringUtils.isNotEmpty(name) && name.length() > 4) {
            name = name.substring(0, 4) + "...";
        }
        labelApFp.setName(new LocaleString(name));
        labelApFp.setFontSize(4);
        labelApFp.setForeColor(foreColor);
        labelApFp.setBackColor(backColor);
        labelApFp.setRadius("8px");
        Style stylelabel = new Style();
        Margin marginlabel = new Margin();
        Border border = new Border();
        marginlabel.setTop("5px");
        marginlabel.setLeft("5px");
        stylelabel.setMargin(marginlabel);
        border.setTop(borderColor);
        border.setLeft(borderColor);
        border.setRight(borderColor);
        border.setBottom(borderColor);
        stylelabel.setBorder(border);
        labelApFp.setStyle(stylelabel);
        Padding padding = new Padding();
        padding.setLeft("10px");
        padding.setRight("10px");
        stylelabel.setPadding(padding);
        return labelApFp;
    }

    /**
     * Matching is by substring, so any key containing one of these fragments qualifies, and the
     * first matching branch decides the control type. Type panels and group panels both become
     * plain Containers. Every returned control is bound to the current view and uses this plugin
     * as click listener. Keys containing none of the fragments are left untouched.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.contains("typeflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(getView());
            container.addClickListener(this);
            e.setControl(container);
        } else if (key.contains("typeimage")) {
            Image image = new Image();
            image.setKey(key);
            image.setView(getView());
            image.addClickListener(this);
            e.setControl(image);
        } else if (key.contains("typelabel")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);
        } else if (key.contains("groupflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(getView());
            container.addClickListener(this);
            e.setControl(container);
        }
    }


    /**
     * Highlights the type panel for typeId under a given prefix and row index. The key is built as
     * "typeflexpanel1_" + perfix + index + typeId, so perfix "1_", index "0" and typeId "5" give
     * "typeflexpanel1_1_05". An empty typeId returns before the cache or any style is touched.
     */
    private void setImageStyle(String typeId, String perfix, String index) {
        if (StringUtils.isEmpty(typeId)) {
            return;
        }
        String typeFlexPanelKey = "typeflexpanel1_" + perfix + index + typeId;
        // One cache entry per prefix, so each prefix group remembers exactly one selected panel
        // independently of the others.
        String cacheKey = "selectpanel" + perfix;
        String oldPanel = getPageCache().get(cacheKey);
        // Restoring only when the cached key differs avoids resetting and re-highlighting the same
        // panel; on the first selection nothing is cached and nothing is restored.
        if (!typeFlexPanelKey.equals(oldPanel) && StringUtils.isNotEmpty(oldPanel)) {
            restoreImageStyle(oldPanel);
        }
        // The new key is cached before styling, so the next call restores this panel.
        getPageCache().put(cacheKey, typeFlexPanelKey);
        Map<String, Object> colorMap = new HashMap<>();
        // Border values encode width, line style and colour joined by underscores; the left edge
        // is drawn thicker (4px) than the other three sides to mark the selection.
        String linestyle = "1px_solid_#3761ca";
        colorMap.put("followTheme", true);
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("t", linestyle);
        border.put("l", "4px_solid_#5582F3");
        border.put("r", linestyle);
        border.put("b", linestyle);
        colorMap.put("bc", "#f5f5f5");
        style.put("b", border);
        colorMap.put("s", style);
        // showImagePageMsg runs before the panel's metadata update is sent.
        showImagePageMsg(typeId, perfix, index);
        getView().updateControlMetadata(typeFlexPanelKey, colorMap);
    }

    /**
     * Resets a previously highlighted panel: a thin top border, empty values for the other three
     * sides and a white background. A null or empty key does nothing.
     */
    private void restoreImageStyle(String key) {
        if (!ObjectUtils.isEmpty(key)) {
            Map<String, Object> colorMap = new HashMap<>();
            String linestyle = "";
            colorMap.put("followTheme", true);
            Map<String, Object> style = new HashMap<>();
            Map<String, Object> border = new HashMap<>();
            border.put("t", "1px_solid_#e2e7ef");
            border.put("l", linestyle);
            border.put("r", linestyle);
            border.put("b", linestyle);
            style.put("b", border);
            colorMap.put("bc", "#fff");
            colorMap.put("s", style);
            getView().updateControlMetadata(key, colorMap);
        }
    }

    /**
     * Only the two view hyperlinks are handled; clicks on other fields do nothing. The clicked row
     * index is read, but the loop rebuilds the URL list and visibility for every detail row, not
     * only the clicked one.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int index = hyperLinkClickEvent.getRowIndex();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("detail_entryentity", index);
        // When cardEntry is null, isShowSnapshotImg switches the page-level _V controls instead of
        // per-row children.
        CardEntry cardEntry = getView().getControl("detail_entryentity");
        rowEntity.getString("serial_no");
        if (VIEW_ORIGINAL_FILE.equals(fieldName) || VIEW_SNAPSHOT_FILE.equals(fieldName)) {
            List<Map<String, Object>> urlList = new ArrayList<>(8);
            Map<String, Object> urlMap = null;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("detail_entryentity");
            String serialNo1;
            JSONObject invoice = null;
            // Each row overwrites showPdf, so the value returned for the last row is what reaches
            // showImg; with no rows it stays "markImage" and an empty list is passed.
            String showPdf = "markImage";
            for (int i = 0; i < entryEntity.size(); i++) {
                isShowSnapshotImg(cardEntry, i, fieldName);
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                serialNo1 = dynamicObject.getString("serial_no");
                // Cached invoice data is looked up by each row's serial_no.
                invoice = getExpenseCacheData(serialNo1);
                // A fresh map per row keeps entries from sharing state; urlList order matches row
                // order.
                urlMap = new HashMap<>();
                showPdf = setValueToUrlMap(urlMap, invoice, fieldName);
                urlList.add(urlMap);
            }
            String perfix = "1_";
            showImg(urlList, perfix, showPdf);
        }
    }

    private void createImgFile(int index, CardEntry cardEntry, String serialNo) {
    }

    /**
     * value is true when opName contains VIEW_ORIGINAL_FILE. After an original-file click the
     * snapshot link is shown and the original hidden, and a snapshot click does the reverse, so
     * each click swaps the row to the other link. Without a card entry the page-level _V controls
     * are toggled and index is ignored.
     */
    private void isShowSnapshotImg(CardEntry cardEntry, int index, String opName) {
        boolean value = StringUtils.contains(opName, VIEW_ORIGINAL_FILE);
        if (cardEntry != null) {
            cardEntry.setChildVisible(value, index, new String[]{VIEW_SNAPSHOT_FILE});
            cardEntry.setChildVisible(!value, index, new String[]{VIEW_ORIGINAL_FILE});
        } else {
            getView().setVisible(value, new String[]{VIEW_SNAPSHOT_FILE_V});
            getView().setVisible(!value, new String[]{VIEW_ORIGINAL_FILE_V});
        }
    }

    /**
     * Same swap pattern keyed on "create_image_file": when opName contains it, the create link is
     * shown, the original link hidden, and the snapshot link hidden as well; otherwise only the
     * first two are swapped back.
     */
    private void isShowCreateImg(CardEntry cardEntry, int index, String opName) {
        boolean value = StringUtils.contains(opName, "create_image_file");
        if (cardEntry != null) {
            cardEntry.setChildVisible(value, index, new String[]{"create_image_file"});
            cardEntry.setChildVisible(!value, index, new String[]{VIEW_ORIGINAL_FILE});
        } else {
            getView().setVisible(value, new String[]{"create_image_file_v"});
            getView().setVisible(!value, new String[]{VIEW_ORIGINAL_FILE_V});
        }
        if (value) {
            if (cardEntry != null) {
                cardEntry.setChildVisible(!value, index, new String[]{"f_" + VIEW_SNAPSHOT_FILE});
            } else {
                getView().setVisible(!value, new String[]{VIEW_SNAPSHOT_FILE_V});
            }
        }
    }

    /**
     * Only rows of attach_entryentity are handled. The row's attach_serial_no is read and passed
     * to showSingleImg together with the page-level snapshot key. The event source is cast to
     * Control, so a source of any other type throws ClassCastException.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int row = evt.getRow();
        if ("attach_entryentity".equals(key)) {
            String serialNo = (String) getModel().getValue("attach_serial_no", row);
            showSingleImg(VIEW_SNAPSHOT_FILE_V, serialNo);
        }
    }

}
