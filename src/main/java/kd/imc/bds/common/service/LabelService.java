package kd.imc.bds.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标签服务：标签（bds_label，属于标签分组 bds_label_group）及其与文件类型（bds_file_type_config.file_label）、
 * 采集文件（bds_file.label）的绑定和标签权限（bds_label_permit）
 */
public class LabelService {
    private static final String LABEL = "bds_label";
    private static final String LABEL_GROUP = "bds_label_group";
    private static final String FILE_TYPE_CONFIG = "bds_file_type_config";
    private static final String LABEL_PERMIT = "bds_label_permit";

    /**
     * Opens the label list as a picker; the chosen rows come back under show_label_list.
     */
    public static void showLabelList(AbstractFormPlugin plugin, boolean multiSelect) {
        plugin.getView().showForm(labelPicker(plugin, multiSelect, "show_label_list"));
    }

    private static ListShowParameter labelPicker(AbstractFormPlugin plugin, boolean multiSelect, String actionId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bds_label_list");
        parameter.setBillFormId(LABEL);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.setCustomParam("needCallBack", "1");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return parameter;
    }

    /**
     * Opens the label list as a multiple picker for the labels of a collected file (bds_file), its current
     * ones given as selectedIds; the chosen rows come back under bds_label.
     */
    public static void showFileLabelF7(AbstractFormPlugin plugin, Long fileId) {
        ListShowParameter parameter = labelPicker(plugin, true, "bds_label");
        parameter.setCustomParam("fileId", fileId);
        List<Object> selected = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bds_file", "label.fbasedataid",
                new QFilter[]{new QFilter("id", "=", fileId)})) {
            if (row.get("label.fbasedataid") != null) {
                selected.add(row.get("label.fbasedataid"));
            }
        }
        parameter.setCustomParam("selectedIds", selected);
        plugin.getView().showForm(parameter);
    }

    /**
     * The names (isName) or numbers of the labels bound to a file type (bds_file_type_config id).
     */
    public static List<String> getLabelInfos(Long fileTypeId, Boolean isName) {
        String field = Boolean.TRUE.equals(isName) ? "name" : "number";
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(FILE_TYPE_CONFIG, "file_label.fbasedataid." + field + " as value",
                new QFilter[]{new QFilter("id", "=", fileTypeId)})) {
            if (row.getString("value") != null && !row.getString("value").isEmpty()) {
                values.add(row.getString("value"));
            }
        }
        return values;
    }

    /**
     * The labels of a collected file (bds_file.label): their names under "names" and ids under "ids".
     */
    public static Map<String, List<String>> getFileLabels(Long fileId) {
        Map<String, List<String>> labels = new HashMap<>(2);
        labels.put("names", new ArrayList<>());
        labels.put("ids", new ArrayList<>());
        for (DynamicObject row : QueryServiceHelper.query("bds_file", "label.fbasedataid.id as id,label.fbasedataid.name as name",
                new QFilter[]{new QFilter("id", "=", fileId)})) {
            if (row.get("id") != null) {
                labels.get("ids").add(row.getString("id"));
                labels.get("names").add(row.getString("name"));
            }
        }
        return labels;
    }

    /**
     * Whether the current user may see files with these labels: a label is restricted once a label permit
     * (bds_label_permit: user, labels) names it, and then only the users of such permits may see it.
     */
    public static boolean hasLabelPermission(List<String> labelIds) {
        if (labelIds.isEmpty()) {
            return true;
        }
        QFilter labels = new QFilter("label.fbasedataid", "in", labelIds);
        Set<String> restricted = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(LABEL_PERMIT, "label.fbasedataid as label", new QFilter[]{labels})) {
            restricted.add(row.getString("label"));
        }
        for (DynamicObject row : QueryServiceHelper.query(LABEL_PERMIT, "label.fbasedataid as label",
                new QFilter[]{labels, new QFilter("user", "=", RequestContext.get().getCurrUserId())})) {
            restricted.remove(row.getString("label"));
        }
        return restricted.isEmpty();
    }

    /**
     * Opens a label group (a new one when pk is null); its closing comes back under show_label_group.
     */
    public static void showLabelGroup(AbstractFormPlugin plugin, Object pk) {
        plugin.getView().showForm(billParameter(LABEL_GROUP, pk, new CloseCallBack(plugin, "show_label_group")));
    }

    /**
     * Opens a label (a new one when pk is null) in the group given; its closing comes back under show_label.
     */
    public static void showLabelAdd(AbstractFormPlugin plugin, Long groupId, Object pk) {
        BillShowParameter parameter = billParameter(LABEL, pk, new CloseCallBack(plugin, "show_label"));
        if (groupId != null) {
            parameter.setCustomParam("groupId", groupId);
        }
        plugin.getView().showForm(parameter);
    }

    private static BillShowParameter billParameter(String formId, Object pk, CloseCallBack callBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }

    /**
     * Numbers of the file types bound to a label of the group.
     */
    public static List<String> getBindedFileType(String labelGroupNumber) {
        return new ArrayList<>(fileTypeNumbers(new QFilter("file_label.fbasedataid.group.number", "=", labelGroupNumber)));
    }

    /**
     * Numbers of the file types bound to the label.
     */
    public static Set<String> getBindedFileTypeConfig(String labelNumber) {
        return fileTypeNumbers(new QFilter("file_label.fbasedataid.number", "=", labelNumber));
    }

    private static Set<String> fileTypeNumbers(QFilter filter) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(FILE_TYPE_CONFIG, "number", new QFilter[]{filter})) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /**
     * Names of the labels with these numbers.
     */
    public static List<String> getLabelNameByNumber(List<String> numbers) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(LABEL, "name", new QFilter[]{new QFilter("number", "in", numbers)})) {
            names.add(row.getString("name"));
        }
        return names;
    }
}
