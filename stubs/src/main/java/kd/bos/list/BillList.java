package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's list control: the rows the user selected, the focused row, the list's
 * entity and the filter a plug-in sets on it.
 */
public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    private QFilter filter;
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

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

    /**
     * The primary key of the focused row, null without one.
     */
    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    /**
     * Listens to clicks on the list's rows.
     */
    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return rowClickListeners;
    }

    public String getEntityId() {
        return getView().getEntityId();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    /**
     * The bill form listed: the show parameter's, else the list's entity.
     */
    public String getBillFormId() {
        String billFormId = getView().getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getView().getFormShowParameter()).getBillFormId() : null;
        return billFormId != null ? billFormId : getEntityId();
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /**
     * Reloads the rows of the list.
     */
    public void refreshData() {
        ((ListView) getView()).refresh();
    }
}
