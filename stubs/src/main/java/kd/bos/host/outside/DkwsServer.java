package kd.bos.host.outside;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Replacement of the older image server (X-Smart, resource "DKWS"; setting dkws_url). It serves the scan
 * bills of a folder that the run names (system property dkws.docs), listed in its documents.json:
 * [{imageNo, orgNo, scanDate (yyyy-MM-dd), docs: [{title, files: [path under the folder]}]}]. It answers
 * the web service's view URL of a scan bill and the scan bills of a date range (XML), the view page
 * (which opens a session cookie), the document parameter list of the view, the document info, the PDF
 * export of a document and the image of a page (JSON), and the exported files and page images.
 */
public class DkwsServer extends OutsideServer {
    public static final DkwsServer INSTANCE = new DkwsServer();
    private static final String SERVICE = "/X-Smart.WebService/services/IScanWebServiceImplService.asmx/";
    private static final String READER = "/X-Smart.DocumentReader/";
    /**
     * Document parameter ID to the scan bill it was given for.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Override
    protected String settingKey() {
        return "dkws_url";
    }

    private static Path folder() {
        return Paths.get(System.getProperty("dkws.docs", "dkws"));
    }

    private static JSONArray scanBills() throws IOException {
        Path index = folder().resolve("documents.json");
        return Files.exists(index) ? JSON.parseArray(new String(Files.readAllBytes(index), StandardCharsets.UTF_8)) : new JSONArray();
    }

    private static JSONObject scanBill(String imageNo) throws IOException {
        for (Object bill : scanBills()) {
            if (((JSONObject) bill).getString("imageNo").equals(imageNo)) {
                return (JSONObject) bill;
            }
        }
        return null;
    }

    @Override
    protected boolean serve(HttpExchange exchange, String path, byte[] body) throws IOException {
        if (!path.startsWith(SERVICE) && !"GET".equals(exchange.getRequestMethod())) {
            return false;
        }
        Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
        form.putAll(params(exchange.getRequestURI().getRawQuery()));
        if ((SERVICE + "getViewUrl").equals(path)) {
            String url = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + READER + "AuthenticationViewImage.ashx?imageNo="
                    + URLEncoder.encode(String.valueOf(form.get("imageNo")), "UTF-8") + "&user=" + URLEncoder.encode(String.valueOf(form.get("scanUserID")), "UTF-8");
            sendXml(exchange, url);
        } else if ((SERVICE + "getImageNoList").equals(path)) {
            JSONArray found = new JSONArray();
            for (Object o : scanBills()) {
                JSONObject bill = (JSONObject) o;
                String day = bill.getString("scanDate");
                if (day.compareTo(form.get("startDate")) >= 0 && day.compareTo(form.get("endDate")) <= 0) {
                    JSONObject one = new JSONObject();
                    one.put("imageNo", bill.getString("imageNo"));
                    one.put("orgNo", bill.getString("orgNo"));
                    one.put("scanDate", day);
                    found.add(one);
                }
            }
            sendXml(exchange, found.toJSONString());
        } else if ((READER + "AuthenticationViewImage.ashx").equals(path)) {
            exchange.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + java.util.UUID.randomUUID() + "; path=/");
            send(exchange, 200, "text/html;charset=UTF-8", ("<html><body>" + form.get("imageNo") + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if ((READER + "API/Support.ashx").equals(path)) {
            JSONArray parameters = new JSONArray();
            JSONObject bill = scanBill(form.get("imageNo"));
            if (bill != null && "getdocumentparameter".equals(form.get("Type"))) {
                String id = java.util.UUID.randomUUID().toString();
                tokens.put(id, bill.getString("imageNo"));
                JSONObject parameter = new JSONObject();
                parameter.put("CreatedTime", bill.getString("scanDate") + " 08:00:00.000");
                parameter.put("ID", id);
                parameters.add(parameter);
            }
            send(exchange, 200, "application/json;charset=UTF-8", parameters.toJSONString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(READER + "Docs") || path.startsWith(READER + "Pages")) {
            // IIS takes a backslash as a path separator
            String[] parts = path.substring(READER.length()).replace('\\', '/').split("/", 3);
            if ("Docs".equals(parts[0])) {
                sendFile(exchange, folder().resolve(path.substring(READER.length() + 5).replace('\\', '/')));
            } else {
                send(exchange, 200, "image/jpeg", page(folder().resolve(parts[2]), Integer.parseInt(parts[1])));
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected JSONObject answer(String path, JSONObject request) {
        JSONObject answer = new JSONObject();
        answer.put("errorCode", "0000");
        try {
            if ((READER + "API/GetDocumentInfo.ashx").equals(path)) {
                JSONArray cis = request.getJSONArray("cis");
                JSONObject bill = cis == null || cis.isEmpty() ? null : scanBill(tokens.get(cis.getJSONObject(0).getString("ID")));
                if (bill == null) {
                    answer.put("errorCode", "1001");
                    answer.put("description", "文档参数无效");
                    return answer;
                }
                JSONArray docList = new JSONArray();
                for (Object d : bill.getJSONArray("docs")) {
                    JSONArray category = new JSONArray();
                    for (Object f : ((JSONObject) d).getJSONArray("files")) {
                        JSONObject file = new JSONObject();
                        file.put("id", f);
                        file.put("di", bill.getString("imageNo"));
                        file.put("dt", f);
                        file.put("type", f.toString().substring(f.toString().lastIndexOf('.') + 1));
                        file.put("pageCount", pageCount(folder().resolve(f.toString())));
                        category.add(file);
                    }
                    JSONObject doc = new JSONObject();
                    doc.put("title", ((JSONObject) d).getString("title"));
                    doc.put("category", category);
                    docList.add(doc);
                }
                answer.put("docList", docList);
            } else if ((READER + "API/ExportPDF.ashx").equals(path)) {
                answer.put("description", "Docs\\" + request.getJSONArray("exprotItem").getJSONObject(0).getString("dt").replace('/', '\\'));
            } else if ((READER + "API/LoadImageByTitle.ashx").equals(path)) {
                JSONObject page = new JSONObject();
                page.put("src", "Pages\\" + request.getIntValue("page") + "\\" + request.getString("dt").replace('/', '\\'));
                JSONArray pages = new JSONArray();
                pages.add(page);
                answer.put("pages", pages);
            } else {
                answer.put("errorCode", "9999");
                answer.put("description", "unknown request " + path);
            }
        } catch (IOException e) {
            answer.put("errorCode", "9999");
            answer.put("description", e.getMessage());
        }
        return answer;
    }

    private static int pageCount(Path file) throws IOException {
        if (!file.toString().toLowerCase().endsWith(".pdf")) {
            return 1;
        }
        try (PDDocument pdf = Loader.loadPDF(file.toFile())) {
            return pdf.getNumberOfPages();
        }
    }

    /**
     * The page of a file as an image: the image file itself, or the PDF page rendered.
     */
    private static byte[] page(Path file, int page) throws IOException {
        if (!file.toString().toLowerCase().endsWith(".pdf")) {
            return Files.readAllBytes(file);
        }
        try (PDDocument pdf = Loader.loadPDF(file.toFile())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new PDFRenderer(pdf).renderImageWithDPI(page - 1, 72), "jpg", out);
            return out.toByteArray();
        }
    }

    private static void sendXml(HttpExchange exchange, String text) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Result><string>"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string></Result>";
        send(exchange, 200, "text/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
