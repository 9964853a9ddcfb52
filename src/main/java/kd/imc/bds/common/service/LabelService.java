package kd.imc.bds.common.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标签服务：标签（bds_label，属于标签分组 bds_label_group）及其与文件类型（bds_file_type_config.file_label）的绑定
 */
public class LabelService {
    private static final String LABEL = "bds_label";
    private static final String LABEL_GROUP = "bds_label_group";
    private static final String FILE_TYPE_CONFIG = "bds_file_type_config";

    /**
     * Opens the label list as a picker; the chosen rows come back under show_label_list.
     */
    public static void showLabelList(AbstractFormPlugin plugin, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bds_label_list");
        parameter.setBillFormId(LABEL);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.setCustomParam("needCallBack", "1");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "show_label_list"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the label list as a picker for the labels of a file (several may be chosen, its current
     * ones given as selectedIds); the chosen rows come back under bds_label.
     */
    public static void showFileLabelF7(AbstractFormPlugin plugin, Long fileId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bds_label_list");
        parameter.setBillFormId(LABEL);
        parameter.setLookUp(true);
        parameter.setMultiSelect(true);
        parameter.setCustomParam("fileId", fileId);
        List<Object> selected = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bds_file", "label.fbasedataid",
                new QFilter[]{new QFilter("id", "=", fileId)})) {
            if (row.get("label.fbasedataid") != null) {
                selected.add(row.get("label.fbasedataid"));
            }
        }
        parameter.setCustomParam("selectedIds", selected);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "bds_label"));
        plugin.getView().showForm(parameter);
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
