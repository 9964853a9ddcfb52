package kd.bos.form.attachment.common;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;

/**
 * Stand-in for the platform's attachment helper: the parameters of an attachment's temp file are
 * kept in the page cache under its uid, where the document previewer reads them.
 */
public class AttachmentKit {
    public static void cacheTempFileParam(Map<String, Object> attachment, IFormView view) {
        view.getPageCache().put("tempfile_" + attachment.get("uid"), JSONObject.toJSONString(attachment));
    }
}
