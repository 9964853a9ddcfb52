/*
 * Export dialog that turns a list of image records into downloadable files. The list is passed as
 * the "imageJson" custom param, holding "imageArr" and "scanNo". A btnok click, handled in
 * beforeClick, reads the chosen radio value and routes to one merge method. Option "5" merges
 * every image into one PDF. The others sort the images into named JSONArray groups, and the
 * download service merges each group and zips the results. The resulting paths are opened through
 * the views and the dialog closes; any exception is logged and shown instead, leaving the dialog
 * open.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.MatchConstant;
import kd.imc.bds.common.expense.constant.SaveImageConstant;
import kd.imc.bds.common.export.DownloadTaskService;
import kd.imc.bds.common.export.IDownloadService;

/**
 * @description: 菜单栏-导出 弹窗操作插件
 */
public class SelectMergeExportPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(SelectMergeExportPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        if (button != null) {
            // Adding the click listener is what routes btnok clicks to beforeClick.
            button.addClickListener(this);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
        Button button = (Button)evt.getSource();
        String key = button.getKey();
        if ("btnok".equals(key)) {
            try {
                // Radio codes map to groupings: "5" whole bill, "1" source, "2" file format, "3"
                // image category, "4" medium.
                String radioSelect = (String) this.getModel().getValue("radiogroupfield");
                JSONObject imageJson = (JSONObject) this.getView().getFormShowParameter().getCustomParam("imageJson");
                // An unmatched radio value leaves this null, and it is handed to openFileUrl
                // unchanged.
                String[] mergeFilePath = null;
                if("5".equals(radioSelect)) {
                    mergeFilePath = mergeByBill(imageJson);
                }else if("1".equals(radioSelect)) {
                    mergeFilePath = mergeByResource(imageJson);
                }else if("2".equals(radioSelect)) {
                    mergeFilePath = mergeByFileExt(imageJson);
                }else if("3".equals(radioSelect)) {
                    mergeFilePath = mergeByImageType(imageJson);
                }else if("4".equals(radioSelect)) {
                    mergeFilePath = mergeByMedium(imageJson);
                }

                // Both this dialog's view and its parent view are passed, and the dialog is closed
                // only after the call returns.
                DownloadTaskService.openFileUrl(this.getView(), this.getView().getParentView(), mergeFilePath);
                this.getView().close();
            } catch (Exception e) {
                logger.error(e);
                this.getView().showMessage("导出pdf失败," + e.getMessage());
            }
        }
    }
    /**
     * 按影像单据合并pdf
     * @param imageJson imageArr:影像列表  scanNo:影像单据编码
     * @return 合并后pdf文件地址
     */
    private String[] mergeByBill(JSONObject imageJson) {
        JSONArray imageArr = imageJson.getJSONArray("imageArr");
        String scanNo = imageJson.getString("scanNo");
        // All images go into one PDF named after scanNo; e.g. scanNo "S001" yields
        // "按影像单据导出-S001.pdf".
        return IDownloadService.newDownloadService().mergeToPdfAndUpload(imageArr,"按影像单据导出-"+scanNo+".pdf");
    }

    /**
     * 按影像介质类型合并pdf并压缩
     * @param imageJson imageArr:影像列表  scanNo:影像单据编码
     * @return 压缩包数组
     */
    private String[] mergeByMedium(JSONObject imageJson) {
        Map<String,JSONArray> groupByMedium = new HashMap<>();

        JSONArray imageArr = imageJson.getJSONArray("imageArr");
        String scanNo = imageJson.getString("scanNo");
        // 查询影像介质类型
        List<Long> billFileIds = Stream.iterate(0, index -> index + 1).limit(imageArr.size()).map(imageArr::getJSONObject)
                .map(item -> item.getLong("billFileId"))
                .filter(Objects::nonNull).filter(id -> id != 0).collect(Collectors.toList());
        QFilter idQFilter = new QFilter("id","in",billFileIds);
        // A single query fetches ele_image for all ids, rather than one query per image.
        DynamicObjectCollection bdsFileColl =  QueryServiceHelper.query("bds_bill_file","id,ele_image", new QFilter[] {idQFilter});
        // If the query yields duplicate ids, the merge function keeps the later row's value.
        Map<Long, String> eleMap = bdsFileColl.stream().collect(Collectors.toMap(row-> row.getLong("id"),
                row->row.getString("ele_image"), (first,second)->second));
        for (int i = 0; i < imageArr.size(); i++) {
            JSONObject image = imageArr.getJSONObject(i);
            String fileType = image.getString("imageType");
            String eleImageDes = "";
            // Attachments take their medium from the bill-file row. A null or zero id goes to
            // "纸电待定", and an id missing from the query result passes null to getEleImageDes.
            if("attach".equals(fileType)) {
                Long billFileId = image.getLong("billFileId");
                if(billFileId == null || billFileId == 0) {
                    eleImageDes = "纸电待定";
                } else {
                    String eleImage = eleMap.get(billFileId);
                    eleImageDes = MatchConstant.getEleImageDes(eleImage);
                }
            } else if("invoice".equals(fileType)) {
                // 根据发票类型获取介质类型
                eleImageDes = MatchConstant.getEleTypeDesByInvoiceType(image.getString("invoiceType"));
            } else {
                // Any image that is neither attachment nor invoice, including one with a null
                // imageType, is grouped as "封面".
                eleImageDes = "封面";
            }
            // getOrDefault creates a group on first use, so the zip holds only groups that
            // received at least one image.
            this.getOrDefault(groupByMedium, eleImageDes).add(image);
        }

        return IDownloadService.newDownloadService().groupMergePdfAndZipAndUpload(groupByMedium,"按影像介质类型导出-"+scanNo+".zip");
    }

    /**
     * 按影像分类合并pdf并压缩
     * @param imageJson imageArr:影像列表  scanNo:影像单据编码
     * @return 压缩包数组
     */
    private String[] mergeByImageType(JSONObject imageJson) {
        HashMap<String, JSONArray> groupByImageType = new HashMap<>();

        JSONArray imageArr = imageJson.getJSONArray("imageArr");
        String scanNo = imageJson.getString("scanNo");
        for (int i = 0; i < imageArr.size(); i++) {
            JSONObject image = imageArr.getJSONObject(i);
            String type = image.getString("type");
            // 根据所传影像类型进行分类
            String attachTypeDes = FileContant.getFileTypeDes(type);
            this.getOrDefault(groupByImageType, attachTypeDes).add(image);
        }
        return IDownloadService.newDownloadService().groupMergePdfAndZipAndUpload(groupByImageType, "按影像分类导出-"+scanNo+".zip");
    }

    /**
     * 按文件类型合并pdf并压缩
     * @param imageJson imageArr:影像列表  scanNo:影像单据编码
     * @return 压缩包数组
     */
    private String[] mergeByFileExt(JSONObject imageJson) {
        JSONArray imageArr = imageJson.getJSONArray("imageArr");
        String scanNo = imageJson.getString("scanNo");
        JSONArray picArr = new JSONArray();
        JSONArray pdfArr = new JSONArray();
        JSONArray ofdArr = new JSONArray();
        JSONArray other = new JSONArray();
        for (int i = 0; i < imageArr.size(); i++) {
            JSONObject image = imageArr.getJSONObject(i);
            String fileType = image.getString("fileType");
            // File type codes: "2" image, "1" pdf, "4" ofd; anything else, including a null value,
            // goes to the other bucket.
            if("2".equals(fileType)) {
                // 图片
                picArr.add(image);
            } else if("1".equals(fileType)) {
                // pdf
                pdfArr.add(image);
            } else if("4".equals(fileType)) {
                // ofd
                ofdArr.add(image);
            } else {
                // 其他
                other.add(image);
            }
        }

        // All four groups are put in the map even when empty, unlike the other groupings, which
        // only create groups that received an image.
        Map<String, JSONArray> groupByFileExt = new HashMap<>();
        groupByFileExt.put("图片格式合并", picArr);
        groupByFileExt.put("pdf格式合并", pdfArr);
        groupByFileExt.put("ofd格式合并", ofdArr);
        groupByFileExt.put("其他格式合并", other);
        return IDownloadService.newDownloadService().groupMergePdfAndZipAndUpload(groupByFileExt, "按影像文件格式导出-"+scanNo+".zip");
    }



    /**
     * 按影像来源合并pdf并压缩
     * @param imageJson imageArr:影像列表  scanNo:影像单据编码
     * @return 压缩包数组
     */
    private String[] mergeByResource(JSONObject imageJson) {
        JSONArray imageArr = imageJson.getJSONArray("imageArr");
        String scanNo = imageJson.getString("scanNo");
        Map<String,JSONArray> groupByResource = new HashMap<>();
        for (int i = 0; i < imageArr.size(); i++) {
            JSONObject image = imageArr.getJSONObject(i);
            // The raw resource code is turned into its description, and images sharing a
            // description share a group.
            String resource = SaveImageConstant.getResourceDes(image.getString("resource"));
            this.getOrDefault(groupByResource, resource).add(image);
        }
        return IDownloadService.newDownloadService().groupMergePdfAndZipAndUpload(groupByResource, "按影像文件来源导出-"+scanNo+".zip");
    }

    /**
     * Returns the group's array, creating and storing an empty one when the key is absent. Callers
     * add to the returned array in place, so the map reflects each addition.
     */
    private JSONArray getOrDefault(Map<String, JSONArray> groupMap, String groupKey) {
        JSONArray ret = groupMap.get(groupKey);
        if (ret == null) {
            ret = new JSONArray();
            groupMap.put(groupKey, ret);
        }
        return ret;
    }


}
