package kd.imc.bds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * Test support: a clean store and cache, and pages opened the way the host does, behind the licence gate.
 */
public final class Pages {
    private Pages() {
    }

    public static void reset(String seedJson) {
        DataStore.clear();
        CacheFactory.getCommonCacheFactory().getSharedCache().clear();
        ImcConfigUtil.removeCache("bds_config");
        if (seedJson != null) {
            DataStore.loadSeed(seedJson);
        }
    }

    /**
     * A clean store laid as the README's example seed examples/NAME.json lays it.
     */
    public static void resetExample(String name) throws IOException {
        reset(new String(Files.readAllBytes(Paths.get("examples/" + name + ".json")), StandardCharsets.UTF_8));
    }

    /**
     * Opens a form (a stored row when pk is given) or a list with the custom parameters, after preOpenForm.
     */
    public static HostView open(String formId, Object pk, Map<String, Object> params) {
        FormShowParameter parameter;
        if ("list".equals(Host.formMetadata(formId).getString("type"))) {
            parameter = new ListShowParameter();
        } else {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(pk);
            bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            parameter = bill;
        }
        parameter.setFormId(formId);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        HostView view = Host.view(parameter, null);
        view.openBehindGate();
        return view;
    }

    /**
     * What Host printed for the last actions applied through act.
     */
    public static String printed;

    /**
     * Applies the actions through Host, as its command line does once the page is open, keeping what it
     * printed; gives the page the next actions go to.
     */
    public static HostView act(HostView view, String... actions) throws IOException {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(buffer, true, "UTF-8"));
        try {
            for (String action : actions) {
                view = Host.act(view, action);
            }
        } finally {
            System.setOut(out);
            printed = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
        return view;
    }

    /**
     * Puts files into the attachment file service at these URLs, each holding its own URL as text.
     */
    public static void storeFiles(String... urls) {
        for (String url : urls) {
            FileServiceFactory.getAttachmentFileService().upload(url, new ByteArrayInputStream(url.getBytes(StandardCharsets.UTF_8)));
        }
    }

    public static HostView open(String formId) {
        return open(formId, null, null);
    }

    /**
     * Opens a form with the custom parameters given as name, value, ...
     */
    public static HostView open(String formId, Object... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return open(formId, null, map);
    }

    /**
     * The form the page showed last.
     */
    public static FormShowParameter lastShown(HostView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /**
     * The form the page showed last, opened behind the gate.
     */
    public static HostView child(HostView parent) {
        HostView child = parent.child(lastShown(parent));
        child.openBehindGate();
        return child;
    }

    /**
     * A file of the attachment file service holding the text (what the recognition stand-in reads).
     */
    public static String file(String name, String text) throws IOException {
        Path dir = Files.createTempDirectory("pages");
        return Host.storeFile(Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The names of the entries of the zip file stored at the URL.
     */
    public static List<String> zipNames(String url) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /**
     * Runs a method of the page's first plug-in: what an action runs once checkPrem has passed, where
     * itemClick or click asks super.checkPrem, which a test-only subclass cannot answer.
     */
    public static void behindGate(HostView view, String method, Object... args) throws Exception {
        Object plugin = view.getPlugins().get(0);
        for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    m.invoke(plugin, args);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * The data a plug-in last sent to a custom control of the page.
     */
    public static JSONObject customData(HostView view, String key) {
        return JSONObject.parseObject((String) view.getControlState(key, "data"));
    }
}
