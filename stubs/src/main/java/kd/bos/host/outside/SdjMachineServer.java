package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;

/**
 * Replacement of the acquisition machine's server (setting SDJ_API_URL): it takes the notice of a bill's
 * status change {billCode, billStatus: 1 audited, 2 returned for rescanning, reason} and answers whether it
 * took it; a notice without billCode, with another status or a return without reason is refused.
 */
public class SdjMachineServer extends OutsideServer {
    public static final SdjMachineServer INSTANCE = new SdjMachineServer();

    @Override
    protected String settingKey() {
        return "SDJ_API_URL";
    }

    @Override
    protected JSONObject answer(String path, JSONObject request) {
        String billCode = request.getString("billCode");
        String status = request.getString("billStatus");
        String message;
        if (billCode == null || billCode.isEmpty()) {
            message = "billCode为空";
        } else if ("1".equals(status)) {
            message = "单据" + billCode + "已审核通过";
        } else if ("2".equals(status) && request.getString("reason") != null) {
            message = "单据" + billCode + "已退回重拍：" + request.getString("reason");
        } else {
            message = "billStatus或reason有误";
        }
        JSONObject answer = new JSONObject();
        answer.put("code", message.startsWith("单据") ? "0000" : "1001");
        answer.put("message", message);
        return answer;
    }
}
