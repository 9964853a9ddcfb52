/*
 * Drives a progress-bar form that follows the processing of one upload batch. The batch number,
 * the total and the page id arrive as custom parameters of the form. Opening the form starts the
 * bar. Each progress callback then asks FileCollectService for the batch's current ProgressInfo,
 * redraws the count labels and feeds the percentage back to the bar. When the info reports
 * finished, the batch number is returned with a "finish" status and the form closes. When it
 * reports a refresh is needed, the form closes without data, and beforeClosed then returns the
 * batch number alone.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.collect.model.ProgressInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.utils.CacheHelper;

/**
 * 文件处理进度条
 */
public class FileProcessPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(FileProcessPlugin.class);
    /**
     * 进度条
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        // 监听进度条
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        // Registering here is what makes onProgress run on each bar tick; without it the form
        // would never poll the batch or close itself.
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener must supply "total" as an Integer; a missing value fails when unboxed.
        int total = (Integer) this.getView().getFormShowParameter().getCustomParam("total");

        this.startBar(total);
    }


    /**
     * 关闭前若未返回数据，则将上传批次号返回给父页面
     */
    public void beforeClosed(BeforeClosedEvent e) {
        String uploadBatch = (String) this.getView().getFormShowParameter().getCustomParam("uploadBatch");
        // A non-null value means a result was already set, such as the finish map from onProgress,
        // so that map is left untouched and not replaced by the bare batch number.
        Map<String, String> map = (Map<String, String>) this.getView().getReturnData();
        if (map == null) {
            map = new HashMap<>();
            map.put("uploadBatch", uploadBatch);
            this.getView().returnDataToParent(map);
        }
    }

    /**
     * 进度条刷新完成即关闭当前页面,并刷新父级页面数据
     * @param progressEvent event
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Each tick re-queries the batch and redraws the labels before the percentage is read, so
        // labels and bar stay in step.
        ProgressInfo info=this.setCountInfo();
        progressEvent.setProgress(info.getProgress());
        // Finish is checked before needFresh, so a batch that reports both returns the "finish"
        // status.
        if (info.isFinish()) {
            logger.info("处理完成总文件{},处理{}onProgress1", info.getFileCount(), info.getDealCount());
            this.stopBar();
            Map<String, String> map = new HashMap<>();
            map.put("uploadBatch", info.getUploadBatch());
            map.put("status",  "finish");
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else if (info.isNeedFresh()) {
            logger.info("上传处理完成总文件{},处理{}onProgress1", info.getFileCount(), info.getDealCount());
            this.stopBar();
            this.getView().close();
        }
    }

    /**
     * 刚开始时调用，开启进度条并设置处理文件总数量
     * @param total 总数量
     */
    private void startBar(int total) {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
        // Called once at start so the labels show counts before the first tick arrives.
        this.setCountInfo();
    }

    /**
     * 获取最新进度
     * @return 进度信息
     */
    private ProgressInfo setCountInfo() {
        String uploadBatch = (String) this.getView().getFormShowParameter().getCustomParam("uploadBatch");
        // 查询上次批次结果 根据批次号获取对应的信息
        FileCollectService service = new FileCollectService("");
        ProgressInfo info=service.getProgressInfo(uploadBatch, this);
        Label totalLabel = this.getControl("count_info");
        Label inittips = this.getControl("inittips");
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
        totalLabel.setText("(" + info.getDealCount() + "/" +  info.getFileCount() + ")");
        inittips.setText("正在识别");
        // When the opener passed a pageId and the cache holds that page's "newUploadPosition"
        // JSON, the label counts entries of its "finish" object against the "newList" array
        // instead; e.g. 3 keys in finish and 10 items in newList show "(3/10)" with the parsing
        // tip. The returned info still comes from the service, so finish detection does not depend
        // on the cache.
        if (pageId != null) {
            String cache = CacheHelper.get(pageId + "newUploadPosition");
            if (cache != null) {
                JSONObject newUploadJson = JSONObject.parseObject(cache);
                JSONArray newFile = newUploadJson.getJSONArray("newList");
                JSONObject finish = newUploadJson.getJSONObject("finish");
                totalLabel.setText("(" + finish.size() + "/" + newFile.size() + ")");
                inittips.setText("正在解析");
            }
        }

        return info;
    }

    /**
     * 停止进度条
     */
    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }


}
