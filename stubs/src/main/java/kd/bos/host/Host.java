package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;

/**
 * The host's part, standing in for the platform that loads the plug-ins:
 * Host [--data seed.json] PLUGIN_CLASS ACTION...
 * loads the seed, opens the plug-in's form the way the host does, applies the actions in order and
 * after each prints what the view recorded and which rows changed. Actions: open, param:k=v (before
 * open; pkId opens a stored row, lookUp=true a list as a picker, k[]=1,2 gives a list of ids), set:field=value, set:field[row]=value,
 * item:key, click:key, op:key, select:id,..., row:entry=i,j, link:field=id (a list row; on a form
 * link:field=row, an entry row), listrow:id (a list row clicked), node:id, f7:key, tab:tabKey=page, search:key=text,
 * confirm:callbackId=Yes|No, closed:actionId=json ([id,...] from a list picker), child (the last form the
 * page showed opens and takes the actions until it closes), back (the actions go to the parent), upload:key=path (upload:toolbar.item=path for a
 * toolbar item), event:control/eventName=args (a custom control's event), progress:key (a tick of a
 * progress bar), import:path (a JSON array of rows imported through the form's import plug-ins),
 * task:json (a scheduled task run with the parameters), dispatch:method=json (a method of an imc/bds
 * service called through the dispatch); an open API plug-in takes api:json (doCustomService called with
 * the request).
 * The replacements of outside
 * servers run on 127.0.0.1 while Host runs.
 */
public class Host {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.list.", "kd.bos.form.container.",
            "kd.bos.form.field.", "kd.bos.ext.form.control.", "kd.bos.form.cardentry.", "kd.bos.report."};
    private static JSONObject forms;
    private static final kd.bos.host.outside.OutsideServer[] OUTSIDE = {kd.bos.host.outside.K2ImagePlatform.INSTANCE,
            kd.bos.host.outside.ErpImagePlatform.INSTANCE, kd.bos.host.outside.EasInnerTax.INSTANCE,
            kd.bos.host.outside.DkwsServer.INSTANCE, kd.bos.host.outside.MigrationSourceServer.INSTANCE,
            kd.bos.host.outside.SdjServer.INSTANCE, kd.bos.host.outside.MatchNotifyServer.INSTANCE,
            kd.bos.host.outside.SmsGateway.INSTANCE, kd.bos.host.outside.FileServer.INSTANCE};

    public static void main(String[] args) throws IOException {
        int i = 0;
        if (args.length > 1 && "--data".equals(args[0])) {
            DataStore.loadSeed(Paths.get(args[1]));
            i = 2;
        }
        if (args.length <= i) {
            System.err.println("usage: Host [--data seed.json] PLUGIN_CLASS ACTION...");
            System.exit(2);
        }
        for (kd.bos.host.outside.OutsideServer server : OUTSIDE) {
            server.start();
        }
        DataStore.takeChanges();
        try {
            run(args, i);
        } finally {
            for (kd.bos.host.outside.OutsideServer server : OUTSIDE) {
                server.stop();
            }
        }
    }

    private static void run(String[] args, int i) throws IOException {
        if (isApi(args[i])) {
            runApi(args, i);
            return;
        }
        String pluginClass = args[i];
        String formId = formIdOf(args[i++]);
        FormShowParameter parameter = "list".equals(formMetadata(formId).getString("type"))
                ? new kd.bos.list.ListShowParameter() : new kd.bos.bill.BillShowParameter();
        parameter.setFormId(formId);
        HostView view = null;
        for (; i < args.length; i++) {
            String action = args[i];
            String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
            String name = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
            if ("param".equals(name)) {
                if ("pkId".equals(before(arg)) && parameter instanceof kd.bos.bill.BillShowParameter) {
                    ((kd.bos.bill.BillShowParameter) parameter).setPkId(DataStore.toId(after(arg)));
                    ((kd.bos.bill.BillShowParameter) parameter).setStatus(kd.bos.bill.OperationStatus.EDIT);
                } else if ("lookUp".equals(before(arg)) && parameter instanceof kd.bos.list.ListShowParameter) {
                    ((kd.bos.list.ListShowParameter) parameter).setLookUp(Boolean.parseBoolean(after(arg)));
                } else if (before(arg).endsWith("[]")) {
                    parameter.setCustomParam(before(arg).substring(0, before(arg).length() - 2),
                            java.util.Arrays.stream(after(arg).split(",")).map(DataStore::toId).collect(java.util.stream.Collectors.toList()));
                } else {
                    parameter.setCustomParam(before(arg), after(arg));
                }
                continue;
            }
            if ("task".equals(name) || "dispatch".equals(name)) {
                System.out.println("> " + action);
                System.out.println("  result " + JSON.toJSONString(runService(pluginClass, name, arg)));
                printChanges();
                continue;
            }
            if (view == null) {
                view = view(parameter, null);
            }
            view = act(view, action);
        }
    }

    /**
     * Applies one page action the way the user does and prints what each page of the run recorded and
     * which rows changed; gives the page the next actions go to: the form opened by child, the parent
     * after back, or the parent once this page has closed. A page acts only once it is open.
     */
    public static HostView act(HostView view, String action) throws IOException {
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        String name = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        System.out.println("> " + action);
        HostView next = view;
        if ("open".equals(name)) {
            view.open();
        } else if (view.isClosed()) {
            System.out.println("  (the page is closed)");
        } else if (!view.isOpen()) {
            System.out.println("  (the page is not open)");
        } else if ("child".equals(name)) {
            List<FormShowParameter> shown = view.getShownForms();
            if (shown.isEmpty()) {
                System.out.println("  (the page showed no form)");
            } else {
                next = view.child(shown.get(shown.size() - 1));
                next.open();
            }
        } else if ("back".equals(name)) {
            next = view.getParentView() == null ? view : (HostView) view.getParentView();
        } else {
            apply(view, name, arg);
        }
        for (HostView v = next; v != null; v = (HostView) v.getParentView()) {
            for (String r : v.takeRecords()) {
                System.out.println("  " + (v == next ? "" : "[" + v.getFormId() + "] ") + r);
            }
        }
        printChanges();
        while (next.isClosed() && next.getParentView() != null) {
            next = (HostView) next.getParentView();
        }
        return next;
    }

    /**
     * Prints the rows the last action changed.
     */
    private static void printChanges() {
        for (String c : DataStore.takeChanges()) {
            System.out.println("  row " + c);
        }
    }

    private static boolean isApi(String pluginClass) {
        try {
            return IBillWebApiPlugin.class.isAssignableFrom(Class.forName(pluginClass));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs an open API plug-in: each api:json action calls it with the request and prints its result and
     * the rows changed.
     */
    private static void runApi(String[] args, int i) {
        String pluginClass = args[i++];
        for (; i < args.length; i++) {
            System.out.println("> " + args[i]);
            if (!args[i].startsWith("api:")) {
                throw new IllegalArgumentException("an open API takes api:json actions, not " + args[i]);
            }
            System.out.println("  result: " + JSON.toJSONString(api(pluginClass, args[i].substring(4))));
            printChanges();
        }
    }

    /**
     * Calls the open API plug-in with the request (JSON), as the host does for a registered API.
     */
    public static ApiResult api(String pluginClass, String request) {
        try {
            IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            return plugin.doCustomService(JSON.parseObject(request));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create open API " + pluginClass, e);
        }
    }

    private static void apply(HostView view, String name, String arg) throws IOException {
        switch (name) {
            case "set":
                String field = before(arg);
                if (field.endsWith("]")) {
                    int open = field.indexOf('[');
                    view.setValue(field.substring(0, open), after(arg), Integer.parseInt(field.substring(open + 1, field.length() - 1)));
                } else {
                    view.setValue(field, after(arg));
                }
                break;
            case "op":
                view.op(arg);
                break;
            case "f7":
                view.f7(arg);
                break;
            case "row":
                view.selectEntryRows(before(arg), java.util.Arrays.stream(after(arg).split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "link":
                if (view instanceof kd.bos.mvc.list.ListView) {
                    ((kd.bos.mvc.list.ListView) view).link(before(arg), DataStore.toId(after(arg)));
                } else {
                    view.hyperLink(before(arg), Integer.parseInt(after(arg)));
                }
                break;
            case "tab":
                view.selectTab(before(arg), after(arg));
                break;
            case "search":
                view.search(before(arg), after(arg));
                break;
            case "listrow":
                ((kd.bos.mvc.list.ListView) view).rowClick(DataStore.toId(arg));
                break;
            case "node":
                ((kd.bos.mvc.list.ListView) view).node(arg);
                break;
            case "item":
                view.itemClick(arg);
                break;
            case "click":
                view.click(arg);
                break;
            case "select":
                view.select(java.util.Arrays.stream(arg.split(",")).map(DataStore::toId).toArray());
                break;
            case "confirm":
                view.confirm(before(arg), MessageBoxResult.valueOf(after(arg)));
                break;
            case "closed":
                view.closed(before(arg), returned(view, before(arg), JSON.parse(after(arg))));
                break;
            case "upload":
                view.upload(before(arg), storeFile(Paths.get(after(arg))));
                break;
            case "event":
                // event:control/eventName=args
                view.customEvent(before(arg).substring(0, before(arg).indexOf('/')),
                        before(arg).substring(before(arg).indexOf('/') + 1), after(arg));
                break;
            case "progress":
                view.progress(arg);
                break;
            case "import":
                view.importData(JSON.parseArray(new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8)));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + name);
        }
    }

    /**
     * The data a form shown under the callback returns: a list of ids from a list (a picker) comes back
     * as the selected rows of that list, as the host returns a picker's choice.
     */
    private static Object returned(HostView view, String actionId, Object data) {
        for (FormShowParameter shown : view.getShownForms()) {
            if (shown instanceof kd.bos.list.ListShowParameter && data instanceof List && shown.getCloseCallBack() != null
                    && actionId.equals(shown.getCloseCallBack().getActionId())) {
                kd.bos.mvc.list.ListView picker = (kd.bos.mvc.list.ListView) view(shown, view);
                picker.select(((List<?>) data).stream().map(DataStore::toId).toArray());
                return ((kd.bos.list.BillList) picker.getControl(kd.bos.mvc.list.ListView.LIST_KEY)).getSelectedRows();
            }
        }
        return data;
    }

    /**
     * task:json runs the scheduled task class with the JSON parameters, as the scheduler does;
     * dispatch:method=json (or dispatch:method, no argument) calls the method of the imc/bds service of the
     * class's simple name through DispatchServiceHelper, with the parsed JSON as its argument.
     */
    private static Object runService(String pluginClass, String name, String arg) {
        try {
            if ("task".equals(name)) {
                Object task = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                ((kd.bos.schedule.executor.AbstractTask) task).execute(kd.bos.context.RequestContext.get(),
                        arg.isEmpty() ? new JSONObject() : JSON.parseObject(arg));
                return "done";
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String service = pluginClass.substring(pluginClass.lastIndexOf('.') + 1);
        Object[] args = arg.contains("=") ? new Object[]{JSON.parse(after(arg))} : new Object[0];
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("imc", "bds", service, before(arg), args);
    }

    /**
     * The view of a form: a list view for a list shown or a form whose metadata type is "list", a report view for "report".
     */
    public static HostView view(FormShowParameter parameter, HostView parent) {
        String type = formMetadata(parameter.getFormId()).getString("type");
        return "list".equals(type) || parameter instanceof kd.bos.list.ListShowParameter ? new kd.bos.mvc.list.ListView(parameter, parent)
                : "report".equals(type) ? new kd.bos.mvc.report.ReportView(parameter, parent) : new HostView(parameter, parent);
    }

    /**
     * Puts a file of this machine into the attachment file service, as an upload does, and gives its URL.
     */
    public static String storeFile(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return FileServiceFactory.getAttachmentFileService().upload("upload/" + System.nanoTime() + "/" + file.getFileName(), in);
        }
    }

    private static String before(String arg) {
        int eq = arg.indexOf('=');
        return eq < 0 ? arg : arg.substring(0, eq);
    }

    private static String after(String arg) {
        int eq = arg.indexOf('=');
        return eq < 0 ? "" : arg.substring(eq + 1);
    }

    /**
     * The metadata of a form (resource forms.json: form id to plugins, entity and controls), empty when
     * the form is not described.
     */
    public static synchronized JSONObject formMetadata(String formId) {
        if (forms == null) {
            forms = new JSONObject();
            try (InputStream in = Host.class.getClassLoader().getResourceAsStream("forms.json")) {
                if (in != null) {
                    forms = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        JSONObject meta = forms.getJSONObject(formId);
        return meta == null ? new JSONObject() : meta;
    }

    /**
     * The form whose metadata names this plug-in class among its plug-ins, its import plug-ins or its
     * operations' plug-ins; a form of the class's simple name with this plug-in alone when none does.
     */
    public static String formIdOf(String pluginClass) {
        formMetadata("");
        for (String formId : forms.keySet()) {
            JSONObject meta = forms.getJSONObject(formId);
            JSONArray plugins = meta.getJSONArray("plugins");
            boolean inOperations = meta.getJSONObject("operations") != null
                    && meta.getJSONObject("operations").values().stream().anyMatch(ops -> ((JSONArray) ops).contains(pluginClass));
            JSONArray imports = meta.getJSONArray("import");
            if (plugins != null && plugins.contains(pluginClass) || imports != null && imports.contains(pluginClass) || inOperations) {
                return formId;
            }
        }
        String formId = pluginClass.substring(pluginClass.lastIndexOf('.') + 1);
        JSONObject meta = new JSONObject();
        List<String> plugins = new ArrayList<>();
        plugins.add(pluginClass);
        meta.put("plugins", plugins);
        forms.put(formId, meta);
        return formId;
    }

    static Control newControl(String type) {
        if (type == null) {
            return new Control();
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no control type " + type);
    }

    /**
     * All bytes of the stream.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
