package kd.imc.bds;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * Test support: a clean store, and pages opened the way the host does, behind the licence gate.
 */
public final class Pages {
    private Pages() {
    }

    public static void reset(String seedJson) {
        DataStore.clear();
        ImcConfigUtil.removeCache("bds_config");
        if (seedJson != null) {
            DataStore.loadSeed(seedJson);
        }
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

    public static HostView open(String formId) {
        return open(formId, null, null);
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
}
