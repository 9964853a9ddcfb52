/*
 * Lets a user correct a recognised invoice and saves the correction back to its bds_invoice
 * record. afterCreateNewData finds the invoice by the serialNo parameter and shows its file in the
 * custom control. It caches the invoice id and a mode flag in the page cache, then shows and fills
 * the fields configured for the invoice type. Changing invoice_type hides the tracked fields,
 * shows the new type's fields and carries values across from the old ones. The btnok click needs
 * the cached id: it writes the form values into the record's columns and JSON tag, saves, returns
 * the result to the parent view and closes.
 */
package kd.imc.bds.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.EditInvoiceFieldConfig;
import kd.imc.bds.common.enums.EditInvoiceFieldEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.InvoiceRuleUtil;
import kd.imc.bds.common.service.InvoiceTypeService;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * 票据编辑表单插件
 */
public class EditInvoicePlugin extends LicenseFormPlugin {

    /**
     * displayFlag values sent to the custom control: markImage is the default, and showOther is
     * chosen for document-type files and for files of type "4" that have a PDF URL.
     */
    private static final String DISPLAY_FLAG_MARKIMAGE = "markImage";
    private static final String DISPLAY_FLAG_SHOWOTHER = "showOther";

    /**
     * Key in bds_config whose value is a JSON array of field configs; addEditFieldConfig lays
     * these over the built-in list for every invoice type.
     */
    private static final String EDIT_FIELD_CONFIG_KEY = "editInvoiceFieldConfig";

    /** 不需要收集的字段 */
    private static final Set<String> EXCLUDE_FIELDS = new HashSet<>(Arrays.asList("invoice_type", "file_type"));

    private static final Log LOGGER = LogFactory.getLog(EditInvoicePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only btnok gets a click listener, and click also checks the key, so other controls never
        // reach the save path.
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (!StringUtils.equals(control.getKey(), "btnok")) {
            return;
        }
        // 获取票据id
        String invoiceId = this.getPageCache().get("invoiceId");
        // The id is cached only when afterCreateNewData found the invoice; otherwise nothing is
        // saved and the form stays open.
        if (StringUtils.isEmpty(invoiceId)) {
            return;
        }
        List<Long> invoiceIds = new ArrayList<>();
        List<Long> fileIds = new ArrayList<>();
        // The cached value comes from the invoice's id column, so it parses as a long; the same id
        // is sent back to the parent as a one-element list.
        invoiceIds.add(Long.parseLong(invoiceId));
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(invoiceId));
        // 查询待更新的票据数据
        DynamicObject uobj = BusinessDataServiceHelper.loadSingle("bds_invoice", new QFilter[] {idFilter});
        // 设置数据到invoice内,并更新
        setObjectData(uobj);
        SaveServiceHelper.update(uobj);
        // msd模式下保存文件类型
        if ("msd".equals(this.getPageCache().get("mode"))) {
            // fileIds is filled only here, so in default mode the parent receives an empty list.
            saveFileType(idFilter, fileIds);
        }
        // 将结果带回
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("invoiceInfo", uobj);
        returnData.put("invoiceIds", invoiceIds);
        returnData.put("fileIds", fileIds);
        this.getView().returnDataToParent(returnData);
        // 关闭
        this.getView().close();
    }

    /**
     * Reads the invoice's fileid with a separate query, then loads that bds_file record and stores
     * the form's file_type on it. It appends the file id to the caller's list so the parent learns
     * which file changed.
     */
    private void saveFileType(QFilter idFilter, List<Long> fileIds) {
        // 查询中对应发票的发票文件id
        DynamicObject invoice =
            QueryServiceHelper.queryOne("bds_invoice", "fileid", new QFilter[] {idFilter});
        Long fileid = invoice.getLong("fileid");
        // 发票文件id若不存在则直接返回
        if (fileid == null || fileid == 0) {
            return;
        } else {
            fileIds.add(fileid);
            // 构建文件id的过滤器
            QFilter fileidFilter = new QFilter("id", "=", fileid);
            // 查询待更新的文件数据
            DynamicObject file = BusinessDataServiceHelper.loadSingle("bds_file", new QFilter[] {fileidFilter});
            // 设置文件类型
            file.set("file_type", getModel().getValue("file_type"));
            SaveServiceHelper.update(file);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取参数中的发票流水号和文件id
        String scanSerialNo = (String) this.getView().getFormShowParameter().getCustomParam("serialNo");
        // Passing a fileId parameter is enough to select msd mode; the mode decides whether
        // file_type is shown on load and saved on OK.
        Long fileid = (Long) this.getView().getFormShowParameter().getCustomParam("fileId");
        // 记录模式
        this.getPageCache().put("mode", fileid == null ? "default" : "msd");
        // 若未传入发票流水号则退出
        if (StringUtils.isEmpty(scanSerialNo)) {
            LOGGER.info("未获取到发票流水号");
            this.getView().showErrorNotification("未获取到发票流水号");
            return;
        }
        // The invoice is looked up by serial number, reading every field MetadataUtil lists for
        // bds_invoice.
        QFilter serialNoFilter = new QFilter("serial_no", "=", scanSerialNo);
        // 获得发票查询需要字段
        String ifields = MetadataUtil.getFields("bds_invoice");
        DynamicObject invoice =
            QueryServiceHelper.queryOne("bds_invoice", ifields, new QFilter[] {serialNoFilter});

        // 未能按流水号查询到发票则退出
        if (invoice == null) {
            LOGGER.info("未查询到发票信息");
            this.getView().showErrorNotification("未查询到发票信息");
            return;
        }
        // 若fileid为空,则获取发票中的fileid
        if (fileid == null) {
            // In default mode the file id comes from the invoice row; a stored 0 then reaches
            // loadFileAndShowImage, which treats it as no file.
            fileid = Long.parseLong(invoice.getString("fileid"));
        }
        // The returned file row is not used here; the call only fills file_type and pushes the
        // image data to the control.
        loadFileAndShowImage(fileid, invoice);
        // 缓存发票的id
        this.getPageCache().put("invoiceId", invoice.getString("id"));
        JSONObject result = JSONObject.parseObject(invoice.getString("invoice_json_tag"));
        // 重置所有字段
        resetAllFields();
        if ("default".equals(this.getPageCache().get("mode"))) {
            // file_type stays hidden in default mode because click saves it only in msd mode.
            this.getView().setVisible(false, new String[] {"file_type"});
        }
        // Values come from the invoice_json_tag JSON, not from the record's columns.
        setData(result);
    }

    /**
     * 加载图片
     * 
     * @param fileid
     * @param invoice
     * @return
     */
    private DynamicObject loadFileAndShowImage(Long fileid, DynamicObject invoice) {
        // matchFile stays null when there is no file id; buildImageInfo then returns an empty
        // object unless an imageInfo parameter was given.
        DynamicObject matchFile = null;
        String disPlayFlag = DISPLAY_FLAG_MARKIMAGE;
        String url = "";
        if (fileid != null && fileid != 0L) {
            QFilter fileFilter = new QFilter("id", "=", fileid);
            matchFile = QueryServiceHelper.queryOne("bds_file",
                "file_type,file_url,pixel,rotation_angle,file_suffix,snapshot_url,pdf_url",
                new QFilter[] {fileFilter});
            getModel().setValue("file_type", matchFile.getString("file_type"));
            String fileUrl = matchFile.getString("file_url");
            String pdfUrl = matchFile.getString("pdf_url");
            String snapshotUrl = matchFile.getString("snapshot_url");
            // The file suffix is mapped to a type code that picks both URL and flag. Document
            // codes with a file URL show that URL as showOther. Code "2" with a file URL uses
            // markImage. Code "4" with a PDF URL shows the PDF as showOther. Anything else, for
            // example code "4" with an empty pdf_url, falls back to the snapshot URL with
            // markImage.
            String fileType = FileContant.getFileType(matchFile.getString("file_suffix"));
            if (isDocumentType(fileType) && StringUtils.isNotEmpty(fileUrl)) {
                disPlayFlag = DISPLAY_FLAG_SHOWOTHER;
                url = fileUrl;
            } else if ("2".equalsIgnoreCase(fileType) && StringUtils.isNotEmpty(fileUrl)) {
                url = fileUrl;
            } else if ("4".equalsIgnoreCase(fileType) && StringUtils.isNotEmpty(pdfUrl)) {
                disPlayFlag = DISPLAY_FLAG_SHOWOTHER;
                url = pdfUrl;
            } else {
                url = snapshotUrl;
            }
        }
        // 初始化图片信息JSON对象
        JSONObject imageInfo = buildImageInfo(invoice, matchFile, url, disPlayFlag);
        // This overwrites the "#flexpanelap1" value that buildImageInfo put in its map; an empty
        // or parameter-supplied object gets the key added here.
        imageInfo.put("flexKey", "flexpanelap1");
        // 设置页面id
        imageInfo.put("pageId", this.getView().getPageId());
        // 将数据传递给自定义控件
        CustomControl customcontrolap = this.getControl("customcontrolap");
        customcontrolap.setData(imageInfo);
        return matchFile;
    }

    /**
     * 判断是否为文档类型
     * 
     * @param fileType 文件类型
     * @return true:文档类型，false:其他类型
     */
    private boolean isDocumentType(String fileType) {
        // Codes 1, 5, 6, 7 and 8 count as documents. For digit strings equalsIgnoreCase behaves
        // like equals, and a null code returns false.
        return ("1".equalsIgnoreCase(fileType)
            || "7".equalsIgnoreCase(fileType)
            || "6".equalsIgnoreCase(fileType)
            || "8".equalsIgnoreCase(fileType)
            || "5".equalsIgnoreCase(fileType));
    }

    /**
     * 构建图片信息JSON对象
     * 
     * @param invoice 发票数据
     * @param matchFile 文件数据
     * @param url 图片URL
     * @param disPlayFlag 显示标志（markImage/showOther）
     * @return 包含图片信息的JSONObject
     */
    private JSONObject buildImageInfo(DynamicObject invoice, DynamicObject matchFile, String url,
        String disPlayFlag) {
        // A caller-supplied imageInfo JSON string wins over everything computed, so url and
        // disPlayFlag are ignored in that case.
        String imageInfoString = (String)this.getView().getFormShowParameter().getCustomParam("imageInfo");
        if (StringUtils.isNotEmpty(imageInfoString)) {
            return JSONObject.parseObject(imageInfoString);
        }
        if (matchFile == null) {
            return new JSONObject();
        }

        Map<String, Object> fileInfo = Maps.newHashMap();
        fileInfo.put("pixel", matchFile.getString("pixel"));
        fileInfo.put("rotateDeg", matchFile.getString("rotation_angle"));
        // The recognition region is taken from the invoice's JSON tag, not from the file record.
        JSONObject result = JSONObject.parseObject(invoice.getString("invoice_json_tag"));
        fileInfo.put("region", result.getString("region"));
        Map<String, Object> urlMap = Maps.newHashMap();

        // Both noimage_ URLs and empty URLs get the same built-in placeholder image; any other URL
        // is turned into an attachment preview URL.
        if (url != null && url.startsWith("noimage_")) {
            urlMap.put("url", "images/pc/emotion/rcgyy_delete_280_160.png");
        } else if (StringUtils.isNotEmpty(url)) {
            urlMap.put("url", UrlServiceUtils.getAttachmentPreviewUrl(url));
        } else {
            urlMap.put("url", "images/pc/emotion/rcgyy_delete_280_160.png");
        }
        // Missing values get defaults: rotation "0", and empty strings for pixel and region.
        urlMap.put("rotateDeg", Optional.ofNullable(fileInfo.get("rotateDeg")).orElse("0"));
        urlMap.put("pixel", Optional.ofNullable(fileInfo.get("pixel")).orElse(""));
        urlMap.put("region", Optional.ofNullable(fileInfo.get("region")).orElse(""));

        List<Map<String, Object>> urlList = Lists.newArrayList();
        urlList.add(urlMap);
        JSONObject map = new JSONObject();
        map.put("list", urlList);
        map.put("flexKey", "#flexpanelap1");
        // The current time in milliseconds gives each payload a different value.
        map.put("time", System.currentTimeMillis());
        // 显示标志：markImage 标记图片，showOther 显示其他文件
        map.put("displayFlag", disPlayFlag);
        return map;
    }

    /** 记录当前界面上可见的字段number列表 */
    private List<String> currentVisibleFields = new ArrayList<>();

    /**
     * 从实体元数据收集所有可编辑字段（异常兜底）
     * 
     * @return 所有字段number的集合（排除非字段属性）
     */
    private Set<String> getAllFieldsFromMetadata() {
        // A property is collected only if it is not an entry, not in EXCLUDE_FIELDS and has a
        // FieldEdit control on the view; the LinkedHashSet keeps metadata order.
        MainEntityType entityType = this.getModel().getDataEntityType();
        Set<String> fields = new LinkedHashSet<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                continue;
            }
            String name = property.getName();
            if (EXCLUDE_FIELDS.contains(name)) {
                continue;
            }
            Control control = this.getView().getControl(name);
            if (control instanceof FieldEdit) {
                fields.add(name);
            }
        }
        return fields;
    }

    /**
     * 重置所有字段，先隐藏再取消必填
     */
    private void resetAllFields() {
        // 优先使用currentVisibleFields列表
        Set<String> fields = new LinkedHashSet<>(currentVisibleFields);
        // 如果currentVisibleFields为空，从元数据收集所有字段
        if (fields.isEmpty()) {
            fields = getAllFieldsFromMetadata();
        }
        String[] fieldArray = fields.toArray(new String[0]);
        this.getView().setVisible(false, fieldArray);
        for (String field : fieldArray) {
            Control control = this.getView().getControl(field);
            if (control instanceof FieldEdit) {
                ((FieldEdit)control).setMustInput(false);
            }
            // Every field that is reset is enabled again, whatever its previous state.
            this.getView().setEnable(true, new String[] {field});
        }
        currentVisibleFields.clear();
    }

    /**
     * 记录一个字段为当前可见字段
     * 
     * @param field 字段number
     */
    private void trackVisibleField(String field) {
        currentVisibleFields.add(field);
    }

    /**
     * 数据设置到页面
     * 
     * @param handleInvoice
     */
    private void setData(JSONObject handleInvoice) {
        // When the JSON has no invoiceType the type field keeps its value, but the configs are
        // still looked up with null.
        Long invoiceType = handleInvoice.getLong("invoiceType");
        if (invoiceType != null) {
            getModel().setValue("invoice_type", invoiceType);
        }
        // 找到可编辑的字段列表
        List<EditInvoiceFieldConfig> configs = EditInvoiceFieldEnum.getEditFieldConfigs(invoiceType);
        // Overrides from bds_config are merged after the built-in list: an entry with the same
        // number is replaced, and the new one is added at the end.
        addEditFieldConfig(configs);
        // 填值
        for (EditInvoiceFieldConfig config : configs) {
            String field = config.getNumber();
            String tableField = config.getField();
            // Date fields are stored in the JSON as epoch milliseconds: 1700000000000 becomes new
            // Date(1700000000000), and saveFieldToEntity writes getTime() back. A missing date
            // leaves the field untouched, while other types are set to the JSON string, or null
            // when it is absent.
            if (Date.class.equals(config.getClazz())) {
                Long date = handleInvoice.getLong(field);
                if (date != null) {
                    getModel().setValue(tableField, new Date(date));
                }
            } else {
                getModel().setValue(tableField, handleInvoice.getString(field));
            }
            // Shown and tracked together, so the next reset hides exactly these fields.
            this.getView().setVisible(true, new String[] {tableField});
            // 记录可见字段用于重置
            trackVisibleField(tableField);
            if (config.isMustInput()) {
                // The cast assumes every required field is bound to a FieldEdit control.
                FieldEdit plugin = (FieldEdit)this.getView().getControl(tableField);
                plugin.setMustInput(true);
            }
        }
    }

    /**
     * 发票类型改变时，自动填充字段
     * 
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // The test flag is read from configuration on every property change.
        String isTest = ImcConfigUtil.getValue("bds_config", "isTest");
        // 监听字段 invoice_type 改变事件
        if (!StringUtils.equals("invoice_type", fieldKey) && !BdsConfigContant.isUnitTest()) {
            return;
        }
        // 新值
        Long typeId;
        // 老值
        Long oldTypeId;
        // When isTest is set, two fixed type ids are used instead of the values in the change set.
        if (StringUtils.isNotEmpty(isTest)) {
            typeId = 961634333825754112L;
            oldTypeId = 961640097369875456L;
        } else {
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
            DynamicObject oldValue = (DynamicObject)changeSet[0].getOldValue();
            // Types are compared by masterid. Clearing the type gives a null typeId and leaves the
            // visible fields as they are.
            typeId = newValue == null ? null : newValue.getLong("masterid");
            oldTypeId = oldValue == null ? null : oldValue.getLong("masterid");
        }
        if (typeId == null) {
            return;
        }
        // 重置所有字段，重新初始化界面上所有字段
        resetAllFields();
        // 找到可编辑的字段列表
        List<EditInvoiceFieldConfig> configs = EditInvoiceFieldEnum.getEditFieldConfigs(typeId);
        addEditFieldConfig(configs);
        // 老的发票类型可编辑的字段列表
        List<EditInvoiceFieldConfig> oldConfigs = EditInvoiceFieldEnum.getEditFieldConfigs(oldTypeId);
        addEditFieldConfig(oldConfigs);
        // Only the new type's fields are shown. Fields that belong only to the old type stay
        // hidden, but their model values are kept.
        for (EditInvoiceFieldConfig config : configs) {
            String tableField = config.getField();
            // 显示字段，记录可见字段用于重置
            this.getView().setVisible(true, new String[] {tableField});
            trackVisibleField(tableField);
            // 处理必填
            if (config.isMustInput()) {
                FieldEdit plugin = (FieldEdit)this.getView().getControl(tableField);
                plugin.setMustInput(true);
            }
            // 将旧模板的数据填到新的模板里
            String oldField = findOldField(oldConfigs, config.getNumber());
            if (oldField != null) {
                // The value is copied in the model. When the old and new configs use the same
                // field key, this just sets the field to its own value.
                getModel().setValue(tableField, getModel().getValue(oldField));
            }
        }
    }

    /**
     * 在老的字段列表中查找匹配新字段的老字段数据来源
     * 
     * @param oldConfigs 老的字段配置列表
     * @param fieldNumber 新字段number
     * @return 老字段数据的来源表字段Key，如果没有找到返回null
     */
    private String findOldField(List<EditInvoiceFieldConfig> oldConfigs, String fieldNumber) {
        // 定义需要转换的字段集
        Set<String> idFields = new HashSet<>(Arrays.asList("customerIdentityNum", "idNumber", "customerIdNo"));
        boolean isIdField = idFields.contains(fieldNumber);
        for (EditInvoiceFieldConfig oldConfig : oldConfigs) {
            // 字段number相同则返回老字段
            if (oldConfig.getNumber().equals(fieldNumber)) {
                return oldConfig.getField();
            }
            // 字段匹配，包括身份证/证件号
            if (isIdField && idFields.contains(oldConfig.getNumber())) {
                return oldConfig.getField();
            }
        }
        return null;
    }

    /**
     * 增加新的配置辅助函数
     * 
     * @param configs
     */
    private static void addEditFieldConfig(List<EditInvoiceFieldConfig> configs) {
        // Changes the list it is given in place, so getEditFieldConfigs must return a mutable
        // list. An empty setting leaves the list unchanged.
        String configStr = ImcConfigUtil.getValue("bds_config", EDIT_FIELD_CONFIG_KEY);
        if (StringUtils.isEmpty(configStr)) {
            return;
        }
        JSONArray configArray = JSONObject.parseArray(configStr);
        // 合并配置
        for (int i = 0; i < configArray.size(); i++) {
            JSONObject fieldJson = configArray.getJSONObject(i);
            // 解析 clazz 类路径
            String clazzStr = fieldJson.getString("clazz");
            // An entry without clazz becomes a String field; an entry whose class cannot be loaded
            // is skipped after logging.
            Class clazz = parseClass(clazzStr);
            if (clazz == null) {
                continue;
            }
            String number = fieldJson.getString("number");
            String name = fieldJson.getString("name");
            String field = fieldJson.getString("field");
            // mustInput defaults to false when absent, and canEdit defaults to true.
            boolean mustInput = fieldJson.getBooleanValue("mustInput");
            // canEdit不配置时默认可编辑
            boolean canEdit = fieldJson.containsKey("canEdit") ? fieldJson.getBooleanValue("canEdit") : true;
            // 删除旧配置
            Iterator<EditInvoiceFieldConfig> iterator = configs.iterator();
            while (iterator.hasNext()) {
                EditInvoiceFieldConfig next = iterator.next();
                if (StringUtils.equals(next.getNumber(), number)) {
                    iterator.remove();
                }
            }
            // 添加新配置
            configs.add(new EditInvoiceFieldConfig(number, name, clazz, field, mustInput, canEdit));
        }
    }

    /**
     * 解析 字符串类路径，转为 Class 对象
     * 
     * @param clazzStr 类路径字符串
     * @return Class对象
     */
    private static Class parseClass(String clazzStr) {
        // An empty class name means String. An unknown class name is logged and returns null,
        // which makes the caller skip the entry.
        if (StringUtils.isEmpty(clazzStr)) {
            return String.class;
        }
        try {
            return Class.forName(clazzStr);
        } catch (ClassNotFoundException ex) {
            LOGGER.error("编辑发票配置类型解析失败：{}", clazzStr, ex);
            return null;
        }
    }

    /**
     * 数据set到对象中
     * 
     * @param handleInvoice
     */
    private void setObjectData(DynamicObject handleInvoice) {
        // 发票类型
        if (getModel().getValue("invoice_type") == null) {
            return;
        }
        DynamicObject invoiceType = (DynamicObject)getModel().getValue("invoice_type");
        // The type's masterid is written both to the invoice_type column and to invoiceType in the
        // JSON.
        long typeId = invoiceType.getLong("masterid");
        JSONObject invoiceJsonTag = JSONObject.parseObject(handleInvoice.getString("invoice_json_tag"));
        handleInvoice.set("invoice_type", typeId);
        invoiceJsonTag.put("invoiceType", typeId);
        List<EditInvoiceFieldConfig> configs = EditInvoiceFieldEnum.getEditFieldConfigs(typeId);
        addEditFieldConfig(configs);
        for (EditInvoiceFieldConfig config : configs) {
            String jsonField = config.getNumber();
            // Only fields in the type's config list are read from the form; every other JSON key
            // keeps its stored value.
            Object value = getModel().getValue(config.getField());
            // 保存字段到实体
            saveFieldToEntity(handleInvoice, invoiceJsonTag, jsonField, value);
        }
        // This runs after the loop, so for types without a code it overrides any invoiceCode or
        // trainNum value the loop wrote.
        if (noInvoiceCode(typeId)) {
            handleInvoice.set("invoice_code", "");
            invoiceJsonTag.put("invoiceCode", "");
        }
        // 写回JSON到发票实体
        handleInvoice.set("invoice_json_tag", invoiceJsonTag.toJSONString());
        // 重新生成匹配键
        handleInvoice.set("match_key", InvoiceRuleUtil.getInvoiceMatchKey(invoiceJsonTag));
    }

    /**
     * 保存字段值到对象及JSON
     * 
     * @param handleInvoice
     * @param invoiceJsonTag
     * @param jsonField
     * @param value
     */
    private void saveFieldToEntity(DynamicObject handleInvoice, JSONObject invoiceJsonTag, String jsonField, Object value) {
        // 日期处理
        if (value instanceof Date) {
            long timestamp = ((Date)value).getTime();
            invoiceJsonTag.put(jsonField, timestamp);
            if ("invoiceDate".equals(jsonField)) {
                handleInvoice.set("invoice_date", value);
            }
            return;
        }
        // Several JSON numbers feed one column. If a type's configs contain two of them, say
        // invoiceNo and eticketNo, the one later in the list wins.
        if ("trainNum".equals(jsonField) || "invoiceCode".equals(jsonField)) {
            handleInvoice.set("invoice_code", value);
        } else if ("invoiceNo".equals(jsonField) || "sequenceNo".equals(jsonField) || "taxPaidProofNo".equals(jsonField)
            || "electronicTicketNum".equals(jsonField) || "customDeclarationNo".equals(jsonField) || "number".equals(jsonField)
            || "eticketNo".equals(jsonField)) {
            handleInvoice.set("invoice_no", value);
        } else if ("invoiceAmount".equals(jsonField)) {
            handleInvoice.set("invoice_amount", value);
        } else if ("totalTaxAmount".equals(jsonField)) {
            handleInvoice.set("total_tax_amount", value);
        } else if ("totalAmount".equals(jsonField)) {
            handleInvoice.set("total_amount", value);
        } else if ("salerName".equals(jsonField)) {
            handleInvoice.set("saler_name", value);
        } else if ("salerTaxNo".equals(jsonField)) {
            handleInvoice.set("saler_tax_no", value);
        } else if ("buyerName".equals(jsonField) || "purchaserName".equals(jsonField)) {
            handleInvoice.set("buyer_name", value);
        } else if ("buyerTaxNo".equals(jsonField) || "purchaserUnifiedSocialCreditCode".equals(jsonField)) {
            handleInvoice.set("buyer_tax_no", value);
        }
        // 所有字段都写入JSON
        invoiceJsonTag.put(jsonField, value);
    }

    private boolean noInvoiceCode(Long typeId) {
        // The type record's contain_code_no flag decides. The fixed list of enum codes is used
        // only when no record is found for the id.
        DynamicObject obj = InvoiceTypeService.getById(typeId);
        if (obj != null) {
            boolean containCodeNo = InvoiceTypeService.getBoolField(obj, "contain_code_no");
            return !containCodeNo;
        }
        // 查不到发票类型时按枚举判断
        return InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(typeId) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(typeId)
            || InputInvoiceTypeEnum.HGJKS.getCode().equals(typeId) || InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(typeId)
            || InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(typeId)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(typeId)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(typeId)
            || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(typeId)
            || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(typeId)
            || InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(typeId);
    }
}
