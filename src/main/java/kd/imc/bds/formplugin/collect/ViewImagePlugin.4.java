/*
 * Turns invoice, cover and attachment image records, held as JSON objects, into rows of a
 * card-entry view. showInfo is the main path: it appends one row per record, chooses a field set
 * from the record's "type" ("1" cover, "2" or "3" invoice, anything else attachment), labels each
 * field through getFieldName, fills its value through getValue or the config-driven lookup, and
 * hides the unused slots and image actions. matchKeyWord fills a separate block of up to six
 * keyword-match labels. getExpenseCacheData reads per-page data from the page cache, and
 * putChildData flattens nested child images into each list of a record.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.ViewImageField;
import kd.imc.bds.common.enums.ViewImageFieldConfig;
import kd.imc.bds.common.enums.ViewImageFieldEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.KeyWordMatchService;
import kd.imc.bds.common.service.InvoiceTypeService;
import kd.imc.bds.common.utils.BigDecimalUtil;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener, SearchEnterListener {

    private static Log LOGGER = LogFactory.getLog(ViewImagePlugin.class);

    /**
     * Both constants are card-entry control keys: showInfo hides each bare key and its
     * "f_"-prefixed twin by default, then passes VIEW_ORIGINAL_FILE to isShowCreateImg when the
     * record has an image URL.
     */
    private static String VIEW_ORIGINAL_FILE = "view_original_file"; //查看原影像
    private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";

    /**
     * Parses the "viewImageFieldConfig" value of "bds_config" as a JSON array and returns the
     * first entry whose type is "2" and whose number is non-empty, as {number, name}, with a
     * missing name turned into "". For [{"type":"1","number":"a"},{"type":"2","number":"b"}] it
     * returns {"b",""}. It returns null when the config is empty or nothing matches. Malformed
     * JSON makes parseArray throw, and that exception is not caught here.
     */
    private static String[] getWarningFieldConfig() {
        String config = ImcConfigUtil.getValue("bds_config", "viewImageFieldConfig");
        if (StringUtils.isNotEmpty(config)) {
            JSONArray configs = JSONObject.parseArray(config);
            for (int i = 0; i < configs.size(); i++) {
                JSONObject fieldJson = configs.getJSONObject(i);
                // The constant comes first in the comparison, so an entry without a type is
                // skipped instead of failing.
                if ("2".equals(fieldJson.getString("type"))) {
                    String number = fieldJson.getString("number");
                    String name = fieldJson.getString("name");
                    // A type "2" entry with an empty number does not end the search; the loop goes
                    // on to later entries.
                    if (StringUtils.isNotEmpty(number)) {
                        return new String[]{number, StringUtils.isNotEmpty(name) ? name : ""};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes each keyword-match result into label e_value_n, numbered from 1, and marks its
     * e_flex_n container to be shown. The remaining slots up to 6 are hidden. With two results,
     * e_flex_1 and e_flex_2 are shown and e_flex_3 to e_flex_6 are hidden. A null or empty result
     * list hides every slot.
     */
    private void matchKeyWord(JSONObject invoice) {
        List<String> hide = new ArrayList<>(6);
        List<String> show = new ArrayList<>(6);
        List<String> matchResultList = KeyWordMatchService.getKeyWordMatchResult(invoice);
        int index = 1;
        if (matchResultList != null && !matchResultList.isEmpty()) {
            for (String matchResult : matchResultList) {
                show.add("e_flex_" + index);
                Label labelValue = (Label) getControl("e_value_" + index);
                // A missing label control is skipped, but its container is still put on the show
                // list.
                if (labelValue != null) {
                    labelValue.setText(matchResult);
                }
                index++;
            }
        }
        // Hiding stops at the first slot whose control does not exist, so the slots are taken to
        // be numbered without gaps.
        for (int i = index; i < 7; i++) {
            Control control = getControl("e_flex_" + i);
            if (control == null) {
                break;
            }
            hide.add("e_flex_" + i);
        }
        this.getView().setVisible(Boolean.FALSE, hide.toArray(new String[0]));
        this.getView().setVisible(Boolean.TRUE, show.toArray(new String[0]));
    }

    /**
     * Starts from the configured name and replaces only the labels of the invoice-date and
     * total-amount fields, according to the invoice type. For example, a train invoice with the
     * TOTAL_AMOUNT field gets the localized text under key ViewImagePlugin_13. All other fields,
     * and every field when invoiceType is null, keep the configured name.
     */
    private String getFieldName(Long invoiceType, ViewImageFieldConfig viewImageFieldEnum) {
        String fieldKey = viewImageFieldEnum.getNumber();
        String fieldName = viewImageFieldEnum.getName();
        if (invoiceType == null) {
            return fieldName;
        }

        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {// 出租车
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "ViewImagePlugin_9", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) { // 火车票
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "ViewImagePlugin_9", "imc-bds-formplugin");
            } else if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("金额(含税)", "ViewImagePlugin_13", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘机日期", "ViewImagePlugin_10", "imc-bds-formplugin");
            } else if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("总金额", "ViewImagePlugin_14", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "ViewImagePlugin_9", "imc-bds-formplugin");
            } else if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("票价", "ViewImagePlugin_15", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("金额", "ViewImagePlugin_16", "imc-bds-formplugin");
            }

        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {  // 完税证明、海关缴款书
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("填发日期", "ViewImagePlugin_11", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) { // 过路费
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("日期", "ViewImagePlugin_12", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("总金额", "ViewImagePlugin_14", "imc-bds-formplugin");
            }
        }
        return fieldName;
    }

    /**
     * 按逗号分隔的字段依次取值并格式化，返回第一个非空值
     *
     * @param invoice 发票
     */
    private String getValue(JSONObject invoice, String fieldKey, Class clazz) {
        String value = "";
        try {
            String[] fieldKeyArr = fieldKey.split(",");
            for (String field : fieldKeyArr) {
                try {
                    if (BigDecimal.class.equals(clazz)) {
                        value = BigDecimalUtil.format(invoice.getBigDecimal(field));
                    } else if (Date.class.equals(clazz)) {
                        value = DateUtils.format(invoice.getDate(field));
                    } else {
                        value = invoice.getString(field);
                    }
                    if (StringUtils.isNotEmpty(value)) {
                        return value;
                    }
                } catch (Exception e) {
                    LOGGER.info("格式化失败{} {} {}", invoice, fieldKey, clazz);
                    LOGGER.error(e);
                }
            }
            return value;
        } catch (Exception e) {
            LOGGER.info("格式化失败{} {} {}", invoice, fieldKey, clazz);
            LOGGER.error(e);
        }
        return value;
    }


    /**
     * 根据每个发票进行显示
     *
     * @param invoice
     * @param index
     */
    private void showInfo(JSONObject invoice, int index) {
        CardEntry cardEntry = (CardEntry) getView().getControl("detail_entryentity");
        Long invoiceType = invoice.getLong("invoice_type");
        // Every call appends a new row, so calling showInfo once per record builds the list. index
        // is only shown as the row's sequence number.
        int row = getModel().createNewEntryRow("detail_entryentity");
        String serialNo = invoice.getString("serialNo");
        getModel().setValue("serial_no", serialNo, row);
        getModel().setValue("seqno", index, row);
        String type = invoice.getString("type");
        String matchType = invoice.getString("matchType");
        // This is the default field set for invoice types; the cover and attachment branches below
        // replace it.
        ViewImageField[] viewImageFieldEnums = ViewImageFieldEnum.getInvoiceViewFields(invoiceType);
        Label label = (Label) getControl("title_labelap");
        // Types "2" and "3" are invoices. An empty matchType falls back to "2" before it is turned
        // into display text.
        if ("2".equals(type) || "3".equals(type)) {
            getModel().setValue("invoice_type", invoiceType, row);
            if (StringUtils.isEmpty(matchType)) {
                matchType = "2";
            }
            cardEntry.setChildVisible(true, row, "f_match_type");
            getModel().setValue("f_v_match_type", getMatchTypeText(matchType), row);
            label.setText(ResManager.loadKDString("发票信息", "ViewImagePlugin_6", "imc-bds-formplugin"));
            // For types that need checking, checkStatus "1" keeps only the checked icon; any other
            // status keeps only the unchecked icon. Types that need no check hide both icons.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                if ("1".equals(invoice.getString("checkStatus"))) {
                    cardEntry.setChildVisible(false, row, "uncheck_imageap");
                } else {
                    cardEntry.setChildVisible(false, row, "check_imageap");
                }
            } else {
                cardEntry.setChildVisible(false, row, "check_imageap", "uncheck_imageap");
            }
            cardEntry.setChildVisible(false, row, "f_attach_category");
        } else if ("1".equals(type)) {
            cardEntry.setChildVisible(false, row, "f_expense_status", "f_invoice_type", "uncheck_imageap", "check_imageap", "f_attach_category", "f_match_type");
            label.setText(ResManager.loadKDString("封面信息", "ViewImagePlugin_7", "imc-bds-formplugin"));

            viewImageFieldEnums = ViewImageFieldEnum.getCoverViewFields();
        } else {
            cardEntry.setChildVisible(false, row, "f_expense_status", "f_invoice_type", "uncheck_imageap", "check_imageap", "f_match_type");
            label.setText(ResManager.loadKDString("附件信息", "ViewImagePlugin_8", "imc-bds-formplugin"));
            viewImageFieldEnums = ViewImageFieldEnum.getAttachViewFields();
        }
        showVerify(invoice, cardEntry, row);
        LOGGER.info("【影像调阅】查看单张发票信息 {}", invoice);
        // Null or empty source values are stored as "", so these four model fields never receive
        // null.
        getModel().setValue("file_label", StringUtils.isEmpty(invoice.getString("fileLabel")) ? "" : invoice.getString("fileLabel"), row);
        getModel().setValue("file_resource", StringUtils.isEmpty(invoice.getString("resource")) ? "" : invoice.getString("resource"), row);
        getModel().setValue("file_collect_type", StringUtils.isEmpty(invoice.getString("fileCollectType")) ? "" : invoice.getString("fileCollectType"), row);
        getModel().setValue("file_collect_node", StringUtils.isEmpty(invoice.getString("fileCollectNode")) ? "" : invoice.getString("fileCollectNode"), row);
        if (!ObjectUtils.isEmpty(viewImageFieldEnums)) {
            int seq = 1;
            // Each field is copied into a ViewImageFieldConfig so the list can go through
            // addViewFieldConfig. Whatever the list holds after that call is exactly what gets
            // rendered.
            List<ViewImageFieldConfig> viewImageFieldConfigList = Arrays.stream(viewImageFieldEnums).map(t -> {
                return new ViewImageFieldConfig(t.getNumber(), t.getName(), t.getClazz(), t.getVisionType(), t.getConfigEntity());
            }).collect(Collectors.toList());
            addViewFieldConfig(viewImageFieldConfigList);
            for (ViewImageFieldConfig viewImageFieldEnum : viewImageFieldConfigList) {
                String fieldName = "";
                String text = "";
                // visionType "1" marks a config-driven field: it keeps its name and takes its
                // value from InvoiceTypeService.getValByConfig with its config entity. Other
                // fields use the type-specific label and the comma-key lookup.
                if ("1".equals(viewImageFieldEnum.getVisionType())) {
                    fieldName = viewImageFieldEnum.getName();
                    text = InvoiceTypeService.getValByConfig(invoice, viewImageFieldEnum.getConfigEntity());
                } else {
                    fieldName = getFieldName(invoiceType, viewImageFieldEnum);
                    text = getValue(invoice, viewImageFieldEnum.getNumber(), viewImageFieldEnum.getClazz());
                }
                // Slots are numbered from 1 in list order, so the list order decides the display
                // order.
                getModel().setValue("f_key_" + seq, fieldName, row);
                getModel().setValue("f_value_" + seq, text, row);
                seq++;
            }
            // 隐藏掉后面行
            for (int i = seq; i < 20; i++) {
                cardEntry.setChildVisible(false, row, new String[]{"f_flex_" + i});
            }
        }
        // 默认不显示电子发票附件列及影像操作入口
        cardEntry.setChildVisible(false, row, "f_fp_attach_count");
        cardEntry.setChildVisible(false, row, "fp_attach_count");
        cardEntry.setChildVisible(false, row, "f_create_image_file", "f_" + VIEW_ORIGINAL_FILE, "f_" + VIEW_SNAPSHOT_FILE);
        cardEntry.setChildVisible(false, row, "create_image_file", VIEW_ORIGINAL_FILE, VIEW_SNAPSHOT_FILE);
        // 取第一个非空的影像地址
        String imgUrl = (String) CommonUtils.getJsonValue(invoice, String.class, true, "snapshotUrl", "downloadUrl", "localUrl", "pdfurl");
        // 无影像时显示生成影像入口，有影像时显示查看原影像入口
        if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType) && StringUtils.isEmpty(imgUrl)) {
            isShowCreateImg(cardEntry, row, "create_image_file");
        } else if (StringUtils.isNotEmpty(imgUrl)) {
            isShowCreateImg(cardEntry, row, VIEW_ORIGINAL_FILE);
        }
    }

    private void showVerify(JSONObject invoice, CardEntry cardEntry, int row) {
    }

    /**
     * 获取缓存中的单据数据
     */
    private JSONObject getExpenseCacheData(String serialNo) {
        String cache = this.getView().getPageCache().get("viewdata" + this.getView().getPageId());
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            return invoiceMap.getJSONObject(serialNo);
        }
        return new JSONObject();
    }

    /**
     * Modifies expenseData in place: each of the five image lists is replaced by its flattened
     * form, and a missing list becomes an empty array.
     */
    private void putChildData(JSONObject expenseData) {
        expenseData.put("cover", addChildData(expenseData.getJSONArray("cover")));
        expenseData.put("attachment", addChildData(expenseData.getJSONArray("attachment")));
        expenseData.put("electronicInvoice", addChildData(expenseData.getJSONArray("electronicInvoice")));
        expenseData.put("paperInvoice", addChildData(expenseData.getJSONArray("paperInvoice")));
        expenseData.put("overSeaInvoice", addChildData(expenseData.getJSONArray("overSeaInvoice")));
    }

    /**
     * Builds a new flat array in which each image is followed by its direct children, each child
     * marked is_child "1". For [A{children:[B,C]}, D] the result is [A, B, C, D]. Only one level
     * is flattened. Parents keep their own children arrays, and the flag is written onto the
     * original child objects.
     */
    private JSONArray addChildData(JSONArray imageArr) {
        JSONArray newImageArr = new JSONArray();
        if (CollUtils.isNotEmpty(imageArr)) {
            for (int i = 0; i < imageArr.size(); i++) {
                JSONObject imageJson = imageArr.getJSONObject(i);
                newImageArr.add(imageJson);
                JSONArray children = imageJson.getJSONArray("children");
                if (CollUtils.isNotEmpty(children)) {
                    for (int i1 = 0; i1 < children.size(); i1++) {
                        JSONObject child = children.getJSONObject(i1);
                        child.put("is_child", "1");
                        newImageArr.add(child);
                    }
                }
            }
        }
        return newImageArr;
    }

}
