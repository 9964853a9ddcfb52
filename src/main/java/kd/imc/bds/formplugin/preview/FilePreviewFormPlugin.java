/*
 * Shows one stored file for preview, with a viewer on the left and its details on the right,
 * either as a single content form or as one tab per invoice. afterCreateNewData reads the file_id
 * and tableFlag parameters, loads the record from bds_file or bds_bill_file, and stores "0" or "1"
 * under tableFlag in the page cache. Every later branch reads that cached value, so it must be set
 * before init runs. Files of type invoice go through initInvoice, which gathers each linked
 * invoice's JSON, may refresh it from the receiving service, and falls back to initAttach when no
 * invoice is linked. Other files go straight to initAttach, and initLeft feeds the custom viewer
 * control in both paths.
 */
package kd.imc.bds.formplugin.preview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.BdsFileConstant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.constant.ScannerConstant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.preview.FileInfoBean;
import kd.imc.bds.common.preview.InvoiceCollectField;
import kd.imc.bds.common.utils.BigDecimalUtil;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 单文件调阅
 */
public class FilePreviewFormPlugin extends LicenseFormPlugin {

    private static final Log logger = LogFactory.getLog(FilePreviewFormPlugin.class);

    /**
     * Key of the tab container that holds one tab per invoice; it is hidden when a single content
     * form is shown instead.
     */
    private static final String TABAP = "tabap";
    private static final String FLEX_CONTENT = "flex_content";


    /**
     * A missing tableFlag parameter counts as false, so bds_file is used; true switches to
     * bds_bill_file. If no record is found for file_id, an error notification is shown and nothing
     * is rendered.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object fileId = this.getView().getFormShowParameter().getCustomParam("file_id");
        DynamicObject bdsFileInfo;
        Boolean tableFlag = false;
        if (getView().getFormShowParameter().getCustomParam("tableFlag") != null) {
            tableFlag = (Boolean) getView().getFormShowParameter().getCustomParam("tableFlag");
        }
        if (tableFlag == false) {
            bdsFileInfo = BusinessDataServiceHelper.loadSingle(fileId, "bds_file");
            this.getPageCache().put("tableFlag", "0");
        } else {
            bdsFileInfo = BusinessDataServiceHelper.loadSingle(fileId, "bds_bill_file");
            this.getPageCache().put("tableFlag", "1");
        }

        if (bdsFileInfo == null) {
            this.getView().showErrorNotification("文件数据存在问题，联系管理员处理");
            logger.info("{}：{}，未找到指定文件", "file_id", fileId);
            return;
        }
        init(bdsFileInfo);
    }

    /**
     * Only a file_type equal to "invoice" takes the invoice path; null or any other value is shown
     * as an attachment.
     */
    private void init(DynamicObject bdsFileInfo) {
        if (isInvoice(bdsFileInfo.getString("file_type"))) {
            initInvoice(bdsFileInfo);
        } else {
            initAttach(bdsFileInfo);
        }
    }

    /**
     * Fills the right side first and then the left viewer, both from the same record; the cached
     * flag decides which entity's field set is read.
     */
    private void initAttach(DynamicObject bdsFileInfo) {
        List<FileInfoBean> fileContentInfos;
        if (this.getPageCache().get("tableFlag").equals("0")) {
            // 根据文件字段获取界面展示的字段
            fileContentInfos = getFileInfo(bdsFileInfo);
        } else {
            fileContentInfos = getBillFileInfo(bdsFileInfo);
        }

        initRightSingle(fileContentInfos, bdsFileInfo.getString("file_url"));

        JSONArray jsonArr = iniAttachUrl(bdsFileInfo);
        initLeft(jsonArr, bdsFileInfo.getString("file_suffix"));
    }

    /**
     * Builds the six detail rows for a bds_file record, turning the type and collect-type codes
     * into display names and formatting create_time to the second.
     */
    private List<FileInfoBean> getFileInfo(DynamicObject bdsFileInfo) {
        List<FileInfoBean> fileContentInfos = Lists.newArrayListWithExpectedSize(7);
        fileContentInfos.add(new FileInfoBean("文件编号", bdsFileInfo.getString("file_num"), ""));
        fileContentInfos.add(new FileInfoBean("文件名称", bdsFileInfo.getString("file_show_name"), ""));
        fileContentInfos.add(new FileInfoBean("文件类别", BdsFileConstant.FileType.getDisplayName(bdsFileInfo.getString("file_type")), ""));
        fileContentInfos.add(new FileInfoBean("文件格式", bdsFileInfo.getString("file_suffix"), ""));
        fileContentInfos.add(new FileInfoBean("采集方式", BdsFileConstant.FileCollectType.getDisplayName(bdsFileInfo.getString("file_collect_type")), ""));
        fileContentInfos.add(new FileInfoBean("采集时间", DateUtils.format(bdsFileInfo.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"), ""));
        return fileContentInfos;
    }

    /**
     * Bill-file records give the same six rows in the same order, but the number and the
     * collection method are left blank.
     */
    private List<FileInfoBean> getBillFileInfo(DynamicObject bdsFileInfo) {
        List<FileInfoBean> fileContentInfos = Lists.newArrayListWithExpectedSize(7);
        fileContentInfos.add(new FileInfoBean("文件编号", "", ""));
        fileContentInfos.add(new FileInfoBean("文件名称", bdsFileInfo.getString("file_name"), ""));
        fileContentInfos.add(new FileInfoBean("文件类别", BdsFileConstant.FileType.getDisplayName(bdsFileInfo.getString("file_type")), ""));
        fileContentInfos.add(new FileInfoBean("文件格式", bdsFileInfo.getString("file_suffix"), ""));
        fileContentInfos.add(new FileInfoBean("采集方式", "", ""));
        fileContentInfos.add(new FileInfoBean("采集时间", DateUtils.format(bdsFileInfo.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"), ""));
        return fileContentInfos;
    }


    /**
     * Loads invoice ids by fileid first and then the full objects by primary key, from bds_invoice
     * or bds_bill_invoice depending on the cached flag.
     */
    private void initInvoice(DynamicObject bdsFileInfo) {
        QFilter qf = new QFilter("fileid", "=", bdsFileInfo.getPkValue());
        DynamicObject[] invoiceArr;
        if (this.getPageCache().get("tableFlag").equals("0")) {
            DynamicObject[] invoiceIds = BusinessDataServiceHelper.load("bds_invoice", "id", new QFilter[]{qf});
            invoiceArr = BusinessDataServiceHelper.load(Arrays.stream(invoiceIds).map(DataEntityBase::getPkValue).toArray(), BusinessDataServiceHelper.newDynamicObject("bds_invoice").getDynamicObjectType());
        } else {
            DynamicObject[] invoiceIds = BusinessDataServiceHelper.load("bds_bill_invoice", "id", new QFilter[]{qf});
            invoiceArr = BusinessDataServiceHelper.load(Arrays.stream(invoiceIds).map(DataEntityBase::getPkValue).toArray(), BusinessDataServiceHelper.newDynamicObject("bds_bill_invoice").getDynamicObjectType());
        }
        // 流水号和发票信息jsonStr的对应关系
        Map<String, String> bdsSerialNoJson = Maps.newLinkedHashMapWithExpectedSize(invoiceArr.length);
        // Serial numbers whose match status is "3" are collected here for a later refresh from the
        // receiving system. The map is keyed by serial number, so invoices sharing one keep only
        // the last JSON, and its insertion order sets the tab numbering in initMulti.
        List<String> bdsSerialNos = Lists.newArrayListWithExpectedSize(invoiceArr.length);
        for (DynamicObject invoice : invoiceArr) {
            String serialNo = invoice.getString("serial_no");
            String matchStatus = invoice.getString("match_status");
            if (StringUtils.equals(matchStatus, "3")) {
                // 匹配状态为3的发票需要从收票系统刷新发票信息
                bdsSerialNos.add(serialNo);
            }
            // For bill invoices with an empty stored JSON, the receiving service is queried for
            // that one serial number and its first returned item is used. On a failed or empty
            // result, the empty stored string is kept.
            if (invoice.getString("invoice_json_tag").equals("") && this.getPageCache().get("tableFlag").equals("1")) {
                List<String> serialNoList = new ArrayList<>();
                serialNoList.add(serialNo);
                JSONObject invoiceJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "query", new Object[]{serialNoList});
                JSONArray invoiceJsonTagArray = ResultContant.isSuccess(invoiceJson) ? invoiceJson.getJSONArray("data") : null;
                if (invoiceJsonTagArray != null && !invoiceJsonTagArray.isEmpty()) {
                    JSONObject invoiceJsonTag = (JSONObject) invoiceJsonTagArray.get(0);
                    bdsSerialNoJson.put(serialNo, invoiceJsonTag.toJSONString());
                } else {
                    bdsSerialNoJson.put(serialNo, invoice.getString("invoice_json_tag"));
                }
            } else {
                bdsSerialNoJson.put(serialNo, invoice.getString("invoice_json_tag"));
            }
        }
        // The refresh reads bds_bill_invoice rows whose bds_serial_no is among the collected
        // numbers, whichever table the file came from. It then asks the receiving service for
        // those rows' own serial_no values.
        if (!bdsSerialNos.isEmpty()) {
            QFilter bdsSerialNoQF = new QFilter("bds_serial_no", "in", bdsSerialNos);
            String invoiceSerials = String.join(",", "serial_no", "bds_serial_no");
            DynamicObject[] rimInvoiceInfoArr = BusinessDataServiceHelper.load("bds_bill_invoice", invoiceSerials, new QFilter[]{bdsSerialNoQF});
            // The service result is keyed by these bill-row serial numbers, while bds_serial_no
            // links each row back to the entry in bdsSerialNoJson.
            List<String> rimSerialNos = Arrays.stream(rimInvoiceInfoArr).map(v -> v.getString("serial_no")).collect(Collectors.toList());
            Map<String, String> rimSerialNoAndInfoStr = getRimSerialNoAndInfoStr(rimSerialNos);
            // 将rim系统的最新的发票信息刷到对应的bds系统的数据中
            for (DynamicObject rimInvoiceInfo : rimInvoiceInfoArr) {
                String rimSerialNo = rimInvoiceInfo.getString("serial_no");
                String bdsSerialNo = rimInvoiceInfo.getString("bds_serial_no");
                String invoiceInfoStr = rimSerialNoAndInfoStr.get(rimSerialNo);
                // An entry is overwritten only when the receiving system returned data and the bds
                // serial number is already in the map, so no new invoices are added here.
                // On bds_file, invoiceType is converted before the JSON is stored.
                if (StringUtils.isNotBlank(invoiceInfoStr) && bdsSerialNoJson.get(bdsSerialNo) != null) {
                    JSONObject invoiceJson = JSONObject.parseObject(invoiceInfoStr);
                    if (this.getPageCache().get("tableFlag").equals("0")) {
                        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
                        invoiceJson.put("invoiceType", type);
                    }
                    bdsSerialNoJson.put(bdsSerialNo, invoiceJson.toJSONString());
                }
            }
        }
        // The left viewer gets one entry per invoice even when the list is empty; in that case
        // initAttach below redraws it with the attachment url.
        JSONArray urlList = iniInvoiceUrl(bdsFileInfo, invoiceArr);
        logger.info("【单文件调阅】url：{}", urlList.toJSONString());
        initLeft(urlList, bdsFileInfo.getString("file_suffix"));
        logger.info("【单文件调阅】发票数据：{}", JSONObject.toJSONString(bdsSerialNoJson));

        // One invoice gives a single content form built from the first map value; two or more give
        // one tab each.
        if (invoiceArr.length == 1) {
            List<FileInfoBean> invoiceInfos = initInvoiceField(JSONObject.parseObject(bdsSerialNoJson.values().iterator().next()));
            initRightSingle(invoiceInfos, bdsFileInfo.getString("file_url"));
        } else if (invoiceArr.length == 0) {
            // 一张发票都没有时转为附件显示
            initAttach(bdsFileInfo);
        } else {
            initMulti(bdsSerialNoJson.values(), bdsFileInfo.getString("file_url"));
        }
    }

    private void getTitle(DynamicObject bdsFileInfo, List<FileInfoBean> fileContentInfos) {
        fileContentInfos.add(0, new FileInfoBean("文件名称", bdsFileInfo.getString("file_show_name"), ""));
        fileContentInfos.add(0, new FileInfoBean("文件编号", bdsFileInfo.getString("file_num"), ""));
    }

    /**
     * Opens bds_file_content inside the flex_content container without a title and hides the
     * invoice tabs. The rows are passed as a JSON string under file_content, and the file url
     * under down_url.
     */
    private void initRightSingle(List<FileInfoBean> fileContentInfos, String fileUrl) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("flex_content");
        fsp.setFormId("bds_file_content");
        fsp.setShowTitle(false);
        fsp.setCloseCallBack(new CloseCallBack(this, "bds_file_content"));
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        param.put("file_content", JSONObject.toJSONString(fileContentInfos));
        param.put("down_url", fileUrl);
        fsp.setCustomParams(param);
        this.getView().setVisible(Boolean.FALSE, TABAP);
        this.getView().showForm(fsp);
    }

    /**
     * Opens one bds_file_content tab per invoice JSON, captioned 1, 2, 3 and so on in iteration
     * order. Each tab gets that invoice's serialNo along with its rows and the shared download
     * url.
     */
    private void initMulti(Collection<String> invoiceInfo, String fileUrl) {
        int i = 1;
        for (String invoiceInfoStr : invoiceInfo) {
            JSONObject invoiceJson = JSONObject.parseObject(invoiceInfoStr);
            List<FileInfoBean> fileInfoBeans = initInvoiceField(invoiceJson);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setCaption("" + i++);
            fsp.getOpenStyle().setTargetKey("tabap");
            fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
            fsp.setFormId("bds_file_content");
            fsp.setCloseCallBack(new CloseCallBack(this, "bds_file_content"));
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
            param.put("file_content", JSONObject.toJSONString(fileInfoBeans));
            param.put("file_serial_no", invoiceJson.getString("serialNo"));
            param.put("down_url", fileUrl);
            fsp.setCustomParams(param);
            this.getView().showForm(fsp);
        }
        Tab tab = getControl("tabap");
        tab.activeTab("");
    }

    /**
     * Null JSON yields no rows. Otherwise the row list for the invoice type comes from
     * InvoiceCollectField, and each row's value is filled from the JSON, converted, and set as
     * text, with "-" for a missing value.
     */
    private List<FileInfoBean> initInvoiceField(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return new ArrayList<>();
        }
        Long invoiceType = invoiceJson.getLong("invoiceType");
        // Bill-table type codes are converted here through getInvoiceTypeByAwsType; for bds_file,
        // the conversion happens only when initInvoice refreshes an entry.
        if (this.getPageCache().get("tableFlag").equals("1")) {
            invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(String.valueOf(invoiceType));
        }
        // 根据发票类型获取界面展示的字段
        List<FileInfoBean> invoiceField = InvoiceCollectField.getInvoiceField(invoiceType);
        // 发票赋值
        for (FileInfoBean info : invoiceField) {
            String fieldKey = info.getFieldKey();
            Object value = null;
            // 针对jsonKey为相同意思但是json中标签不能确定时
            if (fieldKey.contains(",")) {
                // A key list such as "a,b" takes the value of the first key whose string form is
                // not blank. fieldKey becomes that key, so the special conversions below match it;
                // if no key matches, the value stays null.
                String[] multiKeys = fieldKey.split(",");
                for (String multiKey : multiKeys) {
                    String temp = invoiceJson.getString(multiKey);
                    if (StringUtils.isNotBlank(temp)) {
                        value = invoiceJson.get(multiKey);
                        fieldKey = multiKey;
                        break;
                    }
                }
            } else {
                value = invoiceJson.get(fieldKey);
            }
            // 特殊类型数据转换
            if (StringUtils.equals("invoiceDate", fieldKey)) {
                // Long values are read as epoch milliseconds. Strings containing 年, 月 and 日 are
                // parsed with yyyy年MM月dd日 and reformatted, and other strings pass through
                // unchanged.
                if (value instanceof Long) {
                    value = DateUtils.format(new Date((Long) value));
                } else if (value instanceof String) {
                    String dateStr = (String) value;
                    if (dateStr.contains("年") && dateStr.contains("月") && dateStr.contains("日")) {
                        value = DateUtils.format(DateUtils.parseDate("yyyy年MM月dd日", dateStr));
                    }
                }
            } else if (InvoiceCollectField.AMOUNT_FIELD_LIST.contains(fieldKey)) {
                // Amounts are rounded to two places using half-even, so a decimal 12.345 becomes
                // 12.34 and 12.355 becomes 12.36.
                value = BigDecimalUtil.transDecimal(value).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            } else if (StringUtils.equals("internationalFlag", fieldKey)) {
                // Only the string "1" maps to 国内; any other value, including null, maps to 国外, so
                // this row never shows "-".
                value = "1".equals(value) ? "国内" : "国外";
            } else if (StringUtils.equals("customerIdentityNum", fieldKey) || StringUtils.equals("customerIdNo", fieldKey)) {
                // Identity numbers are masked before display by encrypt, which keeps only the ends
                // of the string.
                value = encrypt(value);
            }
            // A value type of "1" applies the dealDate rules, and "3" hands the value to the row's
            // own function. Both run after the key-specific conversions above.
            if ("1".equals(info.getValueType())) {
                value = dealDate(value);
            } else if ("3".equals(info.getValueType())) {
                value = info.getDealFunc().apply(value);
            }
            if (value == null) {
                value = "-";
            }
            // 赋值
            info.setValue(value.toString());
        }
        return invoiceField;
    }

    /**
     * Applies the same date rules as the invoiceDate branch; values of any other type are returned
     * unchanged.
     */
    private Object dealDate(Object value) {
        if (value instanceof Long) {
            value = DateUtils.format(new Date((Long) value));
        } else if (value instanceof String) {
            String dateStr = (String) value;
            if (dateStr.contains("年") && dateStr.contains("月") && dateStr.contains("日")) {
                value = DateUtils.format(DateUtils.parseDate("yyyy年MM月dd日", dateStr));
            }
        }
        return value;
    }


    /**
     * Sends the url list to the custom viewer with the page id and a fixed container selector.
     * displayFlag is markImage for an image suffix with several entries and showImage for one or
     * none. It is showOther when the suffix is not an image or when canShowOther allows it.
     */
    private void initLeft(JSONArray urlList, String suffix) {
        CustomControl customControl = this.getControl("file_show_custom");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#flex_file_show");
        boolean notShowOther = !BdsConfigContant.canShowOther(suffix);

        if (ScannerConstant.IMG_EXT_LIST.contains(suffix) && notShowOther) {
            if (urlList.size() > 1) {
                map.put("displayFlag", "markImage");
            } else {
                map.put("displayFlag", "showImage");
            }
        } else {
            map.put("displayFlag", "showOther");
        }
        // The current time is added on each call, so two pushes of the same list still carry
        // different data.
        map.put("time", System.currentTimeMillis());

        // The wpsView and customjs settings are added to the data only when they are non-empty.
        String wpsView = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "wpsView");
        String customjs = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "customjs");
        Optional.ofNullable(wpsView).filter(s -> kd.bos.dataentity.utils.StringUtils.isNotEmpty(s)).ifPresent(val -> map.put("wpsView", val));
        Optional.ofNullable(customjs).filter(s -> kd.bos.dataentity.utils.StringUtils.isNotEmpty(s)).ifPresent(val -> map.put("customjs", val));

        customControl.setData(map);
    }


    /**
     * 根据invoiceArr初始化发票图片的url集合
     */
    private JSONArray iniInvoiceUrl(DynamicObject bdsFileInfo, DynamicObject[] invoiceArr) {
        // All entries share the file's snapshot url, rotation and pixel values and differ only in
        // each invoice's region. The url is a download url or a preview url depending on
        // viewImageByDownloadUrl.
        JSONArray urlList = new JSONArray();
        String previewType = UrlServiceUtils.getPreviewType();
        String contextPath = RequestContext.get().getClientFullContextPath();
        String rotateDeg = bdsFileInfo.getString("rotation_angle");
        String pixel = bdsFileInfo.getString("pixel");
        String url;
        if (BdsConfigContant.viewImageByDownloadUrl()) {
            url = UrlServiceUtils.getDownloadUrl(bdsFileInfo.getString("snapshot_url"));
        } else {
            url = UrlServiceUtils.getAttachmentPreviewUrl(bdsFileInfo.getString("snapshot_url"));
        }
        for (DynamicObject invoice : invoiceArr) {
            JSONObject json = new JSONObject();
            json.put("previewType", previewType);
            json.put("contextPath", contextPath);
            json.put("region", invoice.getString("region"));
            json.put("rotateDeg", rotateDeg);
            json.put("pixel", pixel);
            json.put("url", url);
            urlList.add(json);
        }
        return urlList;
    }

    /**
     * 根据文件信息初始化url
     */
    private JSONArray iniAttachUrl(DynamicObject bdsFileInfo) {
        // Builds a single entry with an empty region. Image suffixes with a non-blank snapshot_url
        // use that snapshot, while other files, and images without one, use the preview url of
        // file_url.
        JSONArray urlList = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("previewType", UrlServiceUtils.getPreviewType());
        json.put("contextPath", RequestContext.get().getClientFullContextPath());
        json.put("region", "");
        json.put("rotateDeg", bdsFileInfo.get("rotation_angle"));
        json.put("pixel", bdsFileInfo.get("pixel"));
        String suffix = bdsFileInfo.getString("file_suffix");
        String snapshotUrl = bdsFileInfo.getString("snapshot_url");
        String fileUrl = bdsFileInfo.getString("file_url");
        if (ScannerConstant.IMG_EXT_LIST.contains(suffix) && StringUtils.isNotBlank(snapshotUrl)) {
            String url;
            if (BdsConfigContant.viewImageByDownloadUrl()) {
                url = UrlServiceUtils.getDownloadUrl(snapshotUrl);
            } else {
                url = UrlServiceUtils.getAttachmentPreviewUrl(snapshotUrl);
            }
            json.put("url", url);
        } else {
            json.put("url", UrlServiceUtils.getAttachmentPreviewUrl(fileUrl));
        }

        urlList.add(json);
        return urlList;
    }

    private boolean isInvoice(String fileType) {
        return StringUtils.equals("invoice", fileType);
    }


    /**
     * Sends one query for all serial numbers and keys the results by each returned serialNo. A
     * failed result gives an empty map, so no invoice is refreshed.
     */
    private Map<String, String> getRimSerialNoAndInfoStr(List<String> serialNos) {
        Map<String, String> rimSerialNoAndInfoStr = Maps.newHashMapWithExpectedSize(serialNos.size());
        JSONObject rimInvoiceArr = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "query", new Object[]{serialNos});
        if (ResultContant.isSuccess(rimInvoiceArr)) {
            JSONArray expenseInvoices = rimInvoiceArr.getJSONArray("data");
            for (int i = 0; i < expenseInvoices.size(); i++) {
                JSONObject invoice = expenseInvoices.getJSONObject(i);
                rimSerialNoAndInfoStr.put(invoice.getString("serialNo"), invoice.toJSONString());
            }
            logger.info("【单文件调阅】收票查到数据的流水号：{}", JSONObject.toJSONString(rimSerialNoAndInfoStr.keySet()));
        }
        return rimSerialNoAndInfoStr;
    }


    /**
     * Masks strings longer than four characters; shorter strings and non-strings are returned as
     * they are. Each pattern spans the whole string, so it matches exactly once.
     */
    private Object encrypt(Object value) {
        if (value instanceof String) {
            String str = (String) value;
            int length = str.length();
            if (length > 4 && length <= 12) {
                int avg = length / 3;
                if (avg > 0) {
                    // Up to 12 characters, the first and last length/3 characters are kept around
                    // "****". For 11 characters, avg is 3, so 3 are kept at each end and the
                    // middle 5 are replaced.
                    return str.replaceAll("(.{" + avg + "}).{" + (str.length() - avg * 2) + "}(.{" + avg + "})", "$1****$2");
                }
            } else if (length > 12) {
                // Longer strings keep all but the last 12 characters, drop the next 8 and keep the
                // final 4, placing "******" between them. For 18 characters, 6 are kept, 8
                // replaced and 4 kept.
                return str.replaceAll("(.{" + (length - 12) + "}).{8}(.{4})", "$1******$2");
            }
        }
        return value;
    }
}
