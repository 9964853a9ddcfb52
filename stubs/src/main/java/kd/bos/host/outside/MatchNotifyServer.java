package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;

/**
 * Replacement of the third party told when an image's matching is done (setting MATCH_NOTIFY_URL): it
 * takes {scanBillNo} and answers that it took the notice, or refuses one without scanBillNo.
 */
public class MatchNotifyServer extends OutsideServer {
    public static final MatchNotifyServer INSTANCE = new MatchNotifyServer();

    @Override
    protected String settingKey() {
        return "MATCH_NOTIFY_URL";
    }

    @Override
    protected JSONObject answer(String path, JSONObject request) {
        String imageNo = request.getString("scanBillNo");
        boolean ok = imageNo != null && !imageNo.isEmpty();
        JSONObject answer = new JSONObject();
        answer.put("success", ok);
        answer.put("message", ok ? "已接收影像" + imageNo + "的匹配结果" : "scanBillNo为空");
        return answer;
    }
}
