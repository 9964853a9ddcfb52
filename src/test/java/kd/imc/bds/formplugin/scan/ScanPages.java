package kd.imc.bds.formplugin.scan;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostView;
import kd.imc.bds.Pages;

/**
 * Test support of the scan pages: the scanner opened, invoice texts, the tree the page drew and the
 * progress dialog finished.
 */
final class ScanPages {
    private ScanPages() {
    }

    static HostView scanner(Map<String, Object> params) {
        return Pages.open("bds_scanner", null, params);
    }

    static String invoice(String no) {
        return "invoiceType=4\ninvoiceCode=044001\ninvoiceNo=" + no + "\ninvoiceDate=2024-03-01\ntotalTaxAmount=13.00\n";
    }

    static JSONObject tree(HostView view) {
        return Pages.customData(view, "draggabletree");
    }

    /**
     * The progress dialog the page showed last, ticked until it closes with its result.
     */
    static void finishProcess(HostView page) throws java.io.IOException {
        Pages.act(page, "child", "progress:progressbarap");
    }
}
