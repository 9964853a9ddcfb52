package kd.imc.bds.formplugin.scan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

/**
 * Test support of the scan pages: toolbar actions behind the licence gate, files uploaded from text,
 * and the tree the page drew.
 */
final class ScanPages {
    private ScanPages() {
    }

    static HostView scanner(Map<String, Object> params) {
        return Pages.open("bds_scanner", null, params);
    }

    /**
     * A file of the attachment file service holding the text (what the recognition stand-in reads).
     */
    static String file(String name, String text) throws IOException {
        Path dir = Files.createTempDirectory("scan");
        return Host.storeFile(Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)));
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
    static void finishProcess(HostView page) {
        HostView process = page.child(page.getShownForms().get(page.getShownForms().size() - 1));
        process.openBehindGate();
        process.progress("progressbarap");
    }
}
