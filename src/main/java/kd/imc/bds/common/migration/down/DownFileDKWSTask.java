/*
 * Downloads the files of one scan bill from the old image server and records the outcome in the
 * log item it was given. run times the work and turns any IOException or RuntimeException from
 * down into state "2" with the exception message. down asks the web service for a view URL and
 * opens it once to take the session cookie. It then reads the document parameters and posts them
 * with that cookie to fetch the document list. Each category entry becomes one bds_file of the
 * image bill, exported as PDF when it has more than one page and taken as its first page image
 * otherwise. The item's state is "1" only when every entry's content arrived.
 */
package kd.imc.bds.common.migration.down;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.migration.bean.ConfigBean;
import kd.imc.bds.common.migration.bean.MigrationImageLogItemBean;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.XmlUtil;

/**
 * 从旧影像服务器（道可维斯 X-Smart）下载一张扫描单据：取查看地址并打开（会话 cookie），取文档参数与文档信息，
 * 多页文件导出 PDF、单页文件取页面图片，存为影像单据（bds_bill）的文件（bds_file），结果写入日志明细
 * （scanBillType "1" 成功，"2" 失败）。
 */
public class DownFileDKWSTask implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(DownFileDKWSTask.class);
    public static final String RESOURCE = "DKWS";
    public static final String SERVICE = "/X-Smart.WebService/services/IScanWebServiceImplService.asmx/";
    private static final String READER = "/X-Smart.DocumentReader/";

    private final MigrationImageLogItemBean item;
    private final ConfigBean config;

    public DownFileDKWSTask(MigrationImageLogItemBean item, ConfigBean config) {
        this.item = item;
        this.config = config;
    }

    @Override
    public void run() {
        // The execute date marks the start of this run, and the message of any earlier run is
        // cleared so that a retry that succeeds leaves no stale error.
        long begin = System.currentTimeMillis();
        item.setExecuteDate(new Date());
        item.setErrorMsg(null);
        try {
            down();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("【影像迁移】下载影像{}失败：{}", item.getScanBillNo(), e);
            item.setScanBillType("2");
            item.setErrorMsg(e.getMessage());
        }
        // Set after the catch, so a failed run also records its elapsed time.
        item.setTimeCount(System.currentTimeMillis() - begin);
    }

    private void down() throws IOException {
        Map<String, String> view = new HashMap<>();
        view.put("scanUserID", config.getUserId());
        view.put("imageNo", item.getScanBillNo());
        view.put("language", "zh-CN");
        // The service answers in XML; after conversion to JSON, the view URL is read from its
        // "string" key.
        String viewUrl = XmlUtil.xml2Json(HttpUtil.doPostForm(config.getUrl() + SERVICE + "getViewUrl", view)).getString("string");
        // The view URL is opened only to read its Set-Cookie header, which makes the request. The
        // cookie is sent later only with the GetDocumentInfo post.
        HttpURLConnection page = (HttpURLConnection) new URL(viewUrl).openConnection();
        String cookie = page.getHeaderField("Set-Cookie");
        page.disconnect();
        // The document parameters come from the same host, with the authentication handler in the
        // view URL swapped for the support API. An empty answer means the bill is not on the old
        // server and ends the run as a failure.
        JSONArray cis = JSON.parseArray(HttpUtil.doGet(viewUrl.replace("AuthenticationViewImage.ashx", "API/Support.ashx"),
                "Type=getdocumentparameter"));
        if (cis == null || cis.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("旧影像系统中没有影像%1$s", "DownFileDKWSTask_1", "imc-bds-formplugin", item.getScanBillNo()));
        }
        JSONObject param = new JSONObject();
        param.put("cis", cis);
        JSONArray docList = post("API/GetDocumentInfo.ashx", param, cookie).getJSONArray("docList");

        // The image bill is saved before its files so that they can point to its id; a bill
        // already stored under this image number is reused.
        DynamicObject bill = MigrationImageUtils.saveBill(item.getScanBillNo(), RESOURCE, item.getOrgNo());
        // a download again replaces the files of the earlier one
        DeleteServiceHelper.delete("bds_file", new QFilter[]{new QFilter("billid", "=", bill.getPkValue()), new QFilter("resource", "=", RESOURCE)});
        // files and pages count only entries whose content arrived, and failed collects the names
        // of the others.
        int files = 0;
        int pages = 0;
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < docList.size(); i++) {
            JSONObject doc = docList.getJSONObject(i);
            String title = doc.getString("title");
            JSONArray category = doc.getJSONArray("category");
            for (int j = 0; j < category.size(); j++) {
                JSONObject file = category.getJSONObject(j);
                int pageCount = file.getIntValue("pageCount");
                // The number is the entry's position in its document. With title "Contract", the
                // second entry gives "Contract_2.pdf" when it has 3 pages and "Contract_2.jpg"
                // when it has 1.
                String name = title + "_" + (j + 1) + (pageCount > 1 ? ".pdf" : ".jpg");
                byte[] content = download(pageCount > 1 ? exportPdf(file, title) : pageImage(file, title));
                // The file is saved even when its content is null, then with an empty URL. A title
                // containing 发票 marks the file as an invoice, and any other title marks it as an
                // attachment.
                MigrationImageUtils.saveFile(bill, name, title.contains("发票") ? "invoice" : "attach", RESOURCE, content);
                if (content == null) {
                    failed.add(name);
                } else {
                    files++;
                    pages += pageCount;
                }
            }
        }
        RecognitionService.updateImageCount(bill.getLong("id"));
        item.setBdsBillId(bill.getLong("id"));
        item.setDownFileCount(files);
        item.setDownAmount(pages);
        // One failed file makes the whole item "2", while the files that did arrive stay saved.
        item.setScanBillType(failed.isEmpty() ? "1" : "2");
        if (!failed.isEmpty()) {
            item.setErrorMsg(ResManager.loadKDString("文件下载失败：%1$s", "DownFileDKWSTask_2", "imc-bds-formplugin", String.join(",", failed)));
        }
    }

    /**
     * Asks the reader to export the whole entry as one PDF. The description of a successful answer
     * is taken as the path of the exported file, which down then passes to download.
     */
    private String exportPdf(JSONObject file, String title) throws IOException {
        JSONObject exportItem = new JSONObject();
        exportItem.put("title", title);
        exportItem.put("di", file.getString("di"));
        exportItem.put("dt", file.getString("dt"));
        exportItem.put("pageNum", 0);
        JSONArray exportItems = new JSONArray();
        exportItems.add(exportItem);
        JSONObject param = new JSONObject();
        param.put("exportMode", 5);
        param.put("exprotItem", exportItems);
        return post("API/ExportPDF.ashx", param, null).getString("description");
    }

    /**
     * Requests one image (page 1, limit 1) and returns the src of the first page. It returns null
     * when the answer has no pages, and download then yields no content, so the file counts as
     * failed.
     */
    private String pageImage(JSONObject file, String title) throws IOException {
        JSONObject param = new JSONObject();
        param.put("id", file.getString("id"));
        param.put("title", title);
        param.put("di", file.getString("di"));
        param.put("dt", file.getString("dt"));
        param.put("page", 1);
        param.put("limit", 1);
        param.put("fileType", file.getString("type"));
        JSONArray pages = post("API/LoadImageByTitle.ashx", param, null).getJSONArray("pages");
        return pages == null || pages.isEmpty() ? null : pages.getJSONObject(0).getString("src");
    }

    /**
     * The file at the reader's path (backslashes as separators); null when there is none or it fails.
     */
    private byte[] download(String src) {
        if (src == null || src.isEmpty()) {
            return null;
        }
        // The reader prefix is used here without its trailing slash because each path part adds
        // its own. For example, src "a\b c.jpg" becomes reader/a/b%20c.jpg, since the encoder's
        // "+" for a space is turned into %20.
        StringBuilder url = new StringBuilder(config.getUrl() + READER.substring(0, READER.length() - 1));
        try {
            for (String part : src.replace('\\', '/').split("/")) {
                url.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
            return HttpUtil.download(url.toString());
        } catch (IOException e) {
            LOGGER.info("【影像迁移】文件下载失败：{}，{}", url, e.getMessage());
            return null;
        }
    }

    /**
     * Posts the parameters as UTF-8 JSON to a reader API, with a 3 s connect timeout and a 5 s
     * read timeout. When a cookie is given, only its part before the first ";" is sent, which is
     * the name=value pair of a Set-Cookie value.
     */
    private JSONObject post(String api, JSONObject param, String cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(config.getUrl() + READER + api).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie.split(";")[0]);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(param.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject result;
        try (InputStream in = conn.getInputStream()) {
            result = JSON.parseObject(new String(FileUtils.getByte(in), StandardCharsets.UTF_8));
        }
        // Any errorCode other than "0000" throws the answer's description, which run then records
        // as the item's error message.
        if (!"0000".equals(result.getString("errorCode"))) {
            throw new KDBizException(result.getString("description"));
        }
        return result;
    }
}
