/*
 * Takes file-collection requests from two entry points, checks them, stores the file and saves it
 * as a bds_file record. doCustomService(Map) and doSDJBusiness both set the recognition flags and
 * then call doCustomService(JSONObject). That method validates the input with checkMust0 and then
 * runs upFile, either directly or under a per-page distributed lock when the sync_collect setting
 * is "1". upFile gets the content from base64 or a download URL, hashes it for de-duplication,
 * resolves the file type and saves the record. It then writes the operation log and starts
 * recognition. Most switches are bds_config values that are read again on every call.
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.open.utils.APIOperateLogUtils;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.common.recognition.AutoClassifyService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MD5;
import kd.imc.bds.formplugin.open.service.operate.SDJService;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The web API plugin entry (doCustomService with a Map) and the SDJService entry (doSDJBusiness)
 * share the same JSON-based pipeline, so a change to upFile affects both callers.
 */
@SuppressWarnings("all")
public class FileCollectOpenService implements IBillWebApiPlugin , SDJService {

    /**
     * Shared logger; the request and download logs strip base64 content before writing, so entries
     * stay small.
     */
    private static Log LOGGER = LogFactory.getLog(FileCollectOpenService.class);

    /**
     * Key used both in the request JSON and in bds_config; upFile reads it to choose between the
     * synchronous and the asynchronous recognition check.
     */
    private static final String SYNC_RECOGNITION = "syncRecognition";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            // A null or empty map is rejected before serialization, so the later getString calls
            // always run on a real JSON object.
            if (params == null || params.isEmpty()) {
                return OpenServiceConstant.failResult(ErrorType.PARAM_NULL);
            }
            // Round-trips the map through JSON text so the rest of the pipeline works on a
            // JSONObject. The call at the end then binds to the JSONObject overload, which is more
            // specific than this Map version.
            JSONObject paramJson = JSONObject.parseObject(SerializationUtils.toJsonString(params));
            // 默认同步识别
            paramJson.put(SYNC_RECOGNITION, "1");
            // A non-empty bds_config value replaces the default "1" as it stands, whether it is
            // "0", "1" or anything else. Any value other than "1" later leads to the asynchronous
            // check.
            String value = ImcConfigUtil.getValue("bds_config", SYNC_RECOGNITION);
            if (StringUtils.isNotEmpty(value))
            {
                LOGGER.info("同步识别参数：" + value);
                paramJson.put(SYNC_RECOGNITION, value);
            }
            return doCustomService(paramJson);
        } catch (Exception e) {
            // Exceptions from deeper steps, such as MsgException from downloading or address
            // checks, surface here as a FAIL result that carries the exception message.
            return OpenServiceConstant.failResult(ErrorType.FAIL.getCode(), "失败信息：" + e.getMessage());
        }
    }

    @Override
    public ApiResult doSDJBusiness(JSONObject sdjParams) {
        // With isCover "1", recognition is turned off and the type is forced to cover.
        // getFileType4Param keeps "cover", and upFile then takes the billno from scanBillNo.
        String isCover = sdjParams.getString("isCover");
        // 默认需要识别
        sdjParams.put("needRecognition", "1");
        if("1".equals(isCover)){
            // 封面不识别
            sdjParams.put("needRecognition", "0");
            sdjParams.put("fileType", "cover");
        }
        // 默认同步识别
        sdjParams.put(SYNC_RECOGNITION, "1");
        // 配置关闭同步识别时改为异步识别
        if ("0".equals(ImcConfigUtil.getValue("bds_config", "fileCollectSyncRecog")))
        {
            // This entry reads a different config key (fileCollectSyncRecog) than the Map entry.
            // Only the exact value "0" switches to asynchronous recognition; an empty or other
            // value keeps the synchronous check.
            sdjParams.put(SYNC_RECOGNITION, "0");
        }
        return doCustomService(sdjParams);
    }

    public ApiResult doCustomService(JSONObject paramJson){
        // 打印日志
        showLog(paramJson);
        //校验入参
        ApiResult result = checkMust0(paramJson);
        if (result != null) {
            return result;
        }
        // Validation runs before this branch, so a bad request is rejected without taking the
        // lock.
        String syncCollect = ImcConfigUtil.getValue("bds_config", "sync_collect");
        if ("1".equals(syncCollect)) {
            return syncUpFile(paramJson);
        } else {
            return upFile(paramJson);
        }
    }

    private ApiResult syncUpFile(JSONObject paramJson) {
        // The lock key is built from the page id, so uploads for the same page are serialized
        // while different pages proceed in parallel.
        String pageId = FileCollectUtils.getPageId(paramJson);
        try (DLock lock = DLock.create("lock_upload_" + pageId, "影像接收任务处理锁")){
            int lockCount = 0;
            // The post-increment test allows exactly three attempts (counts 0, 1 and 2) of up to
            // 2000 ms each. In total a caller waits about 6 seconds before getting the timeout
            // result.
            while(lockCount++ < 3){
                if(lock.tryLock(2000L)){
                    // Returning from inside try-with-resources closes the lock after upFile
                    // finishes, so the lock covers the whole upload and save.
                    return upFile(paramJson);
                }else{
                    LOGGER.info("同一影像不能并发入库{}", pageId);
                }
            }
        }
        return OpenServiceConstant.failResult(ErrorType.FAIL.getCode(), "获取锁超时");
    }

    private String getFileId(JSONObject paramJson, String path) {
        // When file_collect_md5_close is "1", the hash comes from the request text instead of
        // reading the stored file. The stored file is only read when the setting is off.
        String close = ImcConfigUtil.getValue("bds_config", "file_collect_md5_close");
        if ("1".equals(close)) {
            String fileSuffix = paramJson.getString("fileSuffix");
            if (StringUtils.isNotBlank(paramJson.getString("base64"))) {
                // The suffix is included in the hashed text, so the same base64 sent as "jpg" and
                // as "png" gives two different hashes.
                return MD5.SHA256Hex(fileSuffix + paramJson.getString("base64"));
            } else if (StringUtils.isNotBlank(paramJson.getString("fileDownUrl"))) {
                return MD5.SHA256Hex(fileSuffix + paramJson.getString("fileDownUrl"));
            }
            // An empty hash only arises when neither base64 nor URL is non-blank. In that case no
            // stored file can match, because matching compares against this empty value.
            return "";
        } else {
            // Here the hash is taken over the content at the stored path, so the same bytes sent
            // once as base64 and once by URL get the same hash.
            return FileUtils.getSHA256(path);
        }
    }

    private String upload(JSONObject paramJson, String storePath, String fileName) {
        String path;
        // The literal text "null" is treated as absent base64, so such a request falls through to
        // the URL branch.
        if (StringUtils.isNotBlank(paramJson.getString("base64")) && !"null".equals(paramJson.getString("base64"))) {
            path = FileUploadUtils.uploadBase64(storePath, fileName, paramJson.getString("base64"));
        } else if (StringUtils.isNotBlank(paramJson.getString("fileDownUrl"))) {
            path = upFileOfUrl(paramJson.getString("fileDownUrl"), storePath, fileName);
        } else {
            // An empty path tells upFile to fail with "文件上传地址为空" after de-duplication has run.
            path = "";
        }
        return path;
    }

    private String upFileOfUrl(String url, String storePath, String fileName) {
        // Only http and https addresses are downloaded and re-stored. Any other string is used
        // directly as the file path.
        if (url.startsWith("https:") || url.startsWith("http:")) {
            // The address check throws MsgException to stop the download. It returns null when the
            // check is skipped, and FileUtils.getFileContent then gets a null address.
            InetAddress address = validateUrlNotInternal(url);

            Pair<String, byte[]> pair =  FileUtils.getFileContent(url, address);
            // A missing response or an empty body becomes a MsgException, which the entry methods
            // turn into a failure result.
            if (pair != null && pair.getRight() != null) {
                LOGGER.info("【发票云API】影像采集，下载文件{}类型{}大小{}：", url, pair.getLeft(), pair.getRight().length);
                return FileUploadUtils.uploadBytes(storePath, fileName, pair.getRight());
            } else {
                throw new MsgException("9999", "下载文件失败");
            }
        } else {
            // 非http地址直接作为文件地址使用
            LOGGER.info("【发票云API】影像采集，下载文件：{}", url);
            return url;
        }
    }

    /**
     * SSRF防护：URL黑名单校验
     * 禁止访问内网地址，防止服务端请求伪造；返回校验过的地址，下载只连此地址（未校验时为 null）
     */
    private InetAddress validateUrlNotInternal(String url) {
        // Empty, disabled and whitelisted cases all return null before any host lookup.
        if (StringUtils.isEmpty(url))
        {
            LOGGER.info("地址为空检测放行");
            return null;
        }
        // 未开启检测时放行
        boolean close = !("1".equals(ImcConfigUtil.getValue("bds_config", "ssrf_check_open")));
        if (close)
        {
            LOGGER.info("关闭检测放行");
            return null;
        }
        String whiteUrls = ImcConfigUtil.getValue("bds_config", "ssrf_check_white_urls");
        if (StringUtils.isNotEmpty(whiteUrls))
        {
            // Entries are separated by semicolons. For a URL with host h and port 8443, the entry
            // "h:8443" matches, the plain host "h" matches on any port, and any entry the full URL
            // starts with also matches.
            String[] whiteUrlArr = whiteUrls.split(";");
            // For an address that cannot be parsed, urlHost is "". Only the prefix test can then
            // match, because empty entries are skipped.
            String urlHost = getHostAndPort(url);
            for (String wUrl : whiteUrlArr)
            {
                // An entry names the address's host, its host and port, or the start of the address.
                if (StringUtils.isNotEmpty(wUrl) && (wUrl.equalsIgnoreCase(urlHost)
                        || wUrl.equalsIgnoreCase(StringUtils.substringBefore(urlHost, ":")) || url.startsWith(wUrl)))
                {
                    LOGGER.info("白名单放行{} {}", url, wUrl);
                    return null;
                }
            }
        }

        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();

            // 解析主机名对应的IP
            InetAddress address = InetAddress.getByName(host);
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
                LOGGER.info("【SSRF防护】拒绝访问内网地址，url：{}，ip：{}", url, address.getHostAddress());
                throw new MsgException("9999", "文件下载地址不合法");
            }
            // 额外检查：阻止0.0.0.0/8网段
            byte[] addr = address.getAddress();
            // Only IPv4 results have 4 bytes, so the first-octet-zero rule does not apply to IPv6
            // addresses.
            if (addr.length == 4) {
                int first = addr[0] & 0xFF;
                if (first == 0) {
                    throw new MsgException("9999", "文件下载地址不合法");
                }
            }
            return address;
        } catch (MsgException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("【SSRF防护】URL校验失败，url：{}，错误：{}", url, e.getMessage(), e);
            throw new MsgException("9999", "文件下载地址无效");
        }
    }

    private static String getHostAndPort(String url) {
        try {
            URL parsed = new URL(url);
            // getPort returns -1 when the URL has no explicit port. A URL on its default port
            // therefore yields only the host, and only host-only or prefix entries can match it.
            return parsed.getPort() < 0 ? parsed.getHost() : parsed.getHost() + ":" + parsed.getPort();
        } catch (Exception e) {
            return "";
        }
    }

    private ApiResult upFile(JSONObject paramJson) {
        long beginTime = System.currentTimeMillis();
        //生成文件名
        String uuid = String.valueOf(UUID.randomUUID());
        String fileName = uuid;
        String sFileName = uuid + "_s.jpg";
        String fileSuffix = paramJson.getString("fileSuffix");
        String billType = paramJson.getString("billType");
        String resource = paramJson.getString("resource");
        String scanBillNo = paramJson.getString("scanBillNo");
        String fileCollectNode = paramJson.getString("fileCollectNode");
        Long fileSeq = paramJson.getLong("fileSeq");
        String pageId = FileCollectUtils.getPageId(paramJson);
        // A leading dot is dropped, so ".pdf" and "pdf" both give a file name such as "<uuid>.pdf"
        // and the suffix "pdf" used below.
        if (fileSuffix.startsWith(".")) {
            fileSuffix = fileSuffix.substring(1);
        }
        fileName = fileName + "." + fileSuffix;
        // 去重相关
        List<FileInfo> fileInfos = new FileCollectService(pageId).queryFileByPageId2Open(null);
        String path = upload(paramJson, FileUploadUtils.getBdsFileDir(resource) + fileName, fileName);
        String fileId = getFileId(paramJson, path);
        Optional<FileInfo> first = fileInfos.stream().filter(v -> StringUtils.equals(fileId, v.getFileHash())).findFirst();
        // 重复的影像是否删除
        boolean openFileCollectDel = "1".equals(ImcConfigUtil.getValue("bds_config", "openFileCollectDel"));
        if (first.isPresent() && openFileCollectDel) {
            FileInfo fileInfo = first.get();
            DeleteServiceHelper.delete("bds_file", new QFilter[]{new QFilter("id", "=", fileInfo.getFileId())});
            DeleteServiceHelper.delete("bds_invoice", new QFilter[]{new QFilter("fileid", "=", fileInfo.getFileId())});
        }
        LOGGER.info("上传服务器：" + "fileName：" + fileName + ", url：" + path + ", fileId: " + fileId);
        if (StringUtils.isBlank(path)) {
            return OpenServiceConstant.failResult("9999", "文件上传地址为空");
        }
        // Default order is the current millisecond count plus the existing count plus one; with 3
        // files already on the page that is now+4. A fileSeq in the request replaces it.
        long seq = System.currentTimeMillis() + fileInfos.size() + 1;
        if (fileSeq != null) {
            seq = fileSeq;
        }
        boolean needRecognition = "1".equals(paramJson.getString("needRecognition"));
        String fileType4Param = paramJson.getString("fileType");
        // 获取文件类型
        JSONObject fileTypeJson = getFileType(needRecognition, fileName, path, fileType4Param);
        // A null result only comes from a failed automatic classification. Files sent without
        // recognition always get a type.
        if (fileTypeJson == null) {
            return OpenServiceConstant.failResult("9999", "文件类型解析失败");
        }
        String fileType = fileTypeJson.getString("fileType");
        LOGGER.info("【影像采集接口】文件类型{} {} {} {}", needRecognition, fileType, fileTypeJson, fileType4Param);
        //封面类型，那么目前只允许扫描一张封面，删除
        if (StringUtils.equals(fileType, "cover") && !BdsConfigContant.openMultiCover()) {
            long billId = getBillId(scanBillNo);
            deleteCoverByBillId(billId);
            deleteCoverByPageId(pageId);
        }
        DynamicObject fileDO = BusinessDataServiceHelper.newDynamicObject("bds_file");
        //pdf,jpg,png,jpeg,ofd
        if (StringUtils.equals(fileSuffix, "pdf")) {
            fileDO.set("pdf_url", path);
            String sPath = FileUploadUtils.pdf2imageAndUpload(path, sFileName, FileUploadUtils.getBdsFileDir(resource) + sFileName);
            fileDO.set("snapshot_url", sPath);
            fileDO.set("snapshot_name", sFileName);
        } else if (FileContant.isImage(fileSuffix)) {
            fileDO.set("snapshot_url", path);
            fileDO.set("snapshot_name", fileName);
        } else if ("ofd".equalsIgnoreCase(fileSuffix)) {
            // 保存ofd转化的jpg,pdf
            JSONObject jpg = RecognitionService.ofdConvert(path, FileUtils.getFileDir() + fileId, fileName, fileId);
            fileDO.set("pdf_url", jpg.getString("pdf"));
            fileDO.set("snapshot_url", jpg.getString("image"));
        }
        fileDO.set("file_url", path);
        fileDO.set("file_name", fileName);
        fileDO.set("file_suffix", fileSuffix);
        fileDO.set("file_hash", fileId);
        fileDO.set("file_type", fileType);
        fileDO.set("create_time", new Date());
        fileDO.set("update_time", new Date());
        fileDO.set("creater", RequestContext.get().getUserId());
        if (StringUtils.isEmpty(fileCollectNode)) {
            fileCollectNode = "0";
        }
        fileDO.set("file_collect_node", fileCollectNode);
        fileDO.set("delete_status", "0");
        fileDO.set("file_seq", seq);
        // 上传序号与文件序号一致
        fileDO.set("upload_seq", seq);
        fileDO.set("status", "waiting");
        fileDO.set("file_collect_type", "3");
        fileDO.set("billid", 0L);
        fileDO.set("image_status", "");
        fileDO.set("file_num", RecognitionService.getBillFileNum());
        fileDO.set("migration", "0");
        fileDO.set("resource", resource);
        fileDO.set("billtype", billType);
        fileDO.set("pageid", pageId);
        // The size is read from the stored path, so for a non-http path given as fileDownUrl it
        // reflects whatever that path points to.
        fileDO.set("file_size", FileUtils.getAttachSize(path));
        // 需要识别时取识别结果
        if (needRecognition) {
            // deal_status "2" marks files sent to recognition and "5" marks files stored without
            // it. For a recognized cover, the bill number comes from the classifier, not from
            // scanBillNo.
            fileDO.set("deal_status", "2");
            if ("cover".equals(fileType)) {
                fileDO.set("billno", fileTypeJson.getString("billNo"));
            }
            fileDO.set("pagenum", fileTypeJson.getString("pageNum"));
        } else {
            // 不识别时封面取入参的影像编码
            fileDO.set("deal_status", "5");
            if ("cover".equals(fileType)) {
                fileDO.set("billno", scanBillNo);
            }
        }
        // The save returns the saved objects. The first one supplies the generated id that the
        // recognition step needs.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{fileDO});
        ApiResult result = OpenServiceConstant.successResult();
        JSONObject json = new JSONObject();
        json.put("srcPath", path);
        // fileNo returns the content hash, not the database id. Callers can compare it across
        // uploads of the same content.
        json.put("fileNo", fileId);
        json.put("fileType", fileType);
        result.setData(json);
        // 记录日志
        recordLog(paramJson, result, beginTime, System.currentTimeMillis());
        if (needRecognition) {
            // 增加文件计数
            String uploadBatch = FileCollectUtils.getPageId(paramJson);
            // Counts the new file in the batch for this page id before the check is started.
            RecognitionService.incFileCount(uploadBatch, 1);
            // 发起识别校验
            List<Long> fileIdList = Lists.newArrayList();
            fileIdList.add(((DynamicObject) save[0]).getLong("id"));
            String syncRecognition = paramJson.getString(SYNC_RECOGNITION);
            // Only "1" runs the check in this thread. A missing value, possible when this method
            // is called without either entry method, leads to the asynchronous path.
            if ("1".equals(syncRecognition)) {
                RecognitionService.recognitionCheck(fileIdList, uploadBatch, true, false);
            } else {
                RecognitionService.recognitionCheckAsync(fileIdList, uploadBatch, false);
            }
        }

        return result;
    }

    private JSONObject getFileType(boolean needRecognition, String fileName, String path, String fileType4Param) {
        JSONObject fileTypeJson;
        if (needRecognition) {
            try {
                // Any exception from the classifier is logged and turned into null, which upFile
                // reports as a type parse failure.
                fileTypeJson = AutoClassifyService.getFileType(path, fileName, null);
            } catch (Exception e) {
                LOGGER.info("文件类型解析失败", e);
                return null;
            }
        } else {
            fileTypeJson = new JSONObject();
            // Without recognition, the request can only pick cover or invoice. Any other or blank
            // value is stored as attach.
            fileTypeJson.put("fileType", getFileType4Param(fileType4Param));
        }
        return fileTypeJson;
    }

    private void deleteCoverByPageId(String pageId) {
        // A blank page id skips the delete, so the cover filter never runs without a page
        // condition.
        if (StringUtils.isNotEmpty(pageId)) {
            QFilter filter1 = new QFilter("file_type", "=", "cover");
            QFilter filter2 = new QFilter("pageid", "=", pageId);
            DeleteServiceHelper.delete("bds_file", new QFilter[]{filter1, filter2});
        }
    }

    private void deleteCoverByBillId(long billId) {
        // Zero means that no bill was found for scanBillNo, so no delete by bill id happens.
        if (0 != billId) {
            QFilter filter1 = new QFilter("file_type", "=", "cover");
            QFilter filter2 = new QFilter("billid", "=", billId);
            DeleteServiceHelper.delete("bds_file", new QFilter[]{filter1, filter2});
        }
    }

    private long getBillId(String scanBillNo) {
        // Returns 0 when scanBillNo is null, when no bill is found, or when the lookup returns
        // null at any step.
        return Optional.ofNullable(scanBillNo)
                .map(imageNo -> new FileCollectService(null).queryBillByNo(imageNo))
                .map(t -> t.getLong("id"))
                .orElse(0L);
    }

    private ApiResult checkMust0(JSONObject paramJson) {
        //校验base64和url二者至少一项
        String base64 = paramJson.getString("base64");
        String url = paramJson.getString("fileDownUrl");
        // Checks run in a fixed order: content, suffix, allowed extension, scanBillNo, resource,
        // then bill type. The first failure is returned.
        if (StringUtils.isBlank(base64) && StringUtils.isBlank(url)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "文件base64和文件下载地址至少一项不为空。");
        }
        //校验文件后缀
        String fileSuffix = paramJson.getString("fileSuffix");
        if (StringUtils.isBlank(fileSuffix)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "文件后缀不能为空。");
        }
        ApiResult result = checkExt(fileSuffix);
        if (result != null) {
            return result;
        }
        String scanBillNo = paramJson.getString("scanBillNo");
        if (StringUtils.isBlank(scanBillNo)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "影像编码不能为空。");
        }
        String resource = paramJson.getString("resource");
        if (StringUtils.isBlank(resource)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "文件来源不能为空。");
        }
        // 收单机来源不校验单据类型
        if ("REG_SDJ".equals(resource) || "1".equals(paramJson.getString("sdjApiFlag"))) {
            return null;
        }
        // 校验单据类型及其是否已维护
        String billType = paramJson.getString("billType");
        if (StringUtils.isBlank(billType)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "单据类型不能为空。");
        }

        DynamicObject billTypeDO = FileCollectUtils.getBillType(billType);
        // The sdjApiFlag test is always true here, because flag "1" already returned above. A bill
        // type that is not set up is therefore always rejected.
        if (!"1".equals(paramJson.getString("sdjApiFlag")) && billTypeDO == null) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "未维护单据类型。");
        }
        return null;
    }

    private void showLog(JSONObject param) {
        // Works on a copy made through JSON text, so removing base64 for logging does not change
        // the request that upFile reads later.
        JSONObject jsonObject = JSONObject.parseObject(param.toJSONString());
        if (StringUtils.isNotBlank(jsonObject.getString("base64"))) {
            jsonObject.remove("base64");
            jsonObject.put("hasBase64", "1");
        }
        LOGGER.info("【发票云API】影像采集，请求信息：{}", jsonObject.toJSONString());
    }

    private void recordLog(JSONObject param, ApiResult result, long beginTime, long endTime) {
        JSONObject jsonObject = JSONObject.parseObject(param.toJSONString());
        if (StringUtils.isNotBlank(jsonObject.getString("base64"))) {
            jsonObject.remove("base64");
            jsonObject.put("hasBase64", "1");
        }
        // The same stripped copy feeds both log calls, with scanBillNo as the business key and
        // "fileCollect" as the operation.
        APIOperateLogUtils.recordOperateLog(jsonObject, "", "fileCollect", param.getString("scanBillNo"));
        APIOperateLogUtils.recordOperateLogResult(jsonObject, new Date(beginTime), new Date(endTime), JSONObject.toJSONString(result));
    }

    private ApiResult checkExt(String fileSuffix) {
        // Normalizes to the dotted form used in the allowed list, so "pdf" is checked as ".pdf".
        if (! fileSuffix.startsWith(".")) {
            fileSuffix = "." + fileSuffix;
        }
        String allowExt = ImcConfigUtil.getValue("bds_config", "collect_allowExt");
        if (StringUtils.isBlank(allowExt)) {
            allowExt = ".jpg,.jpeg,.png,.ofd,.pdf,.xls,.xlsx,.pptx,.txt,.doc,.docx";
        }
        // Matching is an exact, case-sensitive set lookup on the comma-split list, so ".PDF" is
        // rejected by the default list.
        Set<String> allowExtSet = Arrays.stream(allowExt.split(",")).collect(Collectors.toSet());
        if (!allowExtSet.contains(fileSuffix)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "fileSuffix不在【" + allowExt + "】范围内。");
        }
        return null;
    }

    private String getFileType4Param(String fileType) {
        // Only the exact lower-case values cover and invoice pass through; "Cover", blank and null
        // all become attach.
        if (StringUtils.isNotBlank(fileType) &&
                (StringUtils.equals(fileType, "cover")
                || StringUtils.equals(fileType, "invoice"))) {
            return fileType;
        } else {
            return "attach";
        }
    }

}
