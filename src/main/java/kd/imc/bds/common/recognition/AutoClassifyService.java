package kd.imc.bds.common.recognition;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bds.common.utils.FilePageUtil;

/**
 * 文件自动分类：按识别结果判断文件是封面、发票还是附件
 */
public class AutoClassifyService {
    /**
     * The type of a stored file by what recognition finds on it: {fileType: cover (a cover QR code, its
     * image number as billNo), invoice (invoices found) or attach, pageNum}; global recognises it as a global
     * invoice (null: not).
     */
    public static JSONObject getFileType(String fileUrl, String fileName, Boolean global) {
        JSONObject data = RecognitionService.ocr(fileUrl, Boolean.TRUE.equals(global));
        JSONObject result = new JSONObject();
        if (data != null && data.getString("qrcode") != null) {
            result.put("fileType", "cover");
            result.put("billNo", data.getString("qrcode"));
        } else if (data != null && data.getJSONArray("invoices") != null && !data.getJSONArray("invoices").isEmpty()) {
            result.put("fileType", "invoice");
        } else {
            result.put("fileType", "attach");
        }
        result.put("pageNum", FilePageUtil.getFilePageForUrl(fileUrl).getRight());
        return result;
    }
}
