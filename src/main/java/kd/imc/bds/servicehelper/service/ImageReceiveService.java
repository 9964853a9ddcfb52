/*
 * Serves outside requests about scanned image bills: it builds scanner and viewer page URLs,
 * records pushed bill information in bds_bill, and moves a bill's image_status through the reject,
 * cancel-reject, void, archive and add-scan states. Each handler turns its input map into JSON
 * with getRequestParam, checks the keys it needs, and answers with a JSONObject whose code and
 * message come from createJSONObject. Handlers that change state find the bill by image number,
 * save it and write an operation log inside a new transaction, and they mark that transaction for
 * rollback on any Throwable. The reject and archive handlers also post the new status to the URL
 * configured as SDJ_API_URL, but only when that value is set.
 */
package kd.imc.bds.servicehelper.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.enums.InvoicePlatformEnum;
import kd.imc.bds.common.expense.ImageSyncService;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.service.NotifyService;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.SysConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance fields apart from the static logger, so each call works only from its argument,
 * the bds_config settings and the database.
 */
public class ImageReceiveService {

    private static Log logger = LogFactory.getLog(ImageReceiveService.class);

    /**
     * 电子档家单据状态：审核通过
     */
    private static final String SDJ_IMAGE_STATUS_1 = "1";
    /**
     * 电子档家单据状态：退回重拍
     */
    private static final String SDJ_IMAGE_STATUS_2 = "2";

    /**
     * 获取扫描首页地址
     *
     * @param param
     *            请求参数
     * @return Map<String, Object>
     */
    public Map<String, Object> getScanHomeUrl(Map<String, Object> param) {
        // Takes the domain context URL and appends every entry of param as a key=value query pair,
        // in the map's iteration order; for example {scanBillNo=X1} gives
        // ".../index.html?formId=bds_scanner&scanBillNo=X1".
        logger.info("获取扫描首页地址参数:{}", JSONObject.toJSONString(param));
        JSONObject resJson = new JSONObject();
        String domainContextUrl = UrlService.getDomainContextUrl();
        StringBuilder builder = new StringBuilder(domainContextUrl).append("/index.html?formId=bds_scanner");
        if (!CollectionUtils.isEmpty(param)) {
            Iterator<Map.Entry<String, Object>> iterator = param.entrySet()
                .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                builder.append('&')
                    .append(entry.getKey())
                    .append('=')
                    .append(entry.getValue());
            }
        }
        // The url key is added after the loop, so it never appears in the query string itself. The
        // caller's own map, with url added, is what comes back as data.
        param.put("url", builder.toString());
        return createSuccess(param);
    }

    /**
     * 影像退回重拍
     *
     * @param param
     *            请求参数
     * @return Map<String, Object>
     */
    public Map<String, Object> rescan(Map<String, Object> param) {
        logger.info("退回重扫参数:{}", JSONObject.toJSONString(param));
        JSONObject requestParam = getRequestParam(param);
        if (null == requestParam) {
            return createParamEmpty("参数不能为空");
        }
        // The image number is required; a blank value is answered with code 4001 before any
        // transaction is opened.
        String scanBillNo = requestParam.getString("scanBillNo");
        if (StringUtils.isBlank(scanBillNo)) {
            return createParamEmpty("scanBillNo参数不能为空");
        }
        // The reason is optional and is stored exactly as received, even when it is null.
        String rejectReason = requestParam.getString("rejectReason");
        // The bill save, the soft delete of its files and the log insert share this new
        // transaction, so they commit or roll back as one unit.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject obj = getDynamicObjectByImageNo(scanBillNo);

                if (obj != null) {
                    // The prior status and the bill type are read before the bill is overwritten.
                    // The log needs the old status to record the transition, and the file-deletion
                    // check needs the type.
                    String prevImageStatus = obj.getString("image_status");
                    String expenseType = obj.getString("entityid");
                    obj.set("image_status", BdsBillStatusEnum.STATUS_REJECT.getStatus());
                    String userId = RequestContext.get().getUserId();
                    obj.set("backscan_user", userId);// 退回重扫用户
                    obj.set("backscan_remark", rejectReason);// 退回重扫意见
                    obj.set("backscan_time", new Date());// 退回重扫时间
                    obj.set("rescan_status", "1");
                    obj.set("modifytime", new Date());
                    // 驳回重拍后清除同步资源标记、以便再次收单同步资源状态正确
                    obj.set("finish_sync_resource", 0L);// 资源同步状态回退不成功
                    // The bill is saved before its files are soft-deleted and before the log is
                    // written. If either later step throws, the catch block rolls this save back
                    // too.
                    SaveServiceHelper.save(new DynamicObject[] {obj});
                    // 驳回后按配置（全部或指定单据类型）删除原影像文件
                    if ("1".equals(ImcConfigUtil.getValue("bds_config", "rescan_del_scan_image"))
                        || BdsConfigContant.containKey(
                            ImcConfigUtil.getValue("bds_config", "rescan_del_scan_image_type"), expenseType)) {
                        // This runs when rescan_del_scan_image is exactly "1", which covers every
                        // bill type. Otherwise it runs only when BdsConfigContant.containKey
                        // matches this bill's entityid against the configured type value.
                        delScanImageFile(obj.getLong("id"), obj.getString("image_no"));
                    }
                    // 退回重扫插入操作日志
                    BillLogService service = new BillLogService();
                    // The notification that follows runs while the transaction is still open.
                    // sendToSDJ only logs an IOException, but any other exception it throws
                    // reaches the catch block below and undoes the save.
                    service.insertOprateLog(obj, "reject", prevImageStatus);

                    // 通知电子档家
                    sendToSDJ(scanBillNo, SDJ_IMAGE_STATUS_2, rejectReason);
                } else {
                    // No bill carries this image number, so the transaction closes with nothing
                    // written.
                    return createJSONObject("0002", String.format("影像编号%s不存在", scanBillNo));
                }
            } catch (Throwable e) {
                // Any Throwable, errors included, rolls back every write in this handler and is
                // reported to the caller as code 0001.
                h.markRollback();
                logger.error("退扫影像错误", e);
                return createJSONObject("0001", "退扫失败");
            }
        }
        return createSuccess();
    }

    /**
     * 删除单据关联的影像文件（软删除）
     *
     * @param billId
     * @param imageNo
     */
    public void delScanImageFile(long billId, String imageNo) {
        // A bill id of 0 is treated as "no bill", so nothing is queried and no file is touched.
        if (billId != 0) {
            // 按配置过滤不删除的影像文件
            // 影像文件表(bds_file) 过滤字段（property）,操作符（cp）,值（value）
            // [{"property":"filename","cp":"like","value":"%会议议程%"}] json
            String filterVal = ImcConfigUtil.getValue("bds_config", "delscanimagefile_filter_val");
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter("billid", "=", billId));
            qFilters.add(new QFilter("delete_status", "=", "0"));// 未删除
            // When the setting is empty, every file of the bill that is not yet deleted is
            // selected.
            if (StringUtils.isNotEmpty(filterVal)) {
                JSONArray filterArr = JSONObject.parseArray(filterVal);
                for (int i = 0; i < filterArr.size(); i++) {
                    JSONObject filterJson = filterArr.getJSONObject(i);
                    QFilter qFilterTemp = new QFilter(filterJson.getString("property"), filterJson.getString("cp"),
                        filterJson.get("value"));
                    qFilters.add(qFilterTemp);
                }
            }
            // Only the id column is read here. The soft delete itself is done by
            // FileCollectService.supplementDelete, keyed by these ids and the image number.
            DynamicObjectCollection needDelFObjs =
                QueryServiceHelper.query("bds_file", "id", qFilters.toArray(new QFilter[0]));
            // 需要删除的影像文件ID
            List<Long> needSupDelFileIds =
                needDelFObjs.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            logger.info("[影像驳回]（软）删除影像{} {} {}", billId, imageNo, needSupDelFileIds);

            // 软删除，删除记录更新状态
            FileCollectService fileCollectService = new FileCollectService(null);
            // The id list is passed on even when it is empty.
            fileCollectService.supplementDelete(needSupDelFileIds, imageNo);
        }
    }

    /**
     * 退回重扫影像取消
     *
     * @param param
     *            请求参数
     * @return Map<String, Object>
     */
    public Map<String, Object> cancelRescan(Map<String, Object> param) {
        // Reverses rescan. It changes only image_status, and the backscan fields set by rescan are
        // left as they are.
        logger.info("取消退扫参数:{}", JSONObject.toJSONString(param));
        JSONObject requestParam = getRequestParam(param);
        if (null == requestParam) {
            return createParamEmpty("参数不能为空");
        }
        String scanBillNo = requestParam.getString("scanBillNo");
        if (StringUtils.isBlank(scanBillNo)) {
            return createParamEmpty("scanBillNo参数不能为空");
        }
        // The status save and the log insert share one new transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject obj = getDynamicObjectByImageNo(scanBillNo);

                // A bill that exists but is not in reject status gets the same 0002 "does not
                // exist" reply as a missing bill, and nothing is saved.
                if (obj != null && BdsBillStatusEnum.STATUS_REJECT.getStatus()
                    .equals(obj.getString("image_status"))) {
                    String prevImageStatus = obj.getString("image_status");
                    // The bill goes back to submit status whatever state it was in before the
                    // reject.
                    obj.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT.getStatus());
                    obj.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[] {obj});
                    // 退回重扫取消插入操作日志
                    BillLogService service = new BillLogService();
                    // Logged under the action key "cancel2", which keeps it apart from the
                    // "cancel" key that destroyImage uses.
                    service.insertOprateLog(obj, "cancel2", prevImageStatus);
                } else {
                    return createJSONObject("0002", String.format("影像编号%s不存在", scanBillNo));
                }
            } catch (Throwable e) {
                h.markRollback();
                logger.error("退扫影像错误", e);
                return createJSONObject("0001", "退扫失败");
            }
        }
        return createSuccess();
    }

    /**
     * 查看影像
     *
     * @param param
     *            请求参数
     * @return Map<String, Object>
     */
    public Map<String, Object> viewPhoto(Map<String, Object> param) {
        logger.info("查看影像参数:{}", JSONObject.toJSONString(param));
        JSONObject requestParam = getRequestParam(param);
        if (null == requestParam) {
            return createParamEmpty("参数不能为空");
        }
        String scanBillNo = requestParam.getString("scanBillNo");
        if (StringUtils.isBlank(scanBillNo)) {
            return createParamEmpty("scanBillNo参数不能为空");
        }
        // Uses the same URL scheme as getScanHomeUrl, with form bds_view_image. The query string
        // comes from the caller's original map, including scanBillNo.
        String domainContextUrl = UrlService.getDomainContextUrl();
        StringBuilder builder = new StringBuilder(domainContextUrl).append("/index.html?formId=bds_view_image");
        Iterator<Map.Entry<String, Object>> iterator = param.entrySet()
            .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            builder.append('&')
                .append(entry.getKey())
                .append('=')
                .append(entry.getValue());
        }

        // requestParam is a fresh parsed copy, so the url key is added to the response data
        // without changing the caller's map.
        requestParam.put("url", builder.toString());
        return createSuccess(requestParam);
    }

    /**
     * 获取查看H5影像地址
     *
     * @param param
     *            请求参数，系统参数bds_config|getH5ViewPageUrlFormId的值为1则返回结果中加入formId
     * @return Map<String, Object>
     */
    public Map<String, Object> getH5ViewPageUrl(Map<String, Object> param) {
        // Works like viewPhoto but targets the mobile page. The form is passed in the "form" query
        // key, not "formId".
        logger.info("查看H5影像参数:{}", JSONObject.toJSONString(param));
        JSONObject requestParam = getRequestParam(param);
        if (null == requestParam) {
            return createParamEmpty("参数不能为空");
        }
        String scanBillNo = requestParam.getString("scanBillNo");
        if (StringUtils.isBlank(scanBillNo)) {
            return createParamEmpty("scanBillNo参数不能为空");
        }
        // The mobile domain context URL replaces the desktop one used by viewPhoto and
        // getScanHomeUrl.
        String domainContextUrl = UrlService.getMobileDomainContextUrl();// 使用移动端域名
        StringBuilder builder = new StringBuilder(domainContextUrl).append("/mobile.html?form=bds_mobile_image_list");
        Iterator<Map.Entry<String, Object>> iterator = param.entrySet()
            .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            builder.append('&')
                .append(entry.getKey())
                .append('=')
                .append(entry.getValue());
        }

        requestParam.put("url", builder.toString());
        // 按配置在返回结果中加入formId
        if ("1".equals(ImcConfigUtil.getValue("bds_config", "getH5ViewPageUrlFormId"))) {
            requestParam.put("formId", "bds_mobile_image_list");
        }
        return createSuccess(requestParam);
    }

    /**
     * 单据是否可以归档
     *
     * @param param
     *            单据查询条件
     * @return Map<String, Object>
     */
    public Map<String, Object> erpBillEnablePost(Map<String, Object> param) {
        // No bill lookup is made. Any non-empty request is answered with success.
        logger.info("是否可以归档参数:{}", JSONObject.toJSONString(param));
        // An empty map is the only input that produces code 4001 here. Every other input gets
        // 0000.
        JSONObject requestParam = getRequestParam(param);
        if (null == requestParam) {
            return createParamEmpty("参数不能为空");
        }
        return createSuccess();
    }

    /**
     * 作废影像
     *
     * @param param
     *            单据查询条件
     * @return Map<String, Object>
     */
    public Map<String, Object> destroyImage(Map<String, Object> param) {
        // Voids a bill. Unlike rescan, it neither deletes files nor notifies the SDJ endpoint.
        logger.info("删除影像参数:{}", JSONObject.toJSONString(param));
        JSONObject requestParam = getRequestParam(param);
        if (null == requestParam) {
            return createParamEmpty("参数不能为空");
        }
        String scanBillNo = requestParam.getString("scanBillNo");
        if (StringUtils.isBlank(scanBillNo)) {
            return createParamEmpty("scanBillNo参数不能为空");
        }
        String rejectReason = requestParam.getString("deleteReason");
        // The status save and the log insert commit or roll back together.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject obj = getDynamicObjectByImageNo(scanBillNo);
                if (obj != null) {
                    String prevImageStatus = obj.getString("image_status");
                    // The bill is set to cancel status whatever its current status is; no state
                    // check is made first.
                    obj.set("image_status", BdsBillStatusEnum.STATUS_CANCEL.getStatus());
                    obj.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[] {obj});
                    // 作废影像插入操作日志
                    BillLogService service = new BillLogService();
                    // This cancel status is what pushImageInfo later resets to waiting when the
                    // same bill is pushed again.
                    service.insertOprateLog(obj, "cancel", prevImageStatus);
                } else {
                    return createJSONObject("0002", String.format("影像编号%s不存在", scanBillNo));
                }
            } catch (Throwable e) {
                h.markRollback();
                logger.error("删除影像错误", e);
                return createJSONObject("0001", "删除影像失败");
            }
        }
        return createSuccess();
    }

    /**
     * 推送单据业务信息
     *
     * @param param
     *            推送单据信息
     * @return
     */
    public Map<String, Object> pushImageInfo(Map<String, Object> param) {
        logger.info("推送影像参数:{}", JSONObject.toJSONString(param));
        // The save flag is read up front, but it is consulted only on the non-AWS path.
        String saveFlag = ImcConfigUtil.getValue("bds_config", "savePushImage");
        // 判定当前发票平台，aws版本直接同步影像
        InvoicePlatformEnum platformSys = SysConfigUtils.getInvoicePlatform();
        logger.info("推送影像配置参数 {} {}", platformSys, saveFlag);
        // 给入参增加二开配置信息
        updateParam(param);
        // On the AWS platform the whole map is handed to syncImage4Aws and success is returned,
        // with no key checks and no bds_bill write.
        if (InvoicePlatformEnum.AWS == platformSys) {
            ImageSyncService iss = new ImageSyncService();
            iss.syncImage4Aws(JSONObject.parseObject(SerializationUtils.toJsonString(param)));
            return createSuccess();
        }
        // 未开启保存推送影像且单据类型无需保存时，直接返回成功
        if (!"1".equals(saveFlag)) {
            // When savePushImage is not "1", bill types not accepted by needSavePushExpenseType
            // are acknowledged without being saved. A push with no fbillTypeCode also falls into
            // this case.
            if (notNeedSavePushExpenseType(param)) {
                return createSuccess();
            }
        }
        // This handler reads the keys with an "f" prefix (fscanBillNo, fbillId, fbillTypeCode),
        // unlike the other handlers, which read scanBillNo.
        JSONObject requestParam = getRequestParam(param);
        if (null == requestParam) {
            return createParamEmpty("参数不能为空");
        }
        String scanBillNo = requestParam.getString("fscanBillNo");
        if (StringUtils.isBlank(scanBillNo)) {
            return createParamEmpty("fscanBillNo参数不能为空");
        }
        // fbillId is read after updateParam has run, so any configured prefix is already part of
        // it.
        String billId = requestParam.getString("fbillId");
        if (StringUtils.isBlank(billId)) {
            return createParamEmpty("billId参数不能为空");
        }
        String entityId = requestParam.getString("fbillTypeCode");

        if (StringUtils.isBlank(entityId)) {
            return createParamEmpty("entityId参数不能为空");
        }
        // The lookup, the reload and the save run in one new transaction, so a failure leaves any
        // existing record unchanged.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // billId、billType重复推送处理
                DynamicObject obj = getBill(billId, entityId, scanBillNo);
                // When no match is found a new bds_bill row is created in waiting status, with
                // createtime set to now.
                if (obj == null) {
                    obj = BusinessDataServiceHelper.newDynamicObject("bds_bill");
                    obj.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());// 待收单
                    obj.set("createtime", new Date());
                } else {
                    // 接口多次重推要更新关键字段
                    obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "bds_bill");
                    // getBill returns only the id, so the full record is loaded first; without the
                    // full record, set and save would lack the other fields.
                    String currImageStatus = obj.getString("image_status");
                    // 重复推送、影像状态为作废 更新为待收单，无状态也需要更新待收单状态
                    if (BdsBillStatusEnum.STATUS_CANCEL.getStatus()
                        .equals(currImageStatus) || StringUtils.isEmpty(currImageStatus)) {
                        // This line is reached on a re-push only when the stored status is cancel
                        // or empty. The bill then goes back to waiting and its createtime is
                        // renewed; any other status, archived for example, is kept.
                        obj.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());// 待收单
                        // 更新收单时间
                        obj.set("createtime", new Date());
                    }
                    // handle_status is set to "1" only for an existing record, never for a new
                    // one.
                    obj.set("handle_status", "1");
                }
                // The fields below are written on both paths, so the latest push wins. image_no
                // can change when the match was made by bill id and type.
                obj.set("modifytime", new Date());
                // 关联单据ID,与单据类型组成一条唯一记录的条件
                obj.set("expense_id", billId);
                // 单据类型
                obj.set("entityid", entityId);
                // 影像编号
                obj.set("image_no", scanBillNo);
                // The organization and creator are stored as longs parsed from the request; the
                // submitting user's name is stored as plain text.
                obj.set("org", requestParam.getLong("fapplyOrganizationCode"));
                obj.set("creator", requestParam.getLong("fapplyErpUserName"));
                obj.set("submit_user_name", requestParam.getString("fapplyUserName"));
                // One save inserts a new row or updates a loaded one.
                SaveServiceHelper.save(new DynamicObject[] {obj});
            } catch (Throwable e) {
                h.markRollback();
                logger.error("接收单据信息错误", e);
                return createJSONObject("0001", "处理失败");
            }
        }
        return createSuccess();
    }

    /**
     * 判断扫描单据类型不保存推送信息
     * 
     * @param param
     * @return
     */
    private boolean notNeedSavePushExpenseType(Map<String, Object> param) {
        Object entityId = param.get("fbillTypeCode");
        // Any value is turned into its string form before it is checked against the configured set
        // of bill types.
        if (entityId != null) {
            String expenseType = entityId.toString();
            // 是否需要保存推送数据类型集合 =false 过滤
            return !BdsConfigContant.needSavePushExpenseType(expenseType);
        }
        // A missing bill type counts as "not needed", so pushImageInfo returns success without
        // saving.
        return true;
    }

    /**
     * 判定当前订单是否已经存在【存在billid 且存在对应billtype就返回 不存在billid 判定imageNo是否存在】
     *
     * @param billId
     * @param entityId
     * @param imageNo
     * @return
     */
    private DynamicObject getBill(String billId, String entityId, String imageNo) {
        DynamicObject bill = null;
        // The pair lookup runs only when both values are non-blank.
        if (StringUtils.isNotBlank(billId) && StringUtils.isNotBlank(entityId)) {
            QFilter qFilter = new QFilter("expense_id", "=", billId);
            QFilter qFilter2 = new QFilter("entityid", "=", entityId);
            bill = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[] {qFilter, qFilter2});
        }
        // The image number is used as a fallback. For example, bill id "B1" with type "T" finds
        // nothing, but image number "IMG1" exists, so that row is returned.
        if (bill == null && StringUtils.isNotBlank(imageNo)) {
            QFilter qFilter = new QFilter("image_no", "=", imageNo);
            bill = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[] {qFilter});
        }
        // Returns null when neither lookup finds a row. Only the id column is filled.
        return bill;
    }

    /**
     * 此处做影像平台二开逻辑判定处理
     *
     * @param param
     */
    private void updateParam(Map<String, Object> param) {
        // 不覆盖重复影像依旧进行同步
        if (!param.containsKey("noCoverNeedSync")) {
            // The default applies only when the caller has not supplied noCoverNeedSync. The
            // setting "1" gives "1"; any other value, or none, gives "0".
            String noCoverNeedSyncInvoice = ImcConfigUtil.getValue("bds_config", "no_cover_need_sync_invoice");
            if (StringUtils.equals(noCoverNeedSyncInvoice, "1")) {
                // 不覆盖重复影像依旧进行同步
                param.put("noCoverNeedSync", "1");
            } else {
                // After this branch the map always holds noCoverNeedSync, which keeps it non-empty
                // for getRequestParam below.
                param.put("noCoverNeedSync", "0");
            }
        }
        // 业务单号追加前缀
        String billTypeConfig = ImcConfigUtil.getValue("bds_config", "billId_need_append_bill_type_config");
        // The setting is a list of segments separated by ";". Nothing is changed, or logged, when
        // it is blank.
        if (StringUtils.isNotBlank(billTypeConfig)) {
            // The map cannot be empty at this point, so this never takes getRequestParam's
            // empty-map return of null.
            JSONObject paramsJson = getRequestParam(param);
            String billTypeCode = paramsJson.getString("fbillTypeCode");
            String billId = paramsJson.getString("fbillId");
            // 判定配置中包含该单据类型
            if (StringUtils.containsIgnoreCase(billTypeConfig, billTypeCode) && StringUtils.isNotBlank(billId)) {
                // The whole setting is first checked, ignoring case, for the type code; a null
                // type code never matches. The prefix is the entire first segment that contains
                // the code. For example, setting "XM_;BX_" with type "bx" picks "BX_", and fbillId
                // "123" becomes "BX_123".
                String suffixBillId = Arrays.stream(billTypeConfig.split(";"))
                    .filter(s -> StringUtils.containsIgnoreCase(s, billTypeCode))
                    .findFirst()
                    .orElse("");
                // fbillId is overwritten in the caller's map, so every later reader sees the
                // prefixed value.
                param.put("fbillId", suffixBillId + billId);
            }
            logger.info("推送影像参数，更新入参{} {}", param, billTypeConfig);
        }
    }

    /**
     * 根据影像编号获取bds_bill表对应的单据
     *
     * @param scanBillNo
     *            影像编号
     * @return DynamicObject
     */
    private DynamicObject getDynamicObjectByImageNo(String scanBillNo) {
        // Used by every state-changing handler to find the bill by its image number.
        QFilter qFilter = new QFilter("image_no", "=", scanBillNo);
        // The query returns only the id column, which is then used to load the full record.
        DynamicObject obj = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[] {qFilter});
        if (obj != null) {
            // The full bds_bill record is loaded so that set followed by save writes back a
            // complete entity.
            obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "bds_bill");
            return obj;
        }
        return null;
    }

    /**
     * 推送单据业务信息
     *
     * @param param
     *            单据查询条件
     * @return Map<String, Object>
     */
    public Map<String, Object> pushImageInfoBatch(Map<String, Object> param) {
        return null;
    }

    /**
     * 影像归档
     *
     * @param param
     *            影像信息
     * @return Map<String, Object>
     */
    public Map<String, Object> auditImage(Map<String, Object> param) {
        logger.info("影像归档参数:{}", JSONObject.toJSONString(param));
        JSONObject requestParam = getRequestParam(param);
        if (null == requestParam) {
            return createParamEmpty("参数不能为空");
        }
        // The image number is passed straight to the lookup below.
        String scanBillNo = requestParam.getString("scanBillNo");

        // The status save, the log insert and the notification call all run in one new
        // transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject obj = getDynamicObjectByImageNo(scanBillNo);

                if (obj != null) {
                    String prevImageStatus = obj.getString("image_status");
                    // BdsBillStatusEnum.canAuditStatus decides whether the bill can be archived.
                    // When it returns false the status is kept, but auditor, modifytime, the log
                    // and the notification are still written.
                    boolean canAuditStatus = BdsBillStatusEnum.canAuditStatus(prevImageStatus);
                    logger.info("影像审核通过{} canAuditStatus{} prevImageStatus{}", scanBillNo, canAuditStatus,
                        prevImageStatus);
                    // 先判断是否可以调整为归档状态
                    if (canAuditStatus) {
                        // Reached only when the prior status allows archiving.
                        obj.set("image_status", BdsBillStatusEnum.STATUS_AUDIT_SUCCESS.getStatus());// 已归档
                    }
                    obj.set("modifytime", new Date());
                    // The auditor is set to the current user on every call, even when the status
                    // stayed the same.
                    obj.set("auditor", RequestContext.get()
                        .getCurrUserId());
                    SaveServiceHelper.save(new DynamicObject[] {obj});
                    // auditImage方法插入归档日志
                    BillLogService service = new BillLogService();
                    // The log stores the prior status; after the log, status "1" is sent to the
                    // SDJ endpoint with an empty reason, and the reason key is left out of that
                    // request.
                    service.insertOprateLog(obj, "audit", prevImageStatus);
                    // 通知电子档家
                    sendToSDJ(scanBillNo, SDJ_IMAGE_STATUS_1, "");
                } else {
                    return createJSONObject("0002", String.format("影像编号%s不存在", scanBillNo));
                }
            } catch (Throwable e) {
                h.markRollback();
                logger.error("审核影像错误", e);
                return createJSONObject("0001", "审核影像失败");
            }
        }
        // When closeAuditImageSuccess is "1", a successful archive returns null in place of the
        // 0000 result. Error replies from the earlier branches are still returned as usual.
        if ("1".equals(ImcConfigUtil.getValue("bds_config", "closeAuditImageSuccess"))) {// 按配置不返回归档成功结果
            return null;
        }
        return createSuccess();
    }

    /**
     * 影像补扫
     *
     * @param param
     *            影像信息
     * @return Map<String, Object>
     */
    public Map<String, Object> needAddImage(Map<String, Object> param) {
        logger.info("影像补扫参数:{}", JSONObject.toJSONString(param));
        // The result starts as success and is replaced by an error object on the failing paths. It
        // is returned only after the notification step.
        JSONObject resJson = createSuccess();
        JSONObject requestParam = getRequestParam(param);
        if (null == requestParam) {
            return createParamEmpty("参数不能为空");
        }
        String scanBillNo = requestParam.getString("scanBillNo");
        // Holds at most one bill id. It is handed to NotifyService after the transaction closes.
        List<Long> notifyBillId = new ArrayList<>(1);// 补录收单通知集合

        // The status save, the platform call, the file updates and the log share one new
        // transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject obj = getDynamicObjectByImageNo(scanBillNo);

                if (obj != null) {
                    // 当前状态不允许补扫时返回提示状态不对的信息
                    String prevImageStatus = obj.getString("image_status");
                    // A needFlag of "0" skips the status change, but the bill id is still
                    // collected for notification. Any other value, including no value, asks for an
                    // add-scan.
                    if (!"0".equals(requestParam.getString("needFlag"))) {// 0是不需要补扫
                        // The add-scan runs only if BdsBillStatusEnum.canAddscan accepts the prior
                        // status; otherwise the reply is code 0003.
                        if (BdsBillStatusEnum.canAddscan(prevImageStatus)) {
                            obj.set("image_status", BdsBillStatusEnum.STATUS_WAITING_ADD.getStatus());// 待补扫
                            obj.set("modifytime", new Date());
                            // The bill is saved first; then the image platform is told the bill is
                            // not ready, and every bds_file row of the bill is set to waiting-add
                            // as well.
                            SaveServiceHelper.save(new DynamicObject[] {obj});
                            // 通知影像平台单据未就绪
                            ImagePlatformHelper.pushNotReadyToPlatform(scanBillNo);
                            // 更新该影像所有文件 改为待补扫
                            updateFile(obj.getLong("id"), BdsBillStatusEnum.STATUS_WAITING_ADD.getStatus());
                            // needAddImage方法插入补扫日志
                            BillLogService service = new BillLogService();
                            // The log records the move from the prior status under the action key
                            // "needAdd".
                            service.insertOprateLog(obj, "needAdd", prevImageStatus);
                        } else {
                            // When the prior status has no matching enum value, the status name in
                            // the message is an empty string.
                            resJson = createJSONObject(
                                "0003",
                                String.format("影像编号%s状态为%s,不能更新状态成待补扫", scanBillNo,
                                    Optional.ofNullable(BdsBillStatusEnum.getStatus(prevImageStatus))
                                        .map(BdsBillStatusEnum::getName)
                                        .orElse("")));
                        }
                    }
                    // The id is collected whenever the bill was found and nothing threw, including
                    // the 0003 and needFlag "0" cases.
                    notifyBillId.add(obj.getLong("id"));
                } else {
                    resJson = createJSONObject("0002", String.format("影像编号%s不存在", scanBillNo));
                }
            } catch (Throwable e) {
                h.markRollback();
                logger.error("影像补扫错误", e);
                // The string form of the exception's cause is appended to the failure message.
                resJson = createJSONObject("0001", "影像补扫失败" + e.getCause());
            }
        }
        // This runs outside the transaction. The list is empty when the bill was missing or an
        // exception occurred.
        NotifyService.notifyWhenAddComplete(notifyBillId);
        return resJson;
    }

    /**
     * 通知电子档家单据状态
     * 
     * @param scanBillNo
     *            影像编号
     * @param imageStatus
     *            单据状态
     * @param rejectReason
     *            驳回理由
     */
    private void sendToSDJ(String scanBillNo, String imageStatus, String rejectReason) {
        // Without a configured URL, no request is made at all.
        String sdjUrl = ImcConfigUtil.getValue("bds_config", "SDJ_API_URL");
        if (StringUtils.isEmpty(sdjUrl)) {
            return;
        }
        // The request body holds the image number as billCode and the status as billStatus.
        JSONObject req = new JSONObject();
        req.put("billCode", scanBillNo);
        req.put("billStatus", imageStatus);
        // The reason key is added only for status "2", which rescan sends.
        if (StringUtils.equals(imageStatus, SDJ_IMAGE_STATUS_2)) {
            req.put("reason", rejectReason);
        }
        try {
            logger.info("通知收单机单据状态变更，参数{} ", req);
            // The JSON body is posted to the configured URL, and the response is only logged; it
            // is not parsed.
            String respStr = HttpUtil.doPostJson(sdjUrl, null, null, req.toJSONString());
            logger.info("通知收单机单据状态变更，结果{}", respStr);
        } catch (IOException e) {
            // An IOException is logged at info level and not rethrown, so the caller's transaction
            // goes on and commits.
            logger.info("通知收单机失败", e);
        }
    }

    /**
     * 更新该单据关联影像文件的状态
     * 
     * @param imageStatus
     *            影像状态
     * @param billid
     *            单据id
     */
    private void updateFile(long billid, String imageStatus) {
        // Loads every bds_file row that belongs to the bill, whatever its delete_status, with only
        // the listed fields.
        DynamicObject[] save = BusinessDataServiceHelper.load("bds_file", "image_status,modifier,update_time",
            new QFilter[] {new QFilter("billid", "=", billid)});
        // Each row gets the new status and a fresh update_time.
        for (DynamicObject aSave : save) {
            aSave.set("image_status", imageStatus);
            aSave.set("update_time", new Date());
        }
        // All rows are saved in one call, even when the array is empty.
        SaveServiceHelper.save(save);
    }

    /**
     * 获取请求 data 中的参数。
     */
    private JSONObject getRequestParam(Map<String, Object> param) {
        // An empty map gives null, which the handlers turn into code 4001.
        if (param != null && param.isEmpty()) {
            return null;
        }
        // The whole map is serialized and parsed, not a nested data entry. The result is a new
        // JSONObject, so later puts on it do not reach the caller's map.
        String json = SerializationUtils.toJsonString(param);
        JSONObject reqParam = JSONObject.parseObject(json);
        return reqParam;
    }

    /**
     * 创建结果对象。
     *
     * @param errorCode
     *            错误码。
     * @param desc
     *            错误信息描述。
     * @return 结果对象JSON。
     */
    private JSONObject createJSONObject(String errorCode, String desc) {
        // The code and the message are each written under two keys, errcode/errorCode and
        // description/message, so a caller can read either naming. The codes used in this class
        // are 0000 success, 0001 exception, 0002 bill not found, 0003 status not allowed and 4001
        // empty or missing parameter.
        JSONObject result = new JSONObject();
        result.put("errcode", errorCode);
        result.put("errorCode", errorCode);
        result.put("description", desc);
        result.put("message", desc);
        return result;
    }

    /**
     * 创建结果对象。有返回值
     *
     * @param errorCode
     *            错误码。
     * @param desc
     *            错误信息描述。
     * @param data
     *            返回数据。
     * @return 结果对象JSON。
     */
    private JSONObject createJSONObject(String errorCode, String desc, Object data) {
        // Same as the two-argument form, plus a data key that holds the given object unchanged.
        JSONObject result = new JSONObject();
        result.put("errcode", errorCode);
        result.put("errorCode", errorCode);
        result.put("description", desc);
        result.put("message", desc);
        result.put("data", data);
        return result;
    }

    /**
     * 创建结果对象（参数为空）。
     *
     * @param desc
     *            错误信息描述。
     * @return 结果 JSON 对象。
     */
    private JSONObject createParamEmpty(String desc) {
        // Code 4001 marks an empty or missing required parameter.
        return createJSONObject("4001", desc);
    }

    /**
     * 创建结果对象（操作成功）。
     *
     * @return 结果 JSON 对象。
     */
    private JSONObject createSuccess() {
        // Code 0000 with a fixed success message and no data key.
        return createJSONObject("0000", "操作成功");
    }

    /**
     * 创建结果对象（操作成功）。
     *
     * @return 结果 JSON 对象。
     */
    private JSONObject createSuccess(Object data) {
        // Code 0000 with the given object under data; the URL handlers use this form to return the
        // built url.
        return createJSONObject("0000", "操作成功", data);
    }

}
