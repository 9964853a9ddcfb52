/*
 * Drives the scanner batch page: it lists the deduction-copy batches held by DklCollectService,
 * opens one batch's invoice list in a modal, and exports the invoices of selected batches to an
 * Excel file. Batch rows are rebuilt by refreshData. It rechecks repeat status first when the page
 * opens and when the refresh button is pressed, and skips that check when the invoice list modal
 * closes. Every service here is built on the parent view's page cache, and the invoice list and
 * edit pages reach that same cache by walking up their own parent views. Batches whose recognition
 * status reads 识别中 can be neither opened nor exported.
 */
package kd.imc.bds.formplugin.scan.dkl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.collect.service.DklCollectService;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.model.dklscanner.DklInvoice;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ExcelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫描仪页面插件
 */
public class DklBillListPlugin extends LicenseFormPlugin {

    private static final Log logger = LogFactory.getLog(DklBillListPlugin.class);
    // 抵扣联发票列表. 扫描仪页面的下一级页面
    private static final String BDS_DKL_INVOICE_LIST = "bds_dkl_invoice_list";
    /**
     * Header row of the export sheet; its seven columns must stay in the same order as the cells
     * built for each row in getExcelData.
     */
    private static final String[] title = new String[] { "序号", "发票类型", "发票号码", "发票代码", "开票日期", "税额", "抵扣税额" };

    /**
     * Runs once when the page opens; passing true makes refreshData recompute repeat status before
     * the batch rows are loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        logger.info("afterCreateNewData");

        // 隐藏标识字段
        this.getView().setVisible(Boolean.FALSE, new String[] { "id" });

        // 刷新数据
        this.refreshData(Boolean.TRUE);
    }

    /**
     * Only the operation key donothing is handled, and it opens the invoice list for the selected
     * batch; results of other operations are ignored here.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();

        if ("donothing".equals(key)) {
            this.openDklInvoiceList();
        }
    }

    /**
     * 页面关闭后回调
     * 
     * @param event 事件
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        logger.info("closedCallBack");

        String actionId = event.getActionId();
        // Refreshing with false reloads the batch rows so that edits and deletions made in the
        // list show up, without rerunning the repeat check, because the list and edit pages
        // already run it after each change.
        if (DklBillListPlugin.BDS_DKL_INVOICE_LIST.equals(actionId)) {
            this.refreshData(Boolean.FALSE);
        }
    }

    /**
     * Only the first selected row is opened, even when several are selected. Its batch number goes
     * to the modal as the batchNo custom parameter, which the invoice list keeps in its page
     * cache.
     */
    private void openDklInvoiceList() {
        // 获取选中批次
        EntryGrid entryBatch = this.getView().getControl("entry_batch");
        int[] selectRows = entryBatch.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification("请先选中需要查看的批次", 3000);
            return;
        }

        // 识别中的批次不能看
        DynamicObject dklBatchInfo = entryBatch.getEntryData().getDataEntitys()[selectRows[0]];
        if ("识别中".equals(dklBatchInfo.getString("recog_status_des"))) {
            this.getView().showTipNotification("识别中的批次无法查看", 3000);
            return;
        }

        String batchNo = dklBatchInfo.getString("batch_no");

        /*
         * 打开抵扣联发票. 抵扣联发票列表是本单据的下一级页面, 将选中的批次号传递给下一级页面
         */
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(1);
        customParams.put("batchNo", batchNo);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParams(customParams);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(DklBillListPlugin.BDS_DKL_INVOICE_LIST);
        fsp.setCloseCallBack(new CloseCallBack(this, DklBillListPlugin.BDS_DKL_INVOICE_LIST));
        this.getView().showForm(fsp);
    }

    // 注册工具栏点击监听
    @Override
    public void initialize() {
        super.initialize();

        // Toolbar clicks from toolbarap are routed to itemClick.
        this.addItemClickListeners(new String[] { "toolbarap" });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        logger.info("itemClick {}", key);
        if (StringUtils.isBlank(key)) {
            return;
        }

        // Keys not listed fall through the switch and do nothing; flush_page reruns the repeat
        // check before reloading, unlike the reload that follows the closing of the invoice list.
        switch (key) {
            case "flush_page":// 刷新列表
                this.refreshData(Boolean.TRUE);
                break;
            case "export_excel":// 导出excel
                this.exportExcel(evt);
                break;
        }
    }

    /**
     * At most 20 batches go into one file. The whole export is refused if any selected batch is
     * still being recognized, and the tip names the first such batch in selection order.
     */
    private void exportExcel(ItemClickEvent evt) {
        // 获取选中批次
        EntryGrid entryBatch = this.getView().getControl("entry_batch");
        int[] selectRows = entryBatch.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification("请先选中需要导出的批次", 3000);
            return;
        }

        if (selectRows.length > 20) {
            this.getView().showTipNotification("最多允许同时导出20个批次的发票", 3000);
            return;
        }

        // Batch numbers are collected in selection order, which is also the order in which their
        // invoices appear in the sheet.
        List<String> batchList = new ArrayList<>(1);
        for (int selectRow : selectRows) {
            DynamicObject dklBatchInfo = entryBatch.getEntryData().getDataEntitys()[selectRow];
            String batchNo = dklBatchInfo.getString("batch_no");

            if ("识别中".equals(dklBatchInfo.getString("recog_status_des"))) {
                this.getView().showTipNotification("批次" + batchNo + "有发票正在识别中，请稍后再试", 3000);
                return;
            }

            batchList.add(batchNo);
        }

        List<List<String>> sheetList = new ArrayList<>();
        sheetList.add(Arrays.asList(DklBillListPlugin.title));

        // Data rows are appended after the header, so the title row is always the sheet's first
        // row.
        List<List<String>> excelData = this.getExcelData(batchList);
        sheetList.addAll(excelData);

        // The timestamp suffix is formatted down to the second, so exports made at different times
        // get different file names.
        String fileNameSuffix = DateUtils.format(new Date(), "yyyyMMdd_HHmmss");

        // 输出excel流
        try {
            // 创建并赋值excel
            byte[] excelByteArr = ExcelUtil.createExcel(sheetList);
            logger.info("抵扣联导出excel {}", excelByteArr.length);
            // The workbook bytes are stored in the temporary file cache and the view opens the
            // returned URL; a failure while building or saving the file is logged and shown as an
            // error message.
            String excelUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl("发票抵扣联导出数据" + fileNameSuffix + ".xlsx", excelByteArr, 5000);

            this.getView().openUrl(excelUrl);
        } catch (Exception e) {
            logger.error("文件导出失败", e);
            this.getView().showErrMessage("文件导出失败", e.getMessage());
        }
    }

    /**
     * Builds one row per invoice across all given batches by fetching each batch's invoices from
     * the service and mapping each one to DklInvoice. The sequence number carries on across
     * batches rather than restarting, so batches of 3 and 2 invoices are numbered 1 to 5. A
     * missing field becomes an empty string, so every row has seven cells that match the title.
     */
    private List<List<String>> getExcelData(List<String> batchNoList) {
        DklCollectService service = this.newDklCollectService();

        int excelSeq = 1;

        List<List<String>> excelData = new ArrayList<>();

        // Invoice dates are written as yyyy-MM-dd, and one formatter is shared by the whole
        // export.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (String batchNo : batchNoList) {
            JSONArray invoices = service.getDklInvoice(batchNo);

            for (int i = 0; i < invoices.size(); ++i) {
                DklInvoice invoice = invoices.getObject(i, DklInvoice.class);

                String seq = excelSeq + "";

                String invoiceTypeStr = "";
                // A null or zero type, or a code with no matching InputInvoiceTypeEnum, leaves the
                // type cell empty.
                if (invoice.getType() != null && invoice.getType() != 0) {
                    InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(invoice.getType());
                    if (invoiceType != null) {
                        invoiceTypeStr = invoiceType.getName();
                    }
                }
                String invoiceNo = "";
                if (invoice.getNo() != null) {
                    invoiceNo = invoice.getNo();
                }
                String invoiceCode = "";
                if (invoice.getCode() != null) {
                    invoiceCode = invoice.getCode();
                }
                String invoiceDateStr = "";
                if (invoice.getDate() != null) {
                    invoiceDateStr = format.format(invoice.getDate());
                }
                String tax = "";
                if (invoice.getTax() != null) {
                    tax = invoice.getTax().toString();
                }
                String dkTax = "";
                if (invoice.getDkTax() != null) {
                    dkTax = invoice.getDkTax().toString();
                }

                List<String> list =
                        Arrays.asList(seq, invoiceTypeStr, invoiceNo, invoiceCode, invoiceDateStr, tax, dkTax);
                excelData.add(list);
                ++excelSeq;
            }
        }

        return excelData;
    }

    /**
     * 刷新页面数据
     */
    private void refreshData(boolean refreshRepeat) {
        DklCollectService service = newDklCollectService();

        if (refreshRepeat) {
            /*
             * 先查查重
             */
            service.refreshRepeatStatus();
        }

        // Existing rows are removed first so that repeated refreshes do not duplicate batches.
        this.getModel().deleteEntryData("entry_batch");

        // Batch numbers are taken as the integers from 1 up to the last number the service
        // reports, and numbers with no stored bill are skipped: with a last number of 3 and
        // nothing stored for 2, rows appear for 1 and 3 only.
        int lastBatchNo = service.getBatchNo();
        for (int batchNo = 1; batchNo <= lastBatchNo; ++batchNo) {
            JSONObject dklBill = service.getDklBill(DklCollectService.string(batchNo));
            if (dklBill != null) {
                int index = this.getModel().createNewEntryRow("entry_batch");

                this.getModel().setValue("batch_no", dklBill.getString("batchNo"), index);
                this.getModel().setValue("total_num", dklBill.getIntValue("totalNum"), index);
                this.getModel().setValue("upload_time", dklBill.getDate("uploadTime"), index);

                String recogStatus = dklBill.getString("recogStatus");
                // The recognition text is built from the status code together with the failure
                // count, and the repeat text from the repeat status code; DklCollectService
                // formats both.
                this.getModel().setValue("recog_status_des",
                        DklCollectService.getRecogStatusDes(recogStatus, dklBill.getInteger("recogFailNum")), index);
                this.getModel().setValue("repeat_status_des",
                        DklCollectService.getRepeatStatusDes(dklBill.getString("repeatStatus")), index);
            }
        }
    }

    /**
     * Each call creates a new service object on the parent view's page cache; the invoice list and
     * edit pages reach this same cache through their own parent views.
     */
    private DklCollectService newDklCollectService() {
        return new DklCollectService(this.getView().getParentView().getPageCache());
    }

}
