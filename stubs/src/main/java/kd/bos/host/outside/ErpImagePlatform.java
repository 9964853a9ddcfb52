package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;

/**
 * Replacement of the business system's (ERP's) image platform (setting erp_image_platform_url): it
 * takes the image status pushed for a bill (/pushStatus) or its not-ready notice (/notReady) and
 * accepts it for a bill the ERP knows, one that carries
 * the ERP's bill id (expenseId); any other push is refused with the reason.
 */
public class ErpImagePlatform extends OutsideServer {
    public static final ErpImagePlatform INSTANCE = new ErpImagePlatform();

    @Override
    protected String settingKey() {
        return "erp_image_platform_url";
    }

    @Override
    protected JSONObject answer(String path, JSONObject request) {
        JSONObject answer = new JSONObject();
        String imageNo = request.getString("imageNo");
        String expenseId = request.getString("expenseId");
        String message;
        if (!("/pushStatus".equals(path) || "/notReady".equals(path)) || imageNo == null) {
            message = "unknown request " + path;
        } else if (expenseId == null || expenseId.trim().isEmpty()) {
            message = "ERP中没有影像" + imageNo + "对应的单据";
        } else {
            message = "单据" + expenseId + "已接收影像状态" + request.getString("imageStatus");
        }
        answer.put("success", message.startsWith("单据"));
        answer.put("imageNo", imageNo);
        answer.put("message", message);
        return answer;
    }
}
