package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Stand-in for the platform's report view: the rows of its data plug-in (metadata "dataPlugin") in the
 * report list (reportlistap), queried on opening and on refresh with the filter the page's fields
 * give: "fastFilter" (field to comparison: a filter of the fast filter) and "filter" (field to
 * comparison: an item of the filter panel), each when its field is filled. A column whose field the
 * metadata types "date" holds dates. The operation "export" exports the columns ("columns": pairs
 * ["field", "caption"], in order) through the plug-ins' export events and records what the file would
 * hold.
 */
public class ReportView extends HostView {
    public static final String LIST_KEY = "reportlistap";

    public ReportView(FormShowParameter parameter, HostView parent) {
        super(parameter, parent);
    }

    @Override
    protected String controlType(String key) {
        return LIST_KEY.equals(key) ? "ReportList" : super.controlType(key);
    }

    private ReportList list() {
        return (ReportList) getControl(LIST_KEY);
    }

    @Override
    protected void afterOpen() {
        query();
    }

    @Override
    public void invokeOperation(String operationKey) {
        super.invokeOperation(operationKey);
        if ("refresh".equals(operationKey)) {
            query();
        } else if ("export".equals(operationKey)) {
            export();
        }
    }

    /**
     * Runs the data plug-in with the filter of the page's fields and shows its rows.
     */
    public void query() {
        act(() -> {
            List<QFilter> fast = new ArrayList<>();
            List<FilterItemInfo> items = new ArrayList<>();
            for (Map.Entry<String, Object> f : meta("fastFilter").entrySet()) {
                Object value = filled(f.getKey());
                if (value != null) {
                    fast.add(new QFilter(f.getKey(), f.getValue().toString(), value));
                }
            }
            for (Map.Entry<String, Object> f : meta("filter").entrySet()) {
                Object value = filled(f.getKey());
                if (value != null) {
                    items.add(new FilterItemInfo(f.getKey(), f.getValue().toString(), value));
                }
            }
            DataSet data;
            try {
                AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(getMeta().getString("dataPlugin"))
                        .getDeclaredConstructor().newInstance();
                data = plugin.query(new ReportQueryParam(new FilterInfo(fast.isEmpty() ? null : new FastFilter(fast), items)), null);
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
            JSONObject fields = meta("fields");
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : data.getRows()) {
                for (String column : data.getColumns()) {
                    JSONObject field = fields.getJSONObject(column);
                    if (field != null && "date".equals(field.getString("type"))) {
                        row.getValues().put(column, DataStore.toDate(row.get(column)));
                    }
                }
                rows.add(row);
                record("report row", row.getValues().toString());
            }
            list().setRows(rows);
        });
    }

    private JSONObject meta(String key) {
        JSONObject value = getMeta().getJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    private Object filled(String field) {
        Object value = getModel().getValue(field);
        return value == null || "".equals(value) ? null : value;
    }

    /**
     * Exports the rows: exportInitialize, then preProcessExportData over the columns and rows; records
     * the header (groups with their columns), the merge rules and the row count.
     */
    public void export() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONArray shown = getMeta().getJSONArray("columns");
        for (int i = 0; shown != null && i < shown.size(); i++) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(shown.getJSONArray(i).getString(0));
            column.setCaption(new LocaleString(shown.getJSONArray(i).getString(1)));
            columns.add(column);
        }
        DynamicObjectCollection data = new DynamicObjectCollection();
        for (int i = 0; i < list().getRowCount(); i++) {
            data.add(list().getReportModel().getRowData(i));
        }
        ReportExportInitializeEvent init = new ReportExportInitializeEvent(this);
        act(() -> {
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) p).exportInitialize(init);
                    ((AbstractReportFormPlugin) p).preProcessExportData(columns, data, new NumberFormatProvider());
                }
            }
            for (MergeColumnRule rule : init.getMergeColumnRules()) {
                record("export merge", rule.getMergeColumns() + " by " + rule.getGroupColumns());
            }
            record("export", header(columns) + " " + data.size() + " rows");
        });
    }

    private static String header(List<AbstractReportColumn> columns) {
        List<String> out = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            out.add(c.getCaption().getLocaleValue()
                    + (c instanceof ReportColumnGroup ? header(((ReportColumnGroup) c).getChildren()) : ""));
        }
        return out.toString();
    }
}
