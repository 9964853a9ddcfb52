package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Stand-in for the platform's list view: the rows of the list's entity in its list control
 * (billlistap), the selection and focused row, the tree of a tree list, hyperlinks, and the lookup
 * return of btnok.
 */
public class ListView extends HostView {
    public static final String LIST_KEY = "billlistap";
    private final TreeListModel treeModel = new TreeListModel();

    public ListView(FormShowParameter parameter, HostView parent) {
        super(parameter, parent);
    }

    @Override
    protected String controlType(String key) {
        return LIST_KEY.equals(key) ? "BillList" : super.controlType(key);
    }

    public ITreeListView getTreeListView() {
        return () -> treeModel;
    }

    private BillList list() {
        return (BillList) getControl(LIST_KEY);
    }

    private ListSelectedRow row(Object pk) {
        DynamicObject stored = DataStore.findById(getEntityId(), pk);
        return stored == null ? new ListSelectedRow(pk)
                : new ListSelectedRow(stored.getPkValue(), stored.getString("number"), stored.getString("name"));
    }

    /**
     * Selects rows of the list by primary key; the first becomes the focused row.
     */
    @Override
    public void select(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(row(pk));
        }
        list().setSelectedRows(rows);
        list().setFocusRow(rows.isEmpty() ? null : rows.get(0));
    }

    /**
     * Focuses a tree node of a tree list.
     */
    public void node(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
    }

    /**
     * Clicks the hyperlink of a field in a row: unless a plug-in cancels it, the row's bill opens.
     */
    public void link(String fieldName, Object pk) {
        list().setFocusRow(row(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list(), fieldName, 0));
        act(() -> {
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            }
            if (!args.isCancel()) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(getEntityId());
                bill.setPkId(pk);
                bill.setStatus(OperationStatus.EDIT);
                showForm(bill);
            }
        });
    }

    @Override
    protected void defaultClick(String key) {
        super.defaultClick(key);
        FormShowParameter parameter = getFormShowParameter();
        if ("btnok".equals(key) && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp()
                && !isClosed()) {
            returnDataToParent(list().getSelectedRows());
            close();
        }
    }

    /**
     * The selected rows, read from the list's entity.
     */
    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> rows = new ArrayList<>();
        for (ListSelectedRow r : list().getSelectedRows()) {
            DynamicObject stored = DataStore.findById(getEntityId(), r.getPrimaryKeyValue());
            if (stored != null) {
                rows.add(stored);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
