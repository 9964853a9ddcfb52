/*
 * Drives a document migration from a remote document reader service into the platform's attachment
 * storage, using form model fields as the only shared state between steps. The intended order is
 * view (getViewUrl2 fetches a view URL, visits it through doGet to capture a session cookie and
 * derives the token URL), then get_token (getToken builds file_info_url and file_json), then
 * get_file (getFileInfo appends one entry row per document). After that, executeFileSrcUrl
 * resolves each row's src_url and file_ext, and upload downloads that address and stores the
 * attachment preview URL in path. Each step reads fields that the previous step wrote, so running
 * them out of order sends blank or stale values.
 */
package kd.imc.bds.formplugin.copy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;
import kd.imc.bds.common.utils.XmlUtil;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Declares no instance fields; the values that pass between button clicks live in the form model,
 * so they survive across separate events.
 */
public class DKWSCopyDemo extends AbstractFormPlugin {


    /**
     * Of these constants, only FILE_TYPE_PDF is used in the code shown; single-page rows get the
     * literal "Jpeg" instead of FILE_TYPE_JPG.
     */
    public static final String FILE_TYPE_PDF = "pdf";
    public static final String FILE_TYPE_OFD = "ofd";
    public static final String FILE_TYPE_JPG = "jpg";
    public static final String FILE_TYPE_XML = "xml";

    private static final Log logger = LogFactory.getLog(DKWSCopyDemo.class);

    @Override
    public void registerListener(EventObject e) {
        // These keys must match the button keys that click compares against; toolbar items under
        // advcontoolbarap reach itemClick instead.
        addClickListeners("view", "get_token", "get_file", "execute_json");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, "view")) {
            getViewUrl2();
        } else if (StringUtils.equals(key, "get_token")) {
            getToken();
        } else if (StringUtils.equals(key, "get_file")) {
            getFileInfo();
        } else if (StringUtils.equals(key, "execute_json")) {
            // Treats JSON pasted into file_info_json_tag as if it were a document-info response
            // and skips the isSuccess check, so the text must contain a docList array or
            // executeFileInfo fails.
            String result = (String) getModel().getValue("file_info_json_tag");
            executeFileInfo(result);
        }
    }

    /**
     * Bulk actions walk entryentity rows in index order. If executeFileSrcUrl throws
     * KDBizException on a row, the loop stops there: earlier rows keep their new values and later
     * rows are untouched. An upload failure only shows a tip, so the loop continues.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "adv_upload_all")) {
            int count = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
                upload(i);
            }
        } else if (StringUtils.equals(itemKey, "add_all_file_url")) {
            int count = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
                executeFileSrcUrl(i);
            }

        }
    }

    /**
     * The operations get_file_url and upload act on the current entry row only, using the same
     * helpers as the bulk toolbar items.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        if (StringUtils.equals(key, "get_file_url")) {
            int curIndex = getModel().getEntryCurrentRowIndex("entryentity");
            executeFileSrcUrl(curIndex);
        } else if (StringUtils.equals(key, "upload")) {
            int curIndex = getModel().getEntryCurrentRowIndex("entryentity");
            upload(curIndex);
        }
    }

    /**
     * Depends on src_url and file_ext, which executeFileSrcUrl writes, so that step must run first
     * for this row.
     */
    private void upload(int index) {
        String srcUrl = (String) getModel().getValue("src_url", index);
        String fileExt = (String) getModel().getValue("file_ext", index);

        String curUrl = downAndUpload(srcUrl, fileExt);
        logger.info("【数据迁移】下载文件{}, 上传文件：{}", srcUrl, curUrl);
        // downAndUpload returns an empty string for an unsupported scheme or any IOException, so
        // path keeps its previous value in those cases.
        if (StringUtils.isBlank(curUrl)) {
            getView().showTipNotification("文件下载失败：" + srcUrl);
            return;
        }
        getModel().setValue("path", UrlServiceUtils.getAttachmentPreviewUrl(curUrl), index);
    }

    /**
     * Chooses the reader endpoint by the row's stored page count and writes the resolved absolute
     * address into src_url. For example, pageCount 3 calls ExportPDF with exportMode 5 and sets
     * file_ext to pdf, while pageCount 1 or 0 calls LoadImageByTitle and sets file_ext to Jpeg.
     */
    private void executeFileSrcUrl(int index) {
        String url = (String) getModel().getValue("ip");

        String fileId = (String) getModel().getValue("file_id", index);
        String title = (String) getModel().getValue("title", index);
        String fileDI = (String) getModel().getValue("file_di", index);
        String fileDT = (String) getModel().getValue("file_dt", index);
        String fileFileType = (String) getModel().getValue("file_filetype", index);
        String srcUrl = "";
        JSONObject param = new JSONObject();
        String result = "";
        try {
            String count = (String) getModel().getValue("file_pagecount", index);
            // A blank or non-numeric file_pagecount throws NumberFormatException here, and the
            // catch below turns it into a KDBizException.
            int pageCount = Integer.parseInt(count);
            if (pageCount > 1) {
                // 多页时导出 PDF
                url = url + "/X-Smart.DocumentReader/API/ExportPDF.ashx";

                JSONObject item = new JSONObject();
                item.put("title", title);
                item.put("di", fileDI);
                item.put("dt", fileDT);
                item.put("pageNum", 0);
                JSONArray exprotItem = new JSONArray();
                exprotItem.add(item);
                param.put("exportMode", 5);
                param.put("exprotItem", exprotItem);
                // In unit-test mode a fixed success JSON is built locally, so the parsing path
                // below runs without a network call.
                if (BdsConfigContant.isUnitTest()) {
                    JSONObject json = new JSONObject();
                    json.put("errorCode", "0000");
                    json.put("description", "www.test.com/114514");
                    result = json.toJSONString();
                } else {
                    result = getPost(url, param.toJSONString());
                }
                if (isSuccess(result)) {
                    // On success, the relative file path comes from the description field, not
                    // from a dedicated path field.
                    srcUrl = JSONObject.parseObject(result).getString("description");
                }
                // file_ext is written before the blank check further down, so it changes even when
                // no address comes back.
                getModel().setValue("file_ext", FILE_TYPE_PDF, index);
            } else {
                url = url + "/X-Smart.DocumentReader/API/LoadImageByTitle.ashx";

                param.put("id", fileId);
                param.put("title", title);
                param.put("di", fileDI);
                param.put("dt", fileDT);
                param.put("page", 1);
                param.put("limit", 1);
                param.put("fileType", fileFileType);
                if (BdsConfigContant.isUnitTest()) {
                    JSONObject json = new JSONObject();
                    json.put("errorCode", "0000");
                    JSONArray pages = new JSONArray();
                    JSONObject page = new JSONObject();
                    page.put("src", "www.test114514.con/");
                    pages.add(page);
                    json.put("pages", pages);
                    result = json.toJSONString();
                } else {
                    result = getPost(url, param.toJSONString());
                }
                if (isSuccess(result)) {
                    JSONArray pages = JSONObject.parseObject(result).getJSONArray("pages");
                    // Only the first page's src is read, which matches the request for page 1 with
                    // limit 1.
                    srcUrl = pages.getJSONObject(0).getString("src");
                }
                getModel().setValue("file_ext", "Jpeg", index);
            }
            // Turns backslashes into forward slashes, URL-encodes with UTF-8, then restores %2F so
            // the path separators survive. For example, a returned path of docs\img 1.jpg becomes
            // docs/img 1.jpg, then docs%2Fimg+1.jpg, then docs/img+1.jpg.
            srcUrl = URLEncoder.encode(srcUrl.replace("\\\\", "/").replace("\\", "/"), "utf-8").replace("%2F", "/");
            logger.info("【数据迁移】获取文件地址请求，url：{}，param：{}，result：{}", url, param, result);
        } catch (Exception e) {
            logger.info("【数据迁移】获取文件地址请求，报错信息：url：{}，param：{}，{}", url, param, e);
            throw new KDBizException("报错信息：" + e.getMessage());
        }

        // The address is blank when isSuccess returned false; the raw response goes into the
        // message so the user can see the server's error.
        if (StringUtils.isBlank(srcUrl)) {
            throw new KDBizException("未获取到文件地址，返回结果：" + result);
        }
        srcUrl = srcUrl.replace("\\\\", "/");
        srcUrl = srcUrl.replace("\\", "/");
        // Reads ip again from the model and prefixes it with the reader base path, so changing ip
        // between steps changes the final address.
        getModel().setValue("src_url", (String) getModel().getValue("ip") + "/X-Smart.DocumentReader/" + srcUrl, index);
    }


    /**
     * Sends the file_json body prepared by getToken to file_info_url. When doGet has stored a
     * session cookie in view_cookie, it uses postForm with a Cookie header; otherwise it falls
     * back to getPost.
     */
    private void getFileInfo() {
        String fileInfoUrl = (String) getModel().getValue("file_info_url");
        String fileJson = (String) getModel().getValue("file_json");

        try {
            String cookie = (String) getModel().getValue("view_cookie");
            String result = "";
            if (BdsConfigContant.isUnitTest()) {
                JSONObject res = new JSONObject();
                res.put("errorCode", "0000");
                JSONArray resArray = new JSONArray();
                JSONObject resOne = new JSONObject();
                resOne.put("title", "test发票");

                JSONArray resOneArray = new JSONArray();
                JSONObject resOneArrayData = new JSONObject();
                resOneArrayData.put("id", "test11451411");
                resOneArrayData.put("di", "11451411test");
                resOneArrayData.put("dt", "11451411test");
                resOneArrayData.put("type", "测试发票");
                resOneArrayData.put("pageCount", 1);

                resOneArray.add(resOneArrayData);

                resOne.put("category", resOneArray);
                resArray.add(resOne);
                res.put("docList", resArray);
                result = res.toJSONString();

            } else if (StringUtils.isNotBlank(cookie)) {
                Map<String, String> head = Maps.newHashMapWithExpectedSize(0);
                head.put("Cookie", cookie);
                // A non-blank fileJson makes postForm send it as a raw string body, so the empty
                // form map is ignored.
                result = postForm(fileInfoUrl, Maps.newHashMapWithExpectedSize(0), fileJson, head);
            } else {
                result = getPost(fileInfoUrl, fileJson);
            }
            // The raw response is shown before the success check, so error replies are still
            // visible to the user.
            getView().showConfirm(result, MessageBoxOptions.OK);
            if (isSuccess(result)) {
                executeFileInfo(result);
            }
            logger.info("【数据迁移】获取文件信息请求，url：{}，param：{}，result：{}", fileInfoUrl, fileJson, result);
        } catch (Exception e) {
            logger.info("【数据迁移】获取文件信息请求，报错信息：{}", e);
            throw new KDBizException("报错信息：" + e.getMessage());
        }
    }

    /**
     * A result counts as success only when errorCode equals the string "0000". An empty input
     * returns false, and text that is not valid JSON makes parseObject throw, which both callers
     * catch.
     */
    private boolean isSuccess(String result) {
        if (StringUtils.isEmpty(result)) {
            return false;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (!"0000".equals(jsonObject.getString("errorCode"))) {
            return false;
        }
        return true;
    }

    /**
     * Appends one entry row per element of every docList[i].category array and never clears
     * existing rows, so running it twice with the same input duplicates the rows.
     */
    private void executeFileInfo(String result) {
        JSONObject jsonObject = JSONObject.parseObject(result);
        JSONArray docList = jsonObject.getJSONArray("docList");
        for (int i = 0; i < docList.size(); i++) {
            JSONObject fileTypeColl = docList.getJSONObject(i);
            String title = fileTypeColl.getString("title");
            String file_type_image = "0";
            // The title sets file_type_image: "1" if it contains the first literal, "2" if it
            // contains the second, otherwise "0". A title containing both gets "1" because that
            // check comes first.
            if (title.contains("发票")) {
                file_type_image = "1";
            } else if (title.contains("附件")) {
                file_type_image = "2";
            }
            JSONArray category = fileTypeColl.getJSONArray("category");
            for (int j = 0; j < category.size(); j++) {
                JSONObject fileInfo = category.getJSONObject(j);
                String fileId = fileInfo.getString("id");
                String fileDI = fileInfo.getString("di");
                String fileDT = fileInfo.getString("dt");
                String fileType = fileInfo.getString("fileType");
                // Prefers the fileType key and falls back to type, because responses may use
                // either key.
                if (StringUtils.isBlank(fileType)) {
                    fileType = fileInfo.getString("type");
                }

                // getIntValue yields 0 when pageCount is absent, and executeFileSrcUrl then treats
                // the row as single-page.
                int pageCount = fileInfo.getIntValue("pageCount");

                int rowIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("title", title, rowIndex);
                getModel().setValue("file_id", fileId, rowIndex);
                getModel().setValue("file_di", fileDI, rowIndex);
                getModel().setValue("file_dt", fileDT, rowIndex);
                // Stored as text because executeFileSrcUrl reads it back with Integer.parseInt.
                getModel().setValue("file_pagecount", pageCount + "", rowIndex);
                getModel().setValue("file_filetype", fileType, rowIndex);
                getModel().setValue("file_type_image", file_type_image, rowIndex);
            }
        }
    }


    /**
     * Expects get_token_url, which getViewUrl2 derives, and stores the raw response in token
     * whatever its shape.
     */
    private void getToken() {
        String getTokenUrl = (String) getModel().getValue("get_token_url");
        String result;
        if (BdsConfigContant.isUnitTest()) {
            JSONArray a = new JSONArray();
            JSONObject test = new JSONObject();
            test.put("CreatedTime", "2024-08-01 16:09:51.133");
            test.put("ID", "test114514");
            a.add(test);
            result = a.toJSONString();
        } else {
            result = HttpUtil.doGet(getTokenUrl, "");
        }

        logger.info("【数据迁移】url：{}，result：{}", getTokenUrl, result);
        getModel().setValue("token", result);
        // A null parse result or an empty array shows a tip and leaves file_info_url and file_json
        // unchanged. A body that is JSON but not an array makes parseArray throw, and this method
        // does not catch that.
        JSONArray arr = JSONArray.parseArray(result);
        if (arr != null && arr.size() > 0) {
            JSONObject json = arr.getJSONObject(0);
            getModel().setValue("token_createdtime", json.getString("CreatedTime"));
            getModel().setValue("token_id", json.getString("ID"));

            // 初始化路径
            String ip = (String) getModel().getValue("ip");
            String url = ip + "/X-Smart.DocumentReader/API/GetDocumentInfo.ashx";
            getModel().setValue("file_info_url", url);

            JSONObject fileInfoToken = new JSONObject();
            fileInfoToken.put("CreatedTime", json.getString("CreatedTime"));
            fileInfoToken.put("ID", json.getString("ID"));

            JSONArray fileInfoTokenArr = new JSONArray();
            fileInfoTokenArr.add(fileInfoToken);

            JSONObject data = new JSONObject();
            data.put("cis", fileInfoTokenArr);
            // Produces a body such as {"cis":[{"CreatedTime":...,"ID":...}]}, which getFileInfo
            // later sends unchanged.
            getModel().setValue("file_json", data.toJSONString());
        } else {
            getView().showTipNotification("未获取到数据！");
        }
    }

    /**
     * 获取查看地址，访问该地址记录会话 cookie，并生成获取 token 的地址
     */
    private void getViewUrl2() {
        String ip = (String) getModel().getValue("ip");

        // Posts form fields to the getViewUrl web method; the reply is XML whose string element
        // holds the view URL.
        String url = ip + "/X-Smart.WebService/services/IScanWebServiceImplService.asmx/getViewUrl";
        try {
            String imageNo = (String) getModel().getValue("image_no");
            String scanUserID = (String) getModel().getValue("user_id");
            Map<String, String> map = Maps.newHashMap();

            map.put("scanUserID", scanUserID);
            map.put("imageNo", imageNo);
            map.put("allowShowAnnotation", "true");
            map.put("allowHideMask", "true");
            map.put("allowEditAnnotationMask", "true");
            map.put("language", "zh-CN");
            String result = postForm(url, map);

            JSONObject xmlJson = XmlUtil.xml2Json(result);
            // If the XML has no string element, get returns null and toString throws, which the
            // catch below reports as KDBizException.
            result = xmlJson.get("string").toString();
            getView().showConfirm(result, MessageBoxOptions.OK);

            getModel().setValue("view_result", result);

            // Visits the view URL before it is rewritten, because the session cookie that doGet
            // stores is issued by that page.
            doGet(result);
            // Derives the token URL by swapping the page name. For example,
            // .../AuthenticationViewImage.ashx?k=v becomes
            // .../API/Support.ashx?k=v&Type=getdocumentparameter. The & separator relies on the
            // view URL already carrying a query string.
            result = result.replace("AuthenticationViewImage.ashx", "API/Support.ashx");
            getModel().setValue("get_token_url", result + "&Type=getdocumentparameter");
        } catch (Exception e) {
            logger.info("【数据迁移】报错信息：{}", e);
            throw new KDBizException("报错信息：" + e.getMessage());
        }
    }


    /**
     * Streams the remote file straight into the attachment file service without buffering it
     * locally, and returns the stored path or an empty string.
     */
    private String downAndUpload(String srcUrl, String ext) {
        int bytesum = 0;
        int byteread = 0;
        InputStream inStream = null;
        try {
            URL url = new URL(srcUrl);
            String protocol = url.getProtocol();
            // Schemes other than http and https raise IOException, which the catch below converts
            // into an empty result.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new IOException("unsupported protocol: " + protocol);
            }
            // 打开连接
            URLConnection conn = url.openConnection();
            // 输入流
            inStream = conn.getInputStream();

            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // A random UUID keeps names unique; the extension comes from file_ext, so names look
            // like <uuid>.pdf or <uuid>.Jpeg.
            String fileName = UUID.randomUUID() + "." + ext;
            String storePath = FileUploadUtils.getBdsFileDir("copy") + fileName;
            FileItem fileItem = new FileItem(fileName, storePath, inStream);
            String path = fileService.upload(fileItem);
            logger.info("【数据迁移】文件上传，srcUrl：{}，fileName：{}，storePath：{}，path：{}，", srcUrl, fileName, storePath, path);
            return path;
        } catch (FileNotFoundException e) {
            logger.info("【数据迁移】文件上传，url：{}，FileNotFoundException", srcUrl, e);
            return "";
        } catch (IOException e) {
            logger.info("【数据迁移】文件上传，url：{}，IOException", srcUrl, e);
            return "";
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
            } catch (Exception e) {
                logger.info("【数据迁移】输入流关闭报错。{}", e);
            }
        }
    }

    /**
     * Posts the JSON as UTF-8 bytes through HttpURLConnection and joins the response lines without
     * separators. Any exception is logged and yields an empty string, which isSuccess treats as
     * failure.
     */
    private String getPost(String postUrl, String json) {
        OutputStream os = null;
        BufferedReader in = null;
        String result = "";
        try {
            URL url = new URL(postUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            os = con.getOutputStream();
            os.write(json.getBytes("utf-8"));
            os.flush();
            in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            result = response.toString();
            logger.info("【数据迁移】请求报错，url：{}，json：{}，", postUrl, json, result);
        } catch (Exception e) {
            logger.info("【数据迁移】请求报错，url：{}，json：{}，", postUrl, json, e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    logger.info("【数据迁移】输出流关闭报错。{}", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.info("【数据迁移】输入流关闭报错。{}", e);
                }
            }
        }
        return result;
    }

    /**
     * Uses an empty paramStr and empty headers, so the map is sent as a URL-encoded form.
     */
    public String postForm(String url, Map<String, String> map) throws Exception {
        return postForm(url, map, "", Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * A non-blank paramStr is sent as a raw UTF-8 string body; otherwise the map becomes a
     * URL-encoded form, and a null map gives an empty form. The head map is iterated, so it must
     * not be null. Exceptions are logged and rethrown after cleanup.
     */
    public String postForm(String url, Map<String, String> map, String paramStr, Map<String, String> head) throws Exception {
        String result = "";
        HttpPost httpPost = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        try {
            client = HttpClients.createDefault();
            httpPost = new HttpPost(url);
            // 设置参数
            if (StringUtils.isNotBlank(paramStr)) {
                httpPost.setEntity(new StringEntity(paramStr, "utf-8"));
            } else {
                List<BasicNameValuePair> params = new ArrayList<>();
                if (map != null) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                }
                httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            }

            // Allows 3000 ms for connecting, 3000 ms to obtain a pooled connection and 5000 ms
            // between socket reads.
            RequestConfig config = RequestConfig.custom()
                    // 设置连接超时时间
                    .setConnectTimeout(3000)
                    // 设置请求超时时间
                    .setConnectionRequestTimeout(3000)
                    // 设置套接字超时时间
                    .setSocketTimeout(5000).build();
            httpPost.setConfig(config);

            for (Map.Entry<String, String> entry : head.entrySet()) {
                httpPost.addHeader(entry.getKey(), entry.getValue());
            }
            logger.info("【影像迁移】请信息：url：{}，参数map：{}，参数paramStr：{}", url, JSONObject.toJSONString(map), paramStr);
            // 返回结果
            if (BdsConfigContant.isUnitTest()) {
                // The fixed XML has a string element, so getViewUrl2's parsing also works in
                // unit-test mode.
                result = "<root><string>test1111</string></root>";
            } else {
                response = client.execute(httpPost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity, "utf-8");
                }
                // Fully consuming the entity lets the connection be released before the client
                // closes; a null entity is accepted.
                EntityUtils.consume(entity);
            }
            logger.info("【影像迁移】结果：{}", result);
        } catch (Exception e) {
            logger.info("【影像迁移】获取初始查看页面报错：{}", e);
            throw e;
        } finally {
            // Cleanup runs on both success and failure, releasing the response, the request and
            // the client in that order.
            if (response != null) {
                response.close();
            }
            if (httpPost != null) {
                httpPost.abort();
                httpPost.releaseConnection();
            }
            if (client != null) {
                client.close();
            }
        }
        return result;
    }

    /**
     * Each call uses a new client with its own cookie store, so only cookies set by this single
     * request are seen. The body is read only to complete the exchange.
     */
    public void doGet(String url) throws IOException {
        CookieStore cookieStore = new BasicCookieStore();
        HttpGet get = new HttpGet(url);
        CloseableHttpClient client = HttpClients.custom()
                .setDefaultCookieStore(cookieStore).build();
        String result;
        try {
            if (BdsConfigContant.isUnitTest()) {
                result = "test114515";
            } else {
                try (CloseableHttpResponse response = client.execute(get)) {
                    result = EntityUtils.toString(response.getEntity(), "utf-8");
                }
            }
        } finally {
            client.close();
        }
        System.out.println(result);
        // 记录会话 cookie，供获取文件信息时使用
        List<Cookie> cookies = cookieStore.getCookies();
        for (Cookie cookie : cookies) {
            String name = cookie.getName();
            // Only the first cookie with this name is kept, stored as name=value, which is the
            // form getFileInfo sends in the Cookie header. If none is found, view_cookie keeps its
            // previous value.
            if (StringUtils.equals(name, "ASP.NET_SessionId")) {
                String cookieStr = cookie.getName() + "=" + cookie.getValue();
                getModel().setValue("view_cookie" , cookieStr);
                break;
            }
        }
    }
}
