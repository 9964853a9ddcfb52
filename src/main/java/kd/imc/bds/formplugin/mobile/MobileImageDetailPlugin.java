/*
 * Shows one attachment as an image on a mobile form. When the form's data is created, the "url"
 * custom parameter is turned into either an absolute preview address or a relative download
 * address. That address is then wrapped in a single-entry list and pushed to the
 * "viewinvoice_custom" control along with the page id and display keys.
 */
package kd.imc.bds.formplugin.mobile;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.utils.UrlServiceUtils;

public class MobileImageDetailPlugin extends LicenseListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        String url = (String) this.getView().getFormShowParameter().getCustomParam("url");

        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        // An address that starts with "http" is used as is for both the local and the snapshot
        // entries. Any other result falls back to building a relative download path from the raw
        // parameter.
        String previewUrl = UrlServiceUtils.getAttachmentPreviewUrl(url);
        if (previewUrl.startsWith("http")) {
            urlMap.put("localUrl", previewUrl);
            urlMap.put("snapshotUrl", previewUrl);
        } else {
            if (StringUtils.isNotEmpty(url)) {
                // 组装成图片地址
                url = "attachment/download.do?path=" + url;
            }
            urlMap.put("snapshotUrl", url);
            urlMap.put("localUrl", url);
        }
        // The image starts unrotated. The list always holds this one entry.
        urlMap.put("rotationAngle", 0);
        urlList.add(urlMap);

        CustomControl customControl = this.getControl("viewinvoice_custom");
        JSONObject data = new JSONObject();
        data.put("pageId", this.getView().getPageId());
        data.put("list", urlList);
        data.put("flexKey", "#invoice_attach_show");
        data.put("displayFlag", "showImage");
        // The current millisecond time makes each payload differ from any earlier one sent to the
        // control.
        data.put("time", System.currentTimeMillis());
        customControl.setData(data);

    }
}
