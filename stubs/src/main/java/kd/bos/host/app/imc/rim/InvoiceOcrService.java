package kd.bos.host.app.imc.rim;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;

/**
 * Stands in for the invoice recognition (OCR) service of the invoice application (imc/rim), reached
 * through DispatchServiceHelper. It reads the file at the URL from the attachment file service and takes
 * what is written in it as the recognised content: lines "key=value"; a line "qrcode=..." is the cover's
 * QR code (the image number); the other keys are the fields of an invoice (invoiceType, invoiceCode,
 * invoiceNo, invoiceDate, totalAmount, totalTaxAmount, salerTaxNo, buyerTaxNo, ...), and an empty line
 * starts the next invoice of the same file. An overseas invoice or receipt (invoiceType 22 or 23) is
 * read only by a global recognition. A file with neither (a photo, an empty page) is not recognised.
 */
public class InvoiceOcrService {
    /**
     * {errcode "0000", data {qrcode, invoices [...]}}, or errcode "1001" with a description.
     */
    public JSONObject recognize(String fileUrl, boolean global) {
        JSONObject result = new JSONObject();
        String text;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            text = new String(Host.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException | IllegalStateException e) {
            result.put("errcode", "1002");
            result.put("description", "文件读取失败");
            return result;
        }
        JSONObject data = new JSONObject();
        JSONArray invoices = new JSONArray();
        JSONObject invoice = new JSONObject();
        for (String line : (text + "\n\n").split("\r?\n", -1)) {
            int eq = line.indexOf('=');
            if (line.trim().isEmpty()) {
                if (!invoice.isEmpty()) {
                    if (global || !"22".equals(invoice.getString("invoiceType")) && !"23".equals(invoice.getString("invoiceType"))) {
                        invoices.add(invoice);
                    }
                    invoice = new JSONObject();
                }
            } else if (eq > 0 && line.substring(0, eq).trim().matches("[A-Za-z]+")) {
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if ("qrcode".equals(key)) {
                    data.put("qrcode", value);
                } else {
                    invoice.put(key, value);
                }
            }
        }
        if (invoices.isEmpty() && data.getString("qrcode") == null) {
            result.put("errcode", "1001");
            result.put("description", "未识别出有效内容");
            return result;
        }
        data.put("invoices", invoices);
        result.put("errcode", "0000");
        result.put("data", data);
        return result;
    }
}
