/*
 * Maps operateType strings to request handlers through two factories. newInstance builds the seven
 * AbstractOperateService subclasses for the general operate interface. newSDJInstance builds the
 * twelve SDJService handlers for the scanning-machine interface, some of them from other packages.
 * Four types are served by both: backScan, delScan, queryBillStatus and sendMsg. Each call creates
 * a new instance, and an unmapped type yields null. Subclasses implement doBusiness, which
 * doSDJBusiness forwards to, and can use checkMust to validate the shared request fields.
 */
package kd.imc.bds.formplugin.open.service.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.formplugin.open.service.FileCollectOpenService;
import kd.imc.bds.formplugin.open.service.MatchOpenService;
import kd.imc.bds.formplugin.open.service.MatchResultOpenService;
import kd.imc.bds.formplugin.open.service.ScanBillSubmitOpenService;
import kd.imc.bds.formplugin.open.service.operate.impl.BackScanOperateService;
import kd.imc.bds.formplugin.open.service.operate.impl.CancelBackScanOperateService;
import kd.imc.bds.formplugin.open.service.operate.impl.DelScanOperateService;
import kd.imc.bds.formplugin.open.service.operate.impl.GetMobScanUrlOperateService;
import kd.imc.bds.formplugin.open.service.operate.impl.GetPCScanUrlOperateService;
import kd.imc.bds.formplugin.open.service.operate.impl.QueryBillStatusService;
import kd.imc.bds.formplugin.open.service.operate.impl.SendMsgOperateService;
import kd.imc.bds.formplugin.sdj.service.BindBoxOperateService;
import kd.imc.bds.formplugin.sdj.service.ModifyInvoiceOperateService;
import kd.imc.bds.formplugin.sdj.service.SynReceiveBoxOperateService;
import kd.imc.bds.formplugin.sdj.service.UnbindBoxOperateService;

public abstract class AbstractOperateService implements SDJService {

    /**
     * These values are compared with the request's operateType by an exact, case-sensitive string
     * switch.
     */
    public static final String BACK_SCAN = "backScan";
    public static final String CANCEL_BACK_SCAN = "cancelBackScan";
    public static final String DEL_SCAN = "delScan";
    public static final String GET_PC_SCAN_URL = "getPCScanUrl";
    public static final String GET_MOB_SCAN_URL = "getMobScanUrl";
    public static final String ACQ_QUERY_BILL_STATUS = "queryBillStatus";
    public static final String SEND_MSG = "sendMsg";
    public static final String SYN_RECEIVE_BOX = "synReceiveBox";
    public static final String BIND_BILL_BOX = "bindBillBox";
    public static final String UNBIND_BILL_BOX = "unbindBillBox";
    public static final String MODIFY_INVOICE = "modifyInvoice";
    /**
     * accessToken is in neither factory, because SdjOpenService answers it before dispatch;
     * newSDJInstance would return null for it.
     */
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String BILL_SUBMIT = "billSubmit";
    public static final String FILE_COLLECT = "fileCollect";
    public static final String MATCH = "match";
    public static final String MATCH_RESULT = "matchResult";

    /**
     * 按操作类型创建外部接口操作服务，未知类型返回null
     */
    public static AbstractOperateService newInstance(String operateType) {
        // A null operateType makes the string switch throw NullPointerException, so callers must
        // reject null first.
        switch (operateType) {
            case BACK_SCAN:
                return new BackScanOperateService();
            case CANCEL_BACK_SCAN:
                return new CancelBackScanOperateService();
            case DEL_SCAN:
                return new DelScanOperateService();
            case GET_PC_SCAN_URL:
                return new GetPCScanUrlOperateService();
            case GET_MOB_SCAN_URL:
                return new GetMobScanUrlOperateService();
            case ACQ_QUERY_BILL_STATUS:
                return new QueryBillStatusService();
            case SEND_MSG:
                return new SendMsgOperateService();
            default:
                return null;
        }
    }

    /**
     * 收单机接口-按操作类型创建服务，未知类型返回null <br/><br/>
     * @see kd.imc.bds.formplugin.open.service.SdjOpenService#doCustomService
     */
    public static SDJService newSDJInstance(String operateType) {
        // cancelBackScan, getPCScanUrl and getMobScanUrl are not mapped here, so on the
        // scanning-machine path they yield null like any unknown type.
        switch (operateType) {
            case BACK_SCAN:
                return new BackScanOperateService();
            case DEL_SCAN:
                return new DelScanOperateService();
            case ACQ_QUERY_BILL_STATUS:
                return new QueryBillStatusService();
            case SEND_MSG:
                return new SendMsgOperateService();
            case FILE_COLLECT:
                return new FileCollectOpenService();
            case MATCH:
                return new MatchOpenService();
            case MATCH_RESULT:
                return new MatchResultOpenService();
            case BILL_SUBMIT:
                return new ScanBillSubmitOpenService();
            case SYN_RECEIVE_BOX:
                return new SynReceiveBoxOperateService();
            case BIND_BILL_BOX:
                return new BindBoxOperateService();
            case UNBIND_BILL_BOX:
                return new UnbindBoxOperateService();
            case MODIFY_INVOICE:
                return new ModifyInvoiceOperateService();
            default:
                return null;
        }
    }

    /**
     * Lets the scanning-machine path reuse each subclass's doBusiness without a second
     * implementation.
     */
    @Override
    public ApiResult doSDJBusiness(JSONObject params) {
        return doBusiness(params);
    }

    public abstract ApiResult doBusiness(JSONObject params);

    public ApiResult successResult() {
        return OpenServiceConstant.successResult();
    }

    /**
     * Returns a PARAM_NULL result naming the first missing field, or null when all fields pass.
     * The order scanBillNo, operateUser, operateRemark decides which message the caller sees when
     * several fields are absent.
     */
    protected ApiResult checkMust(JSONObject params) {
        String scanBillNo = params.getString("scanBillNo");
        if (StringUtils.isEmpty(scanBillNo)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "scanBillNo为空");
        }

        String operateUser = params.getString("operateUser");
        if (StringUtils.isEmpty(operateUser)) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "operateUser为空");
        }

        String operateRemark = params.getString("operateRemark");
        // operateRemark only has to be present: an empty remark passes, while scanBillNo and
        // operateUser must be non-empty.
        if (operateRemark == null) {
            return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "operateRemark为空");
        }

        return null;
    }

    public abstract String getOperateType();

}
