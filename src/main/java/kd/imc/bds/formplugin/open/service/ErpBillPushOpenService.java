/*
 * Web API entry for image push requests. doCustomService rejects null or empty params and converts
 * them to JSON. It sends opType "1" to the compensation path, reSyncImage4Aws. Otherwise it checks
 * three required keys and then, in order, overrides the bill type from config, sets the
 * noCoverNeedSync flag, optionally saves a bds_bill record, and passes the same modified JSON to
 * ImageSyncService.syncImage4Aws. The order matters: saveImageBill reads the fbillTypeCode that
 * addBillType may set, and the sync sees both additions. A MsgException returns its own message
 * and code; any other exception returns the generic failure.
 */
package kd.imc.bds.formplugin.open.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.expense.ImagePushService;
import kd.imc.bds.common.expense.ImageSyncService;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.TenantUtils;

/**
 * @description 处理影像对外接口的同步文件
 *
 */
public class ErpBillPushOpenService implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(ErpBillPushOpenService.class);

    /**
     * 影像外部接口入口：校验参数，保存影像单据并同步影像数据。
     * opType为1时走补偿同步。
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (params == null) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        if (params.isEmpty()) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        // Serializing the map to JSON and parsing it back gives a JSONObject whose typed getters
        // the later steps use.
        JSONObject paramsJson = JSONObject.parseObject(SerializationUtils.toJsonString(params));
        LOGGER.info("\u3010\u5f71\u50cf\u5916\u90e8\u63a5\u53e3\u3011\u8bf7\u6c42\u53c2\u6570\uff1a{}", paramsJson);

        String opType = paramsJson.getString("opType");
        // The compensation path skips mustCheck; it needs only fbillId and its own config switch.
        if (StringUtils.isNotEmpty(opType) && opType.equals("1")) {
            return this.reSyncImage4Aws(paramsJson);
        }

        // A null result means all required keys are present.
        ApiResult result = mustCheck(paramsJson);
        if (result != null) {
            return result;
        }

        // The steps are not undone together: if the sync fails after saveImageBill, the bds_bill
        // record stays saved while the caller gets a failure.
        try {
            // 单据类型覆盖
            addBillType(paramsJson);

            // 不覆盖场景下，是否参与其他链路同步的配置
            noCoverConfig(paramsJson);

            // 保存到本地影像和签收bds_bill
            saveImageBill(paramsJson);

            // 同步影像数据
            ImageSyncService iss = new ImageSyncService();
            iss.syncImage4Aws(paramsJson);
        } catch (MsgException e) {
            LOGGER.info("\u3010\u5f71\u50cf\u5916\u90e8\u63a5\u53e3\u3011\u540c\u6b65\u5f71\u50cf\u6570\u636e\u62a5\u9519\uff1a{}", e);
            return ApiResult.fail(e.getErrorMsg(), e.getErrorCode());
        } catch (Exception e) {
            LOGGER.info("\u3010\u5f71\u50cf\u5916\u90e8\u63a5\u53e3\u3011\u540c\u6b65\u5f71\u50cf\u6570\u636e\u62a5\u9519\uff1a{}", e);
            return ApiResult.fail(ErrorType.FAIL.getName(), ErrorType.FAIL.getCode());
        }

        // On success the data is an empty JSON object.
        result = OpenServiceConstant.successResult();
        JSONObject data = new JSONObject();
        result.setData(data);
        return result;
    }


    /**
     * The config value is a semicolon-separated list, and the first entry found in fbillId
     * (ignoring case) replaces the caller's fbillTypeCode; with "EXP;LOAN" and fbillId
     * "abcLOAN01", fbillTypeCode becomes "LOAN". An empty config leaves the params unchanged.
     */
    private void addBillType(JSONObject paramsJson) {
        String addBillTypeStr = ImcConfigUtil.getValue("bds_config", "billId_need_add_bill_type");
        if (StringUtils.isNotEmpty(addBillTypeStr)) {
            String expenseId = paramsJson.getString("fbillId");
            LOGGER.info("\u5355\u636e\u7c7b\u578b\u8986\u76d6{}", addBillTypeStr);
            Arrays.stream(addBillTypeStr.split(";"))
                    .filter(s -> StringUtils.containsIgnoreCase(expenseId, s))
                    .findFirst().ifPresent(billType -> paramsJson.put("fbillTypeCode", billType));
        }
    }


    /**
     * True unless the config is exactly "1", so an unset config turns saving off.
     */
    private static boolean notSaveBillErpPush() {
        return !"1".equals(ImcConfigUtil.getValue("bds_config", "canSaveBillErpPush"));
    }

    private void saveImageBill(JSONObject paramsJson) {
        //未开启保存配置时不保存bds_bill
        if (notSaveBillErpPush()) {
            return;
        }
        String resource = paramsJson.getString("resource");
        String imageNo = paramsJson.getString("fscanBillNo");
        QFilter qf = new QFilter("image_no", "=", imageNo);
        // Only call_back_resource is loaded, because an existing record has only that field
        // updated.
        DynamicObject imageBill = BusinessDataServiceHelper.loadSingle("bds_bill", "call_back_resource", new QFilter[]{qf});
        // 数据库中不存在相应的影像编号数据，则存储
        if (imageBill == null) {
            imageBill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
            imageBill.set("image_no", imageNo);
            imageBill.set("resource", resource);
            imageBill.set("migration", "0");
            imageBill.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
            imageBill.set("handle_status", "7");
            //扫描时间取当前同步时间
            imageBill.set("scan_time", new Date());
            imageBill.set("sign_flag", "0");
            imageBill.set("all_e_flag", "0");
            imageBill.set("org_id", getPushOrgId(paramsJson));
            imageBill.set("image_mode", "0");
            String billId = paramsJson.getString("fbillId");
            imageBill.set("expense_id", billId);

            //增加单据类型
            String billType = paramsJson.getString("fbillTypeCode");
            DynamicObject billTypeDO = FileCollectUtils.getBillType(billType);
            // A bill type code that matches no bill type leaves bill_type_id unset.
            if (billTypeDO != null) {
                imageBill.set("bill_type_id", billTypeDO.getPkValue());
            }
            // 区分影像来源
            imageBill.set("collect_from", "1");
            //创建人取申请人
            imageBill.set("creator", paramsJson.getString("fapplyUserName"));
            imageBill.set("billno", paramsJson.getString("billNo"));
        }

        // For both new and existing records, the stored callback resource is merged with this
        // request's resource before saving.
        String callBackResource = ImagePushService.getCallBackResource(imageBill.getString("call_back_resource"), resource);
        imageBill.set("call_back_resource", callBackResource);
        SaveServiceHelper.save(new DynamicObject[]{imageBill});

    }

    /**
     * Keys are checked in a fixed order and only the first missing one is reported; null means all
     * are present.
     */
    private ApiResult mustCheck(JSONObject paramsJson) {
        if (StringUtils.isBlank(paramsJson.getString("fscanBillNo"))) {
            return ApiResult.fail("scanBillNo\u4e3a\u7a7a", ErrorType.PARAM_NULL.getCode());
        }
        if (StringUtils.isBlank(paramsJson.getString("fbillId"))) {
            return ApiResult.fail("fbillId\u4e3a\u7a7a", ErrorType.PARAM_NULL.getCode());
        }
        if (StringUtils.isBlank(paramsJson.getString("resource"))) {
            return ApiResult.fail("resource\u4e3a\u7a7a", ErrorType.PARAM_NULL.getCode());
        }
        return null;
    }

    /**
     * Any value other than exactly "1", including an unset one, writes "0", so the sync always
     * finds the key.
     */
    private void noCoverConfig(JSONObject paramsJson) {
        String noCoverNeedSyncInvoice = ImcConfigUtil.getValue("bds_config", "no_cover_need_sync_invoice");
        //不覆盖场景下，相同单据是否参与其他链路同步
        if (StringUtils.equals(noCoverNeedSyncInvoice, "1")) {
            //需要
            paramsJson.put("noCoverNeedSync", "1");
        } else {
            paramsJson.put("noCoverNeedSync", "0");
        }
    }

    /**
     * The request's orgId (possibly null), tax number and organization code go to
     * TenantUtils.getOrgId, and the resolved orgId is read from its JSON result.
     */
    private Long getPushOrgId(JSONObject paramsJson) {
        Long orgId = paramsJson.getLong("orgId");

        String taxNo = paramsJson.getString("taxNo");
        String orgNum = paramsJson.getString("fapplyOrganizationCode");
        JSONObject orgIdJson = TenantUtils.getOrgId(orgId, taxNo, orgNum);

        return orgIdJson.getLong("orgId");
    }

    /**
     * 补偿机制：按最近一次推送日志重新同步影像数据
     */
    public ApiResult reSyncImage4Aws(JSONObject paramsJson) {
        String expenseId = paramsJson.getString("fbillId");
        //仅开关是1时，允许补偿机制
        String config = ImcConfigUtil.getValue("bds_config", "reSync_image");
        if (StringUtils.isEmpty(config) || !config.equals("1")) {
            return ApiResult.fail("\u5355\u636e\u8865\u507f\u673a\u5236\u672a\u5f00\u542f", ErrorType.FAIL.getCode());
        }
        if (StringUtils.isBlank(expenseId)) {
            return ApiResult.fail("\u62a5\u9500\u5355id\u4e3a\u7a7a", ErrorType.PARAM_NULL.getCode());
        }

        DynamicObject log = getLastErpPushLog(expenseId);
        //没有推送日志时无需再次同步
        if (log == null) {
            return ApiResult.fail("\u65e0\u9700\u8fdb\u884c\u518d\u6b21\u540c\u6b65", ErrorType.FAIL.getCode());
        }

        ImageSyncService imageSyncService = new ImageSyncService();
        String content_tag = log.getString("content_tag");
        // When the request carries a non-empty awsSerialNos, it replaces the one in the stored
        // content.
        JSONObject contentTag = JSONObject.parseObject(content_tag);
        JSONArray awsSerialNos = paramsJson.getJSONArray("awsSerialNos");
        if (!CollectionUtils.isEmpty(awsSerialNos)) {
            //补充序列号
            contentTag.put("awsSerialNos", awsSerialNos);
        }
        LOGGER.info("\u8865\u5145\u540c\u6b65aws\u6570\u636e\uff0c\u53c2\u6570={}", contentTag);
        // Unlike doCustomService, no try block surrounds this call, so its exceptions propagate to
        // the caller.
        imageSyncService.syncImage4Aws(contentTag);

        ApiResult result = OpenServiceConstant.successResult();
        JSONObject data = new JSONObject();
        result.setData(data);
        return result;
    }

    /**
     * The lookup first goes through bds_bill: expense id to image number, then that image's logs,
     * newest first. If no bill or no log is found, it falls back to logs whose bdsbillid equals
     * the expense id. Null means neither lookup found a log.
     */
    private DynamicObject getLastErpPushLog(String expenseId) {
        QFilter filter = new QFilter("expense_id", "=", expenseId);
        // If several bills share the expense id, queryOne uses just one of them.
        DynamicObject billInfo = QueryServiceHelper.queryOne("bds_bill", "id,expense_id,image_no",
                new QFilter[]{filter});
        if (billInfo != null) {
            QFilter qf = new QFilter("image_no", "=", billInfo.getString("image_no"));
            DynamicObjectCollection logCollect = QueryServiceHelper.query("bds_erppush_log",
                    "image_no, content_tag, createtime",
                    new QFilter[]{qf}, "createtime desc");
            if (!CollectionUtils.isEmpty(logCollect)) {
                return logCollect.get(0);
            }
        }
        QFilter qf = new QFilter("bdsbillid", "=", expenseId);
        DynamicObjectCollection logCollect = QueryServiceHelper.query("bds_erppush_log",
                "image_no, content_tag, createtime",
                new QFilter[]{qf}, "createtime desc");
        if (!CollectionUtils.isEmpty(logCollect)) {
            return logCollect.get(0);
        }
        return null;
    }

}
