package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.HostView;
import kd.bos.mvc.bill.BillModel;

/**
 * Stand-in for the platform's entry grid: the rows selected in it (the first is the model's current
 * row), its row click listeners and the listeners of its hyperlink fields.
 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            ((BillModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), rows[0]);
        }
        ((HostView) getView()).setControlState(getKey(), "selected", java.util.Arrays.toString(rows));
    }

    /**
     * The entry's row was deleted (-1: all rows): it leaves the selection and the selected rows after
     * it move up one.
     */
    public void rowsDeleted(int row) {
        int[] kept = java.util.Arrays.stream(selectRows).filter(r -> row >= 0 && r != row).map(r -> r > row ? r - 1 : r).toArray();
        if (!java.util.Arrays.equals(kept, selectRows)) {
            selectRows = kept;
            ((HostView) getView()).setControlState(getKey(), "selected", java.util.Arrays.toString(kept));
        }
    }

    /**
     * The rows of the entry the grid shows.
     */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()));
    }

    /**
     * The data of an entry grid.
     */
    public static class EntryData {
        private final kd.bos.dataentity.entity.DynamicObjectCollection rows;

        EntryData(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
            this.rows = rows;
        }

        public kd.bos.dataentity.entity.DynamicObject[] getDataEntitys() {
            return rows.toArray(new kd.bos.dataentity.entity.DynamicObject[0]);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /**
     * Adds a listener of the cells packaged for display; the front end that renders the grid calls it,
     * which this host does not do.
     */
    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /**
     * Colours cells: kept in the view's control state as "row.field" of the grid with the colour.
     */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle style : styles) {
            ((HostView) getView()).setControlState(getKey() + "[" + style.getRow() + "]." + style.getFieldKey(),
                    "foreColor", style.getForeColor());
        }
    }

    /**
     * Shows the page of rows (from 1), kept in the view's control state.
     */
    public void setPageIndex(int pageIndex) {
        ((HostView) getView()).setControlState(getKey(), "pageIndex", pageIndex);
    }
}
