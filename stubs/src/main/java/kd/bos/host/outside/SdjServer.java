package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;

/**
 * Replacement of the acquisition machine's notice API (setting SDJ_API_URL): it takes the status notice
 * of a bill {billCode, billStatus, reason} and accepts it when the bill code is given and the status is
 * 1 (passed) or 2 (returned for rescan); anything else is refused with the reason.
 */
public class SdjServer extends OutsideServer {
    public static final SdjServer INSTANCE = new SdjServer();

    @Override
    protected String settingKey() {
        return "SDJ_API_URL";
    }

    @Override
    protected JSONObject answer(String path, JSONObject request) {
        String billCode = request.getString("billCode");
        String status = request.getString("billStatus");
        boolean ok = billCode != null && !billCode.isEmpty() && ("1".equals(status) || "2".equals(status));
        JSONObject answer = new JSONObject();
        answer.put("code", ok ? "0000" : "1001");
        answer.put("message", ok ? "单据" + billCode + "状态" + status + "已接收" : "单据编号或状态有误");
        return answer;
    }
}
