package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

/**
 * The host stand-in's form view: it opens a form with the plug-ins its metadata names (resource
 * forms.json: form id to plug-ins, entity and control types), keeps field values, control state and the
 * page cache, records what the plug-ins show, and applies the user's actions.
 */
public class HostView implements IFormView {
    private static int pageCount;

    private final String formId;
    private final JSONObject meta;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final BillModel model;
    private final FormShowParameter parameter;
    private final HostView parent;
    private final String pageId;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> state = new LinkedHashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    private final Map<String, Object[]> confirms = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> records = new ArrayList<>();
    private int taken;
    private boolean closed;
    private boolean opened;
    private Object returnData;

    public HostView(FormShowParameter parameter, HostView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.formId = parameter.getFormId();
        this.meta = Host.formMetadata(formId);
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : formId + "-" + (++pageCount);
        parameter.setPageId(pageId);
        this.model = new BillModel(this, getEntityId(), meta.getJSONObject("fields"));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null ? null : DataStore.findById(getEntityId(), pk);
        if (stored != null) {
            model.setDataEntity(stored);
        }
        JSONArray pluginNames = meta.getJSONArray("plugins");
        for (int i = 0; pluginNames != null && i < pluginNames.size(); i++) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(pluginNames.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + pluginNames.getString(i), e);
            }
        }
    }

    /**
     * Opens the form the way the host does; false when preOpenForm refused it.
     */
    public boolean open() {
        return open(true);
    }

    /**
     * Opens the form without preOpenForm: where tests begin, behind the licence gate.
     */
    public void openBehindGate() {
        open(false);
    }

    /**
     * A business exception thrown while the form opens is shown; one thrown before the form is shown
     * (initialize, registerListener, preOpenForm) keeps it from opening.
     */
    private boolean open(boolean withPreOpen) {
        EventObject e = new EventObject(this);
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(parameter);
        boolean shown = act(() -> {
            for (IFormPlugin p : plugins) {
                p.initialize();
            }
            for (IFormPlugin p : plugins) {
                p.registerListener(e);
            }
            for (int i = 0; withPreOpen && i < plugins.size(); i++) {
                plugins.get(i).preOpenForm(args);
            }
        });
        if (!shown || args.isCancel()) {
            closed = true;
            if (args.isCancel()) {
                record("refused", args.getCancelMessage());
            }
            return false;
        }
        opened = true;
        act(() -> {
            LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
            for (IFormPlugin p : plugins) {
                p.loadCustomControlMetas(metas);
            }
            for (Map<String, Object> item : metas.getItems()) {
                record("metas", item.get("id") + " " + describe((List<?>) item.get("items"), true));
            }
            load();
            afterOpen();
        });
        return true;
    }

    /**
     * The controls added at run time, shortly: named panels with their items, and the items of a named
     * panel, e.g. img1「IMG-1」[group1「封面(1张)」[card1, card2]].
     */
    @SuppressWarnings("unchecked")
    private static String describe(List<?> items, boolean parentNamed) {
        StringBuilder out = new StringBuilder();
        for (Object o : items == null ? new ArrayList<>() : items) {
            Map<String, Object> item = (Map<String, Object>) o;
            boolean named = item.get("name") != null && item.get("items") != null;
            if (named || parentNamed) {
                out.append(out.length() == 0 ? "" : ", ").append(item.get("id"));
                if (named) {
                    out.append("「").append(item.get("name")).append("」[")
                            .append(describe((List<?>) item.get("items"), true)).append("]");
                }
            }
        }
        return out.toString();
    }

    /**
     * Gives the page its data: a new object through afterCreateNewData (model events held back), then
     * the binding events; on opening and on refresh.
     */
    private void load() {
        EventObject e = new EventObject(this);
        if (!model.getDataEntity().getDataEntityState().getFromDatabase()) {
            model.beginInit();
            try {
                for (IFormPlugin p : plugins) {
                    p.afterCreateNewData(new EventObject(model));
                }
            } finally {
                model.endInit();
            }
        }
        for (IFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /**
     * What the page does once open, after afterBindData.
     */
    protected void afterOpen() {
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public String getFormId() {
        return formId;
    }

    // ---- what the user does

    /**
     * beforeClick (which may cancel), click, then the operation the metadata binds to the control.
     */
    public void click(String key) {
        Control control = getControl(key);
        act(() -> {
            BeforeClickEvent before = new BeforeClickEvent(control);
            for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                l.beforeClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                l.click(new EventObject(control));
            }
            defaultClick(key);
        });
    }

    protected void defaultClick(String key) {
        String op = meta.getJSONObject("ops") == null ? null : meta.getJSONObject("ops").getString(key);
        if (op != null) {
            invokeOperation(op);
        }
    }

    /**
     * beforeItemClick (which may cancel), itemClick, then the operation the metadata binds to the item.
     */
    public void itemClick(String key) {
        act(() -> {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, key, key);
            for (IFormPlugin p : plugins) {
                if (p instanceof ItemClickListener) {
                    ((ItemClickListener) p).beforeItemClick(before);
                }
            }
            if (before.isCancel()) {
                return;
            }
            for (IFormPlugin p : plugins) {
                if (p instanceof ItemClickListener) {
                    ((ItemClickListener) p).itemClick(new ItemClickEvent(this, key, key));
                }
            }
            defaultClick(key);
        });
    }

    /**
     * Runs an operation as the user does from a toolbar: a business exception is shown, not thrown.
     */
    public void op(String operationKey) {
        act(() -> invokeOperation(operationKey));
    }

    /**
     * Offers the rows of a reference field's entity that pass the filters its listeners add.
     */
    public List<Object> f7(String key) {
        BasedataEdit edit = (BasedataEdit) getControl(key);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit);
        List<Object> offered = new ArrayList<>();
        act(() -> {
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(evt);
            }
            if (evt.isCancel()) {
                record("f7", key + " cancelled");
                return;
            }
            JSONObject field = meta.getJSONObject("fields") == null ? null : meta.getJSONObject("fields").getJSONObject(key);
            String ref = field == null ? key : field.getString("ref");
            QFilter[] filters = evt.getCustomQFilters().toArray(new QFilter[0]);
            for (DynamicObject row : DataStore.rows(ref)) {
                if (QFilter.testAll(filters, row)) {
                    offered.add(row.getPkValue());
                }
            }
            record("f7", key + " offers " + offered);
        });
        return offered;
    }

    /**
     * Selects a page of a tab control.
     */
    public void selectTab(String tabKey, String page) {
        act(() -> ((Tab) getControl(tabKey)).select(page));
    }

    /**
     * Types the text into a search box and presses enter.
     */
    public void search(String key, String text) {
        act(() -> ((Search) getControl(key)).enter(text));
    }

    /**
     * Clicks the hyperlink of a field in an entry row (the entry the metadata gives the field).
     */
    public void hyperLink(String fieldName, int row) {
        JSONObject field = meta.getJSONObject("fields") == null ? null : meta.getJSONObject("fields").getJSONObject(fieldName);
        EntryGrid grid = (EntryGrid) getControl(field == null ? null : field.getString("entry"));
        act(() -> {
            for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
                l.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
            }
        });
    }

    /**
     * Selects entry rows (the first becomes the current row) and fires the row click.
     */
    public void selectEntryRows(String entryKey, int... rows) {
        EntryGrid grid = (EntryGrid) getControl(entryKey);
        act(() -> {
            grid.selectRows(rows);
            for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
                l.entryRowClick(new RowClickEvent(grid, rows.length == 0 ? -1 : rows[0]));
            }
        });
    }

    /**
     * Entry rows were deleted (row -1: all of them): the grid showing the entry, if the page has
     * it, drops them from its selection.
     */
    public void entryRowsDeleted(String entryKey, int row) {
        if (controls.get(entryKey) instanceof EntryGrid) {
            ((EntryGrid) controls.get(entryKey)).rowsDeleted(row);
        }
    }

    public void setValue(String key, Object value) {
        act(() -> model.setValue(key, value));
    }

    public void setValue(String key, Object value, int row) {
        act(() -> model.setValue(key, value, row));
    }

    /**
     * Selects list rows by primary key in every list control of the form.
     */
    public void select(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        JSONObject types = meta.getJSONObject("controls");
        for (String key : types == null ? new java.util.HashSet<String>() : types.keySet()) {
            Control c = getControl(key);
            if (c instanceof BillList) {
                ((BillList) c).setSelectedRows(rows);
            }
        }
    }

    /**
     * Uploads the files (URLs of the file service) on a control, or on a toolbar item named
     * "toolbar.item" (the item is the event's callback key), firing beforeUpload (the picked file
     * names), upload and afterUpload.
     */
    public void upload(String key, Object... urls) {
        String item = key.contains(".") ? key.substring(key.indexOf('.') + 1) : null;
        Button button = (Button) getControl(item == null ? key : key.substring(0, key.indexOf('.')));
        List<Map<String, Object>> picked = new ArrayList<>();
        for (Object url : urls) {
            Map<String, Object> info = new HashMap<>();
            info.put("name", url.toString().substring(url.toString().lastIndexOf('/') + 1));
            picked.add(info);
        }
        act(() -> {
            for (UploadListener l : new ArrayList<>(button.getUploadListeners())) {
                l.beforeUpload(new kd.bos.form.control.events.BeforeUploadEvent(button, picked));
            }
            for (UploadListener l : new ArrayList<>(button.getUploadListeners())) {
                l.upload(new UploadEvent(button, urls, item));
            }
            for (UploadListener l : new ArrayList<>(button.getUploadListeners())) {
                l.afterUpload(new UploadEvent(button, urls, item));
            }
        });
    }

    /**
     * A custom control (the scanner, the file tree, ...) sends an event to the page's plug-ins.
     */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs evt = new kd.bos.form.events.CustomEventArgs(getControl(key), key, eventName, eventArgs);
        act(() -> {
            for (IFormPlugin p : plugins) {
                p.customEvent(evt);
            }
        });
    }

    /**
     * One tick of a started progress bar: its listeners give the progress, which is kept as "percent".
     */
    public void progress(String key) {
        kd.bos.form.control.ProgressBar bar = getControl(key);
        if (!Boolean.TRUE.equals(getControlState(key, "running"))) {
            return;
        }
        kd.bos.form.control.events.ProgressEvent evt = new kd.bos.form.control.events.ProgressEvent(bar);
        act(() -> {
            for (kd.bos.form.control.events.ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
                l.onProgress(evt);
            }
            setControlState(key, "percent", evt.getProgress());
        });
    }

    /**
     * Imports rows (field key to value) into the form's entity through the import plug-ins its metadata
     * names ("import"), as an import of a file does.
     */
    public void importData(JSONArray rows) {
        JSONArray names = meta.getJSONArray("import");
        act(() -> {
            for (int i = 0; names != null && i < names.size(); i++) {
                List<ImportBillData> data = new ArrayList<>();
                for (int r = 0; r < rows.size(); r++) {
                    data.add(new ImportBillData((JSONObject) rows.getJSONObject(r).clone(), r + 1));
                }
                ImportLogger logger = new ImportLogger();
                try {
                    BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                    ApiResult result = plugin.importData(getEntityId(), data, logger);
                    logger.getLogs().forEach(l -> record("import log", l));
                    record("imported", JSONObject.toJSONString(result.getData()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create import plug-in " + names.getString(i), e);
                }
            }
        });
    }

    /**
     * Answers a confirm the page showed.
     */
    public void confirm(String callBackId, MessageBoxResult result) {
        Object[] shown = confirms.remove(callBackId);
        if (shown == null) {
            throw new IllegalStateException("no confirm " + callBackId + " is open");
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) shown[0];
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBackId, result, (String) shown[1]);
        act(() -> {
            for (IFormPlugin p : listener.getPlugin() != null ? java.util.Collections.singletonList(listener.getPlugin()) : plugins) {
                p.confirmCallBack(evt);
            }
        });
    }

    /**
     * A form this page showed comes back with data.
     */
    public void closed(String actionId, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, actionId, data);
        IFormPlugin target = null;
        for (FormShowParameter p : shownForms) {
            CloseCallBack cb = p.getCloseCallBack();
            if (cb != null && actionId.equals(cb.getActionId())) {
                target = cb.getPlugin();
            }
        }
        IFormPlugin only = target;
        act(() -> {
            for (IFormPlugin p : only != null ? java.util.Collections.singletonList(only) : plugins) {
                p.closedCallBack(evt);
            }
        });
    }

    /**
     * The view of a form this page showed, made with this page as parent (not yet opened). Data
     * entities among its custom parameters arrive as JSON objects, as the platform serializes them.
     */
    public HostView child(FormShowParameter shown) {
        for (Map.Entry<String, Object> e : shown.getCustomParams().entrySet()) {
            if (e.getValue() instanceof DynamicObject) {
                e.setValue(JSONObject.parseObject(JSONObject.toJSONString(((DynamicObject) e.getValue()).getValues())));
            }
        }
        return Host.view(shown, this);
    }

    /**
     * Runs plug-in events the way the host does: a business exception is shown on the page; false then.
     */
    protected boolean act(Runnable action) {
        try {
            action.run();
            return true;
        } catch (KDException e) {
            record("exception", e.getMessage());
            return false;
        }
    }

    // ---- what the host shows

    public void record(String kind, String text) {
        records.add(kind + ": " + text);
    }

    protected JSONObject getMeta() {
        return meta;
    }

    public List<String> getRecords() {
        return records;
    }

    /**
     * The records made since the last call.
     */
    public List<String> takeRecords() {
        List<String> out = new ArrayList<>(records.subList(taken, records.size()));
        taken = records.size();
        return out;
    }

    public boolean hasRecord(String kind, String text) {
        return records.contains(kind + ": " + text);
    }

    public void setControlState(String key, String property, Object value) {
        state.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(property, value);
        record(property, key + "=" + value);
    }

    public Object getControlState(String key, String property) {
        Map<String, Object> s = state.get(key);
        return s == null ? null : s.get(property);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Whether the form has opened (and so takes the user's actions).
     */
    public boolean isOpen() {
        return opened;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    public void addItemClickListener(String toolbarKey, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(toolbarKey, k -> new ArrayList<>()).add(listener);
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            if (controlType(key) == null) {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                for (IFormPlugin p : plugins) {
                    p.onGetControl(args);
                }
                c = args.getControl();
            }
            if (c == null) {
                c = Host.newControl(controlType(key));
                c.bind(key, this);
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    protected String controlType(String key) {
        JSONObject types = meta.getJSONObject("controls");
        return types == null ? null : types.getString(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public PageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            setControlState(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            setControlState(key, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            setControlState(key + "[" + row + "]", "enable", enable);
        }
    }

    @Override
    public String getEntityId() {
        return meta.getString("entity") != null ? meta.getString("entity") : parameter.getIdentifyFormId();
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip", msg);
    }

    @Override
    public void showTipNotification(String msg, int delay) {
        record("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success", msg);
    }

    @Override
    public void showMessage(String msg) {
        record("message", msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        record("message", msg + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        metadata.forEach((property, value) -> setControlState(key, property, value));
    }

    @Override
    public void download(String url) {
        record("download", url);
    }

    @Override
    public void updateView(String key) {
        record("updated", key);
    }

    @Override
    public void updateView() {
        record("updated", "page");
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        record("preview", JSONObject.toJSONString(attachment));
    }

    @Override
    public void openUrl(String url) {
        record("url", url);
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        record("error", msg + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        confirms.put(listener.getCallBackId(), new Object[]{listener, customValue});
        record("confirm", listener.getCallBackId() + " " + msg + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        record("message", msg);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
        record("form", shown.toString());
    }

    /**
     * beforeDoOperation (which may cancel), the operation (entry rows, or the operation runner over the
     * data entities, whose errors are shown), then afterDoOperation.
     */
    @Override
    public void invokeOperation(String operationKey) {
        record("operation", operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operationKey));
        for (IFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record("cancelled", operationKey);
            return;
        }
        boolean success = true;
        String entry = meta.getString("entry") != null ? meta.getString("entry") : "entryentity";
        if ("newentry".equals(operationKey)) {
            model.createNewEntryRow(entry);
        } else if ("deleteentry".equals(operationKey)) {
            int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                model.deleteEntryRow(entry, rows[i]);
            }
        } else if ("close".equals(operationKey)) {
            close();
            return;
        } else if ("refresh".equals(operationKey)) {
            if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
                model.setDataEntity(DataStore.findById(getEntityId(), model.getDataEntity().getPkValue()));
            } else if (meta.getString("type") == null) {
                // a form's new data starts anew, as on reopening; a list or report keeps its filter fields
                model.newDataEntity(getEntityId());
            }
            load();
        } else {
            JSONObject ops = meta.getJSONObject("operations");
            JSONArray opPlugins = ops == null ? null : ops.getJSONArray(operationKey);
            List<String> names = opPlugins == null ? new ArrayList<>() : opPlugins.toJavaList(String.class);
            for (String error : HostOperation.execute(operationKey, names, operationData(), opPlugins != null)) {
                record("error", error);
                success = false;
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operationKey, new OperationResult(success));
        for (IFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
    }

    /**
     * The data entities an operation acts on: the page's own; none on a dynamic form (metadata
     * "dynamic"), whose operations only reach the plug-ins.
     */
    protected DynamicObject[] operationData() {
        if (meta.getBooleanValue("dynamic")) {
            return new DynamicObject[0];
        }
        return new DynamicObject[]{model.getDataEntity()};
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returned", JSONObject.toJSONString(data));
    }

    /**
     * Closes the page unless a plug-in's beforeClosed cancels; a parent that showed it with a close
     * callback gets the returned data.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            record("close cancelled", formId);
            return;
        }
        closed = true;
        record("closed", formId);
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.closed(cb.getActionId(), returnData);
        }
    }
}
