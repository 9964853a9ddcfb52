/*
 * Shows a read-only preview of a file's fields and lets the user download the file. When the form
 * is created, it reads a JSON list of display-name/value pairs from the custom parameter
 * file_content and writes each pair into one of twenty fixed text fields. Fields that get no pair
 * are hidden. A download path from down_url is kept in the model, and the download button later
 * turns it into a full attachment URL and opens it.
 */
package kd.imc.bds.formplugin.preview;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.preview.FileInfoBean;

import org.apache.commons.lang3.StringUtils;

public class FileContentFormPlugin extends LicenseFormPlugin {

    private static final Log logger = LogFactory.getLog(FileContentFormPlugin.class);

    private static final String TEXTFIELD_PRE = "textfield_";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_DOWN = "btn_down";
    private static final String BTN_EDIT = "btn_edit";

    private static final String DOWNURL = "downurl";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_SAVE, BTN_DOWN, BTN_EDIT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String fileContent = (String) getView().getFormShowParameter().getCustomParam("file_content");
        //默认锁定所有TextField字段
        String[] needLockField = new String[20];
        // Builds the keys textfield_0 through textfield_19. These are the only slots
        // refreshContent can fill.
        for (int i = 0; i < 20; i++) {
            needLockField[i] = TEXTFIELD_PRE + i;
        }
        // All twenty fields are disabled before any content is loaded, so even the filled fields
        // stay read-only.
        getView().setEnable(Boolean.FALSE, needLockField);

        //隐藏 保存 和 编辑 按钮
        getView().setVisible(Boolean.FALSE, BTN_SAVE, BTN_EDIT);

        if (StringUtils.isNotBlank(fileContent)) {
            // Each array element becomes a FileInfoBean, and the list order decides which field it
            // fills: element 0 goes to textfield_0, and so on.
            List<FileInfoBean> fileInfoList = JSONArray.parseArray(fileContent, FileInfoBean.class);
            refreshContent(fileInfoList);
        }

        String downUrl = (String) getView().getFormShowParameter().getCustomParam("down_url");
        if (StringUtils.isNotBlank(downUrl)) {
            // The path is stored in the model rather than a local variable, because click reads it
            // back later from the model.
            getModel().setValue(DOWNURL, downUrl);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(BTN_DOWN, key)) {
            String downUrl = (String) getModel().getValue(DOWNURL);
            if (StringUtils.isBlank(downUrl)) {
                getView().showTipNotification("当前文件的下载地址为空");
                return;
            }
            // The stored value is a relative attachment path, which is expanded to a full URL
            // before it is opened.
            String url = UrlService.getAttachmentFullUrl(downUrl);
            getView().openUrl(url);
        }
    }

    /**
     * 刷新字段
     */
    private void refreshContent(List<FileInfoBean> fileInfoList) {
        int size = fileInfoList.size();
        // For example, 25 entries are cut to the first 20, and the other 5 are only logged, never
        // shown.
        if (fileInfoList.size() > 20) {
            logger.info("需要展示的字段超过20个，请联系管理员。");
            size = 20;
        }
        for (int i = 0; i < size; i++) {
            String fieldKey = TEXTFIELD_PRE + i;
            TextEdit textEdit = getControl(fieldKey);
            // The bean's display name becomes the field label, and its value becomes the field
            // content.
            textEdit.setCaption(new LocaleString(fileInfoList.get(i).getDisplayName()));
            getModel().setValue(fieldKey, fileInfoList.get(i).getValue());
        }
        //隐藏未关联的字段
        List<String> needHideField = Lists.newArrayListWithExpectedSize((20 - size) * 2);
        // With 3 entries, this hides textfield_3 through textfield_19, which is 17 fields. With 20
        // entries, nothing is hidden.
        for (int i = size; i < 20; i++) {
            needHideField.add(TEXTFIELD_PRE + i);
        }
        getView().setVisible(Boolean.FALSE, needHideField.toArray(new String[0]));
    }

}
