package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;

/**
 * Replacement of the K2 image platform (setting k2_image_platform_url): it takes the image-ready
 * notice of a bill and acknowledges it with the bill's image number, and names the company of a K2
 * workflow bill (/companyName).
 */
public class K2ImagePlatform extends OutsideServer {
    public static final K2ImagePlatform INSTANCE = new K2ImagePlatform();

    @Override
    protected String settingKey() {
        return "k2_image_platform_url";
    }

    @Override
    protected JSONObject answer(String path, JSONObject request) {
        JSONObject answer = new JSONObject();
        if ("/companyName".equals(path)) {
            // the company of a K2 workflow bill: the rows k2_workflow_bill (bill_num, company_name) of the seed
            kd.bos.dataentity.entity.DynamicObject bill = kd.bos.host.DataStore.rows("k2_workflow_bill").stream()
                    .filter(row -> row.getString("bill_num").equals(request.getString("billNum"))).findFirst().orElse(null);
            answer.put("companyName", bill == null ? "" : bill.getString("company_name"));
            return answer;
        }
        boolean known = "/imageReady".equals(path) && request.getString("imageNo") != null;
        answer.put("success", known);
        answer.put("imageNo", request.getString("imageNo"));
        answer.put("message", known ? "received " + request.getString("status") : "unknown request " + path);
        return answer;
    }
}
