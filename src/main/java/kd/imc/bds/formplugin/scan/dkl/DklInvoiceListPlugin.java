/*
 * Backs the modal that lists the invoices of one deduction-copy batch. It keeps the batch number
 * passed by the batch page, loads that batch's invoices from DklCollectService into the grid with
 * recognition and repeat texts, and shows the totals in three labels. The edit button opens the
 * edit modal for the first selected invoice, and the delete button removes every selected invoice;
 * both lead to a reload, the edit one through the close callback. The batch number is kept in this
 * page's cache so that the edit page can read it from its parent.
 */
package kd.imc.bds.formplugin.scan.dkl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.collect.service.DklCollectService;
import kd.imc.bds.common.license.LicenseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫描仪发票列表页面插件
 */
public class DklInvoiceListPlugin extends LicenseFormPlugin {

    private static final Log logger = LogFactory.getLog(DklInvoiceListPlugin.class);
    /**
     * Key under which the batch number is kept in this page's cache; the edit page reads the same
     * key from its parent's cache.
     */
    public static final String PAGE_CACHE_BATCH_NO = "batch_no";
    /**
     * Form id of the edit page, also used as the close callback action id.
     */
    public static final String BDS_DKL_INVOICE_EDIT = "bds_dkl_invoice_edit";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners(new String[] { "toolbarap" });
    }

    /**
     * The batchNo custom parameter is stored as text, so a missing parameter is stored as the
     * string null.
     */
    public void afterCreateNewData(EventObject e) {
        Object batchNo = this.getView().getFormShowParameter().getCustomParam("batchNo");

        // The sequence and file URL columns are hidden but still kept in each row, because edit
        // and delete read them from the selected row.
        this.getView().setVisible(Boolean.FALSE, new String[] { "invoice_seq", "fileurl" });

        // 在页面缓存中记录所查看的批次ID, 编辑发票页面也会用到
        this.getPageCache().put(DklInvoiceListPlugin.PAGE_CACHE_BATCH_NO, batchNo + "");

        // 刷新页面数据
        this.flushData();
    }

    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        logger.info("itemClick {}", key);
        if (StringUtils.isBlank(key)) {
            return;
        }

        // Keys other than bar_edit and bar_del are ignored.
        switch (key) {
            case "bar_edit":// 编辑
                this.edit(evt);
                break;
            case "bar_del":// 删除
                this.delete(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 这里的弹出页面中进行编辑操作，关闭后回调，然后刷新本页面数据
     * 
     * @param evt 事件
     */
    public void closedCallBack(ClosedCallBackEvent evt) {

        String actionId = evt.getActionId();
        // Only the closing of the edit modal opened by edit, whose action id is the edit form id,
        // triggers a reload.
        if (StringUtils.equals(actionId, DklInvoiceListPlugin.BDS_DKL_INVOICE_EDIT)) {
            // 刷新页面数据
            this.flushData();
        }
    }

    /**
     * 删除数据
     * 
     * @param evt 事件
     */
    private void delete(ItemClickEvent evt) {
        // Each selected row's invoice is deleted by its sequence within the current batch, with
        // one service call per row.
        EntryGrid entryGrid = this.getView().getControl("entryentity");

        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.noSelectRows();
            return;
        }

        DklCollectService service = this.newDklCollectService();

        // 循环选中的行, 删除数据
        for (int i = 0; i < selectRows.length; ++i) {
            // Selected grid indexes are used directly as indexes into the model's entry rows.
            DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(selectRows[i]);
            String invoiceSeq = dynamicObject.getString("invoice_seq");
            service.deleteDklInvoice(this.batchNo(), invoiceSeq);
        }

        // 刷新发票的查重状态
        service.refreshRepeatStatus();

        // 刷新页面数据
        this.flushData();
    }

    // 编辑
    private void edit(ItemClickEvent evt) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");

        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.noSelectRows();
            return;
        }

        // Only the first selected row is edited, even when several are selected.
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(selectRows[0]);

        // 打开抵扣联发票编辑页面， 将选中的发票数据传递给编辑页面
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(1);
        customParams.put("invoice_seq", dynamicObject.getString("invoice_seq"));
        customParams.put("fileurl", dynamicObject.getString("fileurl"));
        // The invoice type is passed as the stored object rather than its id; the edit page reads
        // the id from it.
        customParams.put("invoicetype", dynamicObject.get("invoicetype"));
        customParams.put("invoiceno", dynamicObject.getString("invoiceno"));
        customParams.put("invoicecode", dynamicObject.getString("invoicecode"));
        customParams.put("invoicedate", dynamicObject.getDate("invoicedate"));
        customParams.put("tax", dynamicObject.getBigDecimal("tax"));

        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParams(customParams);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(DklInvoiceListPlugin.BDS_DKL_INVOICE_EDIT);
        fsp.setCloseCallBack(new CloseCallBack(this, DklInvoiceListPlugin.BDS_DKL_INVOICE_EDIT));
        this.getView().showForm(fsp);
    }

    /**
     * 未选中行提示
     */
    private void noSelectRows() {
        this.getView().showMessage("请选择数据");
    }

    /**
     * 刷新页面数据
     */
    private void flushData() {
        // Reloads the grid from the service and recounts: total counts every invoice, recogFail
        // those whose recSt is not RECOG_STATUS_2, and repeatFail those with a non-blank rP.
        DklCollectService service = this.newDklCollectService();

        String batchNo = this.batchNo();
        int total = 0;
        int recogFail = 0;
        int repeatFail = 0;
        // Prefixing the empty string turns a null batch number into the text null before the
        // lookup.
        JSONArray dklInvoiceArr = service.getDklInvoice("" + batchNo);
        logger.info("抵扣联发票 {}", dklInvoiceArr);
        // Rows are cleared only after the invoices have been fetched, and then each invoice gets
        // exactly one row.
        this.getModel().deleteEntryData("entryentity");
        for (int i = 0; i < dklInvoiceArr.size(); ++i) {
            ++total;
            JSONObject invoice = dklInvoiceArr.getJSONObject(i);
            int index = this.getModel().createNewEntryRow("entryentity");

            this.getModel().setValue("fileurl", invoice.getString("url"), index);
            this.getModel().setValue("invoice_seq", invoice.getString("seq"), index);
            // The type is set as a long id, which selects the invoice type basedata entry.
            this.getModel().setValue("invoicetype", invoice.getLong("type"), index);
            this.getModel().setValue("invoiceno", invoice.getString("no"), index);
            this.getModel().setValue("invoicecode", invoice.getString("code"), index);
            this.getModel().setValue("invoicedate", invoice.getDate("date"), index);
            this.getModel().setValue("tax", invoice.getBigDecimal("tax"), index);
            this.getModel().setValue("dk_tax", invoice.getBigDecimal("dkTax"), index);

            // Invoice rows pass no failure count, unlike batch rows, so the status code alone
            // decides the text.
            this.getModel().setValue("recog_status_des",
                    DklCollectService.getRecogStatusDes(invoice.getString("recSt"), null), index);

            String rP = invoice.getString("rP");
            if (StringUtils.isNotBlank(rP)) {
                // A non-blank rP marks a repeat: the cell shows 不通过 and then, on a new line, the
                // positions described by analyseRepeatPosition.
                rP = "不通过" + System.getProperty("line.separator") + DklCollectService.analyseRepeatPosition(rP);
                ++repeatFail;
            } else {
                rP = "通过";
            }

            this.getModel().setValue("repeat_status_des", rP, index);

            // Any recognition status other than RECOG_STATUS_2 counts as a failure.
            if (!DklCollectService.RECOG_STATUS_2.equals(invoice.getString("recSt"))) {
                ++recogFail;
            }
        }

        Label label = this.getControl("labelap");
        label.setText("发票共" + total + "张");

        Label label1 = this.getControl("labelap1");
        label1.setText("识别成功" + (total - recogFail) + "张，识别失败" + recogFail + "张");

        Label label2 = this.getControl("labelap2");
        // With 10 invoices, 2 not recognized and 3 with repeats, the labels read 10 in all, 8
        // recognized and 2 failed, and 5 passing the repeat check with 3 failing.
        label2.setText("查重通过" + (total - recogFail - repeatFail) + "张，查重不通过" + repeatFail + "张");
    }

    /**
     * Reads the batch number stored by afterCreateNewData.
     */
    private String batchNo() {
        return this.getPageCache().get(DklInvoiceListPlugin.PAGE_CACHE_BATCH_NO);
    }

    private DklCollectService newDklCollectService() {
        // Two views up from this modal is the view above the batch page, so this service uses the
        // same cache as the batch page's service.
        return new DklCollectService(this.getView().getParentView().getParentView().getPageCache());
    }

}
