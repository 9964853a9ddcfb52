package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's list control: the rows the user selected and the focused row.
 */
public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public void setFocusRow(ListSelectedRow focusRow) {
        this.focusRow = focusRow;
    }
}
