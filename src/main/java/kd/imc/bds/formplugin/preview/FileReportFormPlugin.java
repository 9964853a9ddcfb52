/*
 * Backs the image-file report page: it opens a preview for a clicked file number, downloads the
 * selected rows' files as one package, and shapes the exported sheet. Rows come in two kinds, told
 * apart by whether file_num1 parses as a long. FileReportPlugin fills that column with the
 * stringified id for bill-file rows and with the stored file number for file rows. The preview,
 * the download and the row split all rely on that test, so changing either side breaks the other.
 */
package kd.imc.bds.formplugin.preview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.export.DownloadTaskService;
import kd.imc.bds.common.export.IImageFileDownloadService;
import kd.imc.bds.common.license.LicenseReportPlugin;

public class FileReportFormPlugin extends LicenseReportPlugin implements HyperLinkClickListener {



    /**
     * Both listeners must be registered here so that toolbar clicks reach itemClick and report
     * hyperlink clicks reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar toolBar = this.getControl("toolbarap");
        toolBar.addItemClickListener(this);
        ReportList list = this.getControl("reportlistap");
        list.addHyperClickListener(this);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // 查看文件
        if (StringUtils.equals("file_num1", fieldName)) {
            ReportList list = this.getControl("reportlistap");
            DynamicObject rowData = list.getReportModel().getRowData(hyperLinkClickEvent.getRowIndex());
            String pkValue = rowData.getString("file_num1");
            Long ppkValue = 0L;
            // 代表类型是文件
            boolean tableFlag = false;
            // A non-numeric value is a bds_file number, so the id is looked up by file_num; a
            // numeric value is already a bill-file id and is passed straight through with
            // tableFlag set to true.
            if (!canBeParsedAsLong(pkValue)) {
                QFilter filter = new QFilter("file_num", "=", pkValue);
                DynamicObject bill = QueryServiceHelper.queryOne("bds_file",
                        "id", new QFilter[]{filter});
                ppkValue = bill.getLong("id");
            } else {
                ppkValue = Long.parseLong(pkValue);
                tableFlag = true;
            }
            // The preview form receives the resolved id and the flag as custom params and opens
            // modally; its close callback is keyed "bds_file_show".
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "bds_file_show"));
            fsp.setFormId("bds_file_show");
            fsp.setCaption("影像文件预览");
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            param.put("file_id", ppkValue);
            param.put("tableFlag", tableFlag);
            fsp.setCustomParams(param);
            getView().showForm(fsp);
        }

    }

    /**
     * 调用抽象插件后实现方法
     * @param evt 点击工具<br>栏下载按钮
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The permission check from the parent plugin runs first; if it returns false, no toolbar
        // action runs.
        if (!super.checkPrem(evt)){
            return;
        }
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "bar_out_file")) {
            // 导出文件zip包
            exportFile();
        }
    }

    @Override
    public void exportInitialize(ReportExportInitializeEvent event) {
        // One rule groups rows by image_no and merges the bill_type and image_no cells, so
        // consecutive files of the same image bill share a merged cell in the export.
        List<MergeColumnRule> rules = new ArrayList<>(10);
        List<String> groupColumns = new ArrayList<>(1);
        groupColumns.add("image_no");
        List<String> mergeColumns = new ArrayList<>(2);
        mergeColumns.add("bill_type");
        mergeColumns.add("image_no");
        rules.add(new MergeColumnRule(groupColumns, mergeColumns));
        event.setMergeColumnRules(rules);
    }

    /**
     * cloud提供的预处理数据方法，用于构建列的样式和分组，导出的数据进行处理
     *
     * @param exportColumns           导出列
     * @param data                    导出数据
     * @param numberFormatProvider    numberFormatProvider
     */
    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        // The parent processing runs before any column is restyled or regrouped here.
        super.preProcessExportData(exportColumns, data, numberFormatProvider);

        ReportList reportList = this.getControl("reportlistap");

        // 全部列
        List<ReportColumn> reportColumnList = reportList.getReportColumnList(exportColumns);

        // 全部列样式都居中
        for (ReportColumn reportColumn : reportColumnList) {
            ColumnStyle style = new ColumnStyle();
            style.setTextAlign("center");
            reportColumn.setStyle(style);
        }

        // 统计 文件数量、单据数量、开始时间、结束时间
        int fileNum = data.size();
        HashSet<String> billNos = new HashSet<>();

        // The range starts inverted, with end at 1900-01-01 00:00:01 and begin at now, so the
        // first real create_time replaces both. For example, times of 10:00 and 12:00 give
        // 10:00~12:00. If no row has a create_time, the caption prints now~1900.
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        calendar.set(1900, 0, 1, 0, 0, 1);
        Long endDate = calendar.getTime().getTime();
        Long begainDate = new Date().getTime();
        for (DynamicObject tableData : data) {
            // The set counts distinct image numbers; rows with no image_no share one null entry
            // and count as a single bill.
            billNos.add(tableData.getString("image_no"));

            Date createTime = (Date) tableData.get("create_time1");
            if (createTime != null) {
                long time = createTime.getTime();
                if (begainDate > time ) {
                    begainDate = time;
                }
                if (endDate < time) {
                    endDate = time;
                }
            }
        }

        // 单据数量
        int billNum = billNos.size();


        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setCaption(new LocaleString("统计时间区间： " + sdf.format(new Date(begainDate)) + "~" + sdf.format(new Date(endDate)) + " 包含影像单据：" + billNum + " 包含文件：" + fileNum ));
        // 设置字段ID
        reportColumnGroup.setFieldKey("exportGroup");

        // 导出列移入分组，去掉影像单据状态列
        for (Iterator<AbstractReportColumn> iterator = exportColumns.iterator(); iterator.hasNext();) {
            AbstractReportColumn exportColumn = iterator.next();
            LocaleString caption = exportColumn.getCaption();
            String localeValue = caption.getLocaleValue();
            if (!localeValue.equals("影像单据状态")) {
                reportColumnGroup.getChildren().add(exportColumn);
            }
            iterator.remove();
        }

        exportColumns.add(reportColumnGroup);

    }

    /**
     * 下载文件
     *
     */
    private void exportFile() {
        // 文件资源
        ArrayList<Long> filePkvalues = new ArrayList<>();
        // 单据文件资源
        ArrayList<Long> billFilePkvalues = new ArrayList<>();
        // 获取选中行id
        this.getSelectedPkValues(filePkvalues, billFilePkvalues);
        // Nothing happens when no rows are selected; any tip for a null selection was already
        // shown by getSelectedPkValues.
        if (filePkvalues.isEmpty() && billFilePkvalues.isEmpty()){
            return;
        }
        // The limit applies to both kinds of row combined, so 150 file rows plus 60 bill-file rows
        // (210) is refused.
        if (filePkvalues.size()+billFilePkvalues.size() > 200){
            getView().showTipNotification("请选择200行以内的数据");
            return;
        }

        // File rows are resolved against bds_file by id, and each one becomes a JSON entry holding
        // url, imageNo and fileName.
        DynamicObjectCollection fileInfoColl = QueryServiceHelper.query("bds_file",
                String.join(",", Lists.newArrayList("file_url", "file_name","billno")),
                new QFilter[]{new QFilter("id", "in", filePkvalues)});

        JSONArray fileList = new JSONArray();
        for (DynamicObject fileInfo : fileInfoColl) {
            JSONObject fileMap = new JSONObject();
            String url = fileInfo.getString("file_url");
            fileMap.put("url", url);
            fileMap.put("imageNo", fileInfo.getString("billno"));

            String fileName = fileInfo.getString("file_name");
            // A missing or empty name falls back to the url's last path segment, for example
            // "a/b/c.pdf" gives "c.pdf". A url without a slash yields the whole url, because
            // lastIndexOf returns -1.
            if (fileName == null || fileName.equals("")) {
                fileName = url.substring(url.lastIndexOf('/') + 1);
            }
            fileMap.put("fileName", fileName);
            fileList.add(fileMap);
        }

        // Bill-file rows go through the same mapping against bds_bill_file and are appended to the
        // same list, so a single package covers both kinds.
        DynamicObjectCollection fileInfoColl2 = QueryServiceHelper.query("bds_bill_file",
                String.join(",", Lists.newArrayList("file_url", "file_name","billno")),
                new QFilter[]{new QFilter("id", "in", billFilePkvalues)});

        for (DynamicObject fileInfo : fileInfoColl2) {
            JSONObject fileMap = new JSONObject();
            String url = fileInfo.getString("file_url");
            fileMap.put("url", url);
            fileMap.put("imageNo", fileInfo.getString("billno"));

            String fileName = fileInfo.getString("file_name");
            if (fileName == null || fileName.equals("")) {
                fileName = url.substring(url.lastIndexOf('/') + 1);
            }
            fileMap.put("fileName", fileName);
            fileList.add(fileMap);
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // The package name is "影像文件" followed by the current time as yyyyMMddHHmmss. The service's
        // returned array is handed unchanged to openFileUrl.
        String[] downRet = IImageFileDownloadService.getInstance().downloadScanFile(fileList, "影像文件" + format.format(new Date()));
        DownloadTaskService.openFileUrl(this.getView(), getView(), downRet);
    }

    /**
     * 通过选中行的序号，获取对应行的最底层的影像id
     */
    private void getSelectedPkValues(ArrayList<Long> filePkvalues, ArrayList<Long> billFilePkvalues){
        // Each selected row is sorted into one of two lists by its file_num1, and the row's fid
        // goes into that list, using the same numeric test as the preview.
        ReportList reportList = this.getControl("reportlistap");

        // 返回选中行序號数组
        int[] selectedRows = reportList.getEntryState().getSelectedRows();
        // A null selection shows a tip and leaves both lists empty, which makes exportFile return.
        if (selectedRows == null){
            getView().showTipNotification("请选择要下载的文件。");
            return;
        }

        for (int index : selectedRows) {
            DynamicObject rowData = reportList.getReportModel().getRowData(index);
            if (!canBeParsedAsLong(rowData.getString("file_num1"))) {
                filePkvalues.add(rowData.getLong("fid"));
            } else {
                billFilePkvalues.add(rowData.getLong("fid"));
            }
        }

    }

    /**
     * Returns true only when Long.parseLong accepts the text. "123" gives true, while "F001", ""
     * and null give false, because parseLong throws NumberFormatException for each of them.
     */
    public static boolean canBeParsedAsLong(String text) {
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
