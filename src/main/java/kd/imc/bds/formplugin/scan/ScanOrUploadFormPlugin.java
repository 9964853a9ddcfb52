/*
 * Receives files uploaded through toolbar toolbarap and puts them in the order they were listed in
 * the upload request. beforeUpload gives each attachment name a sequence number based on the
 * current time and saves the name-to-number map in the page cache under fileSeq. upload then
 * builds one invoice-typed FileInfo per returned URL. If that cache entry exists, upload replaces
 * each file's default number with the cached one, sorts by it and removes the entry. The two
 * callbacks share state only through the page cache, so beforeUpload must run before upload for
 * the ordering to apply.
 */
package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.license.LicenseFormPlugin;

public class ScanOrUploadFormPlugin extends LicenseFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        Toolbar toolbar = this.getControl("toolbarap");
        // Without this registration neither beforeUpload nor upload is called for the toolbar's
        // uploads.
        toolbar.addUploadListener(this);
    }


    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> list = evt.getAttachInfos();
        if (list != null) {
            JSONObject fileSeq = new JSONObject();
            // Example: three files listed at time T get T+1, T+2 and T+3; two files with the same
            // name share one key, and the later number wins.
            long seq = System.currentTimeMillis();
            long index = 0;
            for (Map<String, Object> map : list) {
                index++;
                fileSeq.put(String.valueOf(map.get("name")), seq + index);
            }
            this.getPageCache().put("fileSeq", fileSeq.toJSONString());
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0){
            long seq = System.currentTimeMillis();
            List<FileInfo> list = new ArrayList<>(urls.length);
            for (int i = 0, size = urls.length; i < size; i++) {
                String url = urls[i].toString();
                // The file name is the text after the last slash; a URL with no slash yields the
                // whole string.
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                FileInfo info = new FileInfo();
                info.setFileUrl(url);
                info.setFileName(fileName);
                // Default number, used when the cached map has no entry for this name; consecutive
                // i keeps URL order.
                info.setFileSeq(seq + i);
                info.setFileType("invoice");
                list.add(info);
            }
            String fileSeq = this.getPageCache().get("fileSeq");
            if (!StringUtils.isEmpty(fileSeq)) {
                JSONObject fileSeqMap = JSONObject.parseObject(fileSeq);
                for (FileInfo info : list) {
                    // Matching is by file name, so a URL whose last segment differs from the name
                    // given in beforeUpload keeps its default number.
                    Long ffseq = fileSeqMap.getLong(info.getFileName());
                    if (ffseq != null) {
                        info.setFileSeq(ffseq);
                    }
                }
                // Ascending by sequence number, so files listed earlier in beforeUpload come
                // first.
                Collections.sort(list, (o1, o2)->(o1.getFileSeq() > o2.getFileSeq() ? 1 : (o1.getFileSeq() < o2.getFileSeq() ? -1 : 0)));
                this.getPageCache().remove("fileSeq");
            }
        }
    }

}
