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

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;

/**
 * The host's part, standing in for the platform that loads the plug-ins:
 * Host [--data seed.json] PLUGIN_CLASS ACTION...
 * loads the seed, opens the plug-in's form the way the host does, applies the actions in order and
 * after each prints what the view recorded and which rows changed. Actions: open, param:k=v (before
 * open), set:field=value, item:key, click:key, select:id,..., confirm:callbackId=Yes|No,
 * closed:actionId=json, upload:key=path.
 */
public class Host {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.list.", "kd.bos.form.container.",
            "kd.bos.form.field.", "kd.bos.ext.form.control."};
    private static JSONObject forms;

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
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formIdOf(args[i++]));
        HostView view = null;
        for (; i < args.length; i++) {
            String action = args[i];
            String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
            String name = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
            if ("param".equals(name)) {
                parameter.setCustomParam(before(arg), after(arg));
                continue;
            }
            if (view == null) {
                view = new HostView(parameter, null);
            }
            System.out.println("> " + action);
            if ("open".equals(name)) {
                view.open();
            } else if (view.isClosed()) {
                System.out.println("  (the page is closed)");
            } else {
                apply(view, name, arg);
            }
            for (String r : view.takeRecords()) {
                System.out.println("  " + r);
            }
            for (String c : DataStore.takeChanges()) {
                System.out.println("  row " + c);
            }
        }
    }

    private static void apply(HostView view, String name, String arg) throws IOException {
        switch (name) {
            case "set":
                view.setValue(before(arg), after(arg));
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
                view.closed(before(arg), JSON.parse(after(arg)));
                break;
            case "upload":
                view.upload(before(arg), storeFile(Paths.get(after(arg))));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + name);
        }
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
     * The form whose metadata names this plug-in class; a form of the class's simple name with this
     * plug-in alone when none does.
     */
    public static String formIdOf(String pluginClass) {
        formMetadata("");
        for (String formId : forms.keySet()) {
            JSONArray plugins = forms.getJSONObject(formId).getJSONArray("plugins");
            if (plugins != null && plugins.contains(pluginClass)) {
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

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
