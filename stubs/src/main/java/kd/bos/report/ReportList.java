package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.control.EntryGrid;

/**
 * Stand-in for the platform's report list control: the rows of the last query, the rows selected
 * and the hyperlink listeners (as an entry grid's).
 */
public class ReportList extends EntryGrid {
    private final List<DynamicObject> rows = new ArrayList<>();

    /**
     * Shows the rows of a query (the host's part).
     */
    public void setRows(List<DynamicObject> shown) {
        rows.clear();
        rows.addAll(shown);
    }

    /**
     * The number of rows shown (the host's part).
     */
    public int getRowCount() {
        return rows.size();
    }

    public Model getReportModel() {
        return new Model();
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    /**
     * The columns among these, those of the groups included.
     */
    public List<ReportColumn> getReportColumnList(List<AbstractReportColumn> columns) {
        List<ReportColumn> out = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                out.addAll(getReportColumnList(((ReportColumnGroup) c).getChildren()));
            } else if (c instanceof ReportColumn) {
                out.add((ReportColumn) c);
            }
        }
        return out;
    }

    /**
     * The report's data: a row by its index.
     */
    public class Model {
        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }
    }

    /**
     * The state of the list: the indexes of the rows selected.
     */
    public class EntryState {
        public int[] getSelectedRows() {
            return getSelectRows();
        }
    }
}
