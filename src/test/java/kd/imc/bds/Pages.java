package kd.imc.bds;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.fileservice.FileServiceFactory;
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
     * The data a plug-in last sent to a custom control of the page.
     */
    public static JSONObject customData(HostView view, String key) {
        return JSONObject.parseObject((String) view.getControlState(key, "data"));
    }
}
