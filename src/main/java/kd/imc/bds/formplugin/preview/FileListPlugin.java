/*
 * Runs a list of image-file records that shows only submitted, not-deleted rows. Clicking a row's
 * file_num link opens the bds_file_show preview form as a modal and passes it that row's primary
 * key as file_id. The download-file toolbar button collects the selected primary keys and accepts
 * at most 200. It queries each record's URL, file name and bill number, and hands them as a JSON
 * array to the image download service under a timestamped package name. The result is then opened
 * through DownloadTaskService.
 */
package kd.imc.bds.formplugin.preview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.export.DownloadTaskService;
import kd.imc.bds.common.export.IImageFileDownloadService;
import kd.imc.bds.common.license.LicenseListPlugin;

public class FileListPlugin extends LicenseListPlugin {

    /**
     * 下载文件按钮
     */
    private static final String BAR_OUT_FILE = "bar_out_file";
    /**
     * 下载数据按钮
     */
    private static final String BAR_OUT_DATA = "bar_out_data";

    @Override
    public void setFilter(SetFilterEvent e) {
        //是否删除为否  状态为已提交
        QFilter deleteQF = new QFilter("delete_status", QCP.equals, "0");
        // Both conditions are added to the list's filters, so a row must have delete_status 0 and
        // status submit to appear.
        QFilter saveQF = new QFilter("status", QCP.equals, "submit");
        e.getQFilters().add(deleteQF);
        e.getQFilters().add(saveQF);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (StringUtils.equals("file_num", fieldName)) { //查看文件内容
            // Cancelling stops the platform's default link handling, so only the preview form
            // below opens.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Object pkValue = currentSelectedRowInfo.getPrimaryKeyValue();

            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback uses the form id as its action key, so a close handler can
            // recognise this preview closing.
            fsp.setCloseCallBack(new CloseCallBack(this, "bds_file_show"));
            fsp.setFormId("bds_file_show");
            fsp.setCaption("影像文件预览");
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            // The clicked row's primary key travels to the preview form as the custom parameter
            // file_id.
            param.put("file_id", pkValue);
            fsp.setCustomParams(param);
            getView().showForm(fsp);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, BAR_OUT_FILE)) { //下载文件
            exportFile();
        } else if (StringUtils.equals(itemKey, BAR_OUT_DATA)) {
        }
    }

    /**
     * 下载文件
     */
    private void exportFile() {
        List<Long> pkValues = getSelectedPkValues();
        // An empty list means getSelectedPkValues has already shown the select-rows tip, so
        // nothing more is reported here.
        if (pkValues.isEmpty()) {
            return;
        }
        // Selecting 201 rows shows the limit tip and stops before any query runs. Exactly 200 rows
        // still goes through.
        if (pkValues.size() > 200) {
            getView().showTipNotification("请选择200行以内的数据");
            return;
        }
        // Fetches only the three columns the download needs, for all selected ids in one query.
        DynamicObjectCollection fileInfoColl = QueryServiceHelper.query(((ListView) getView()).getBillFormId(),
                String.join(",", Lists.newArrayList("file_url", "file_name", "billno")),
                new QFilter[]{new QFilter("id", QCP.in, pkValues)});

        JSONArray fileList = new JSONArray();
        for (DynamicObject fileInfo : fileInfoColl) {
            JSONObject fileMap = new JSONObject();
            // Each record's columns are renamed to the keys url, imageNo and fileName in the JSON
            // entry sent to the download service.
            fileMap.put("url", fileInfo.getString("file_url"));
            fileMap.put("imageNo", fileInfo.getString("billno"));
            fileMap.put("fileName", fileInfo.getString("file_name"));
            fileList.add(fileMap);
        }
        // The 14-digit timestamp, accurate to the second, is added after the fixed name so that
        // separate downloads get different package names.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String[] downRet = IImageFileDownloadService.getInstance().
                downloadScanFile(fileList, "影像文件" + format.format(new Date()));
        // The array returned by the download service is passed as it is to openFileUrl, which
        // presents the result in this view.
        DownloadTaskService.openFileUrl(getView(), getView(), downRet);
    }

    private List<Long> getSelectedPkValues() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification("请选择要下载的文件。");
            return Lists.newArrayListWithExpectedSize(0);
        }
        // Each primary key is cast to Long, so the list's primary keys must be Long values, or the
        // cast throws.
        return selectedRows.stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toList());
    }

}
