package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Stand-in for the platform's list view: the rows of the list's entity in its list control
 * (billlistap), loaded on opening and on refresh through the plug-ins' list events, the selection
 * and focused row, the tree of a tree list, hyperlinks, and the lookup return of btnok. The form
 * metadata's "mainOrg" names the org field limited to the user's permitted orgs, and "columns" the
 * columns shown.
 */
public class ListView extends HostView {
    public static final String LIST_KEY = "billlistap";
    private final TreeListModel treeModel = new TreeListModel();
    private final List<Map<String, Object>> shownRows = new ArrayList<>();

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
        if (stored == null) {
            return new ListSelectedRow(pk);
        }
        ListSelectedRow row = new ListSelectedRow(stored.getPkValue(), stored.getString("number"), stored.getString("name"));
        row.setBillNo(stored.getString("billno"));
        return row;
    }

    /**
     * The focused row: the first selected, or the row whose hyperlink was clicked.
     */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    @Override
    protected void afterOpen() {
        refresh();
    }

    /**
     * The platform's list operations: refresh reloads the rows; new shows the bill form for a new row,
     * under the focused tree node (custom parameter tree_parent_id, the node's id as "value").
     */
    @Override
    public void invokeOperation(String operationKey) {
        super.invokeOperation(operationKey);
        if ("refresh".equals(operationKey)) {
            refresh();
        } else if ("new".equals(operationKey)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getEntityId());
            bill.setStatus(OperationStatus.ADDNEW);
            if (treeModel.getCurrentNodeId() != null) {
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("value", treeModel.getCurrentNodeId());
                bill.setCustomParam("tree_parent_id", node);
            }
            showForm(bill);
        }
    }

    /**
     * Loads the rows: setFilter (filter panel filters and the main org filter), then
     * beforeCreateListDataProvider (which may set the list control's filter or another provider), the
     * provider's rows under all these filters and the show parameter's, then packageData for each cell
     * of the columns shown.
     */
    public void refresh() {
        FormShowParameter parameter = getFormShowParameter();
        SetFilterEvent setFilter = new SetFilterEvent(this, new ArrayList<>(), mainOrgFilter());
        BeforeCreateListDataProviderArgs create = new BeforeCreateListDataProviderArgs(list());
        act(() -> {
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).setFilter(setFilter);
                }
            }
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(create);
                }
            }
            List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
            filters.add(setFilter.getMainOrgQFilter());
            filters.add(list().getFilter());
            if (parameter instanceof ListShowParameter) {
                filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
            }
            filters.removeIf(java.util.Objects::isNull);
            ListDataProvider provider = create.getListDataProvider() != null ? create.getListDataProvider() : new ListDataProvider();
            provider.setEntityName(getEntityId());
            provider.setQFilters(filters);
            JSONArray columns = getMeta().getJSONArray("columns");
            provider.setListFields(columns == null ? new ArrayList<>() : columns.toJavaList(String.class));
            shownRows.clear();
            for (DynamicObject row : provider.getData(0, -1)) {
                Map<String, Object> shown = new LinkedHashMap<>();
                shown.put("id", row.getPkValue());
                for (int i = 0; columns != null && i < columns.size(); i++) {
                    PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(columns.getString(i)), row, row.get(columns.getString(i)));
                    for (IFormPlugin p : getPlugins()) {
                        if (p instanceof AbstractListPlugin) {
                            ((AbstractListPlugin) p).packageData(cell);
                        }
                    }
                    shown.put(columns.getString(i), cell.getFormatValue());
                }
                shownRows.add(shown);
                record("list row", shown.toString());
            }
        });
    }

    /**
     * The user's permitted orgs on the org field the metadata names; none when the user may act for
     * all orgs.
     */
    private QFilter mainOrgFilter() {
        String orgField = getMeta().getString("mainOrg");
        HasPermOrgResult orgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        return orgField == null || orgs.hasAllOrgPerm() ? null : new QFilter(orgField, "in", orgs.getHasPermOrgs());
    }

    /**
     * The rows shown by the last load: id and the shown value of each column.
     */
    public List<Map<String, Object>> getShownRows() {
        return shownRows;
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
     * Clicks a row of the list: it becomes the focused row and the row click listeners are told.
     */
    public void rowClick(Object pk) {
        list().setFocusRow(row(pk));
        act(() -> {
            for (ListRowClickListener l : new ArrayList<>(list().getListRowClickListeners())) {
                l.listRowClick(new ListRowClickEvent(list()));
            }
        });
    }

    /**
     * The bill form listed.
     */
    public String getBillFormId() {
        return list().getBillFormId();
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
