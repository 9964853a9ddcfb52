/*
 * Backs the modal that edits one deduction-copy invoice. It fills the form from the custom
 * parameters passed by the invoice list, shows the scanned image in a custom control, and on the
 * OK button validates the fields and writes the invoice back through DklCollectService. The batch
 * number comes from the parent list page's cache, and the service is built on the page cache three
 * views up, the one the batch page also uses. After a save the repeat status is recomputed and the
 * page closes, which fires the list's close callback so that the list reloads.
 */
package kd.imc.bds.formplugin.scan.dkl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.collect.service.DklCollectService;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.model.dklscanner.DklInvoice;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 抵扣联发票编辑页面插件
 */
public class DklInvoiceEditPlugin extends LicenseFormPlugin {

    private static final Log logger = LogFactory.getLog(DklInvoiceEditPlugin.class);

    /**
     * Runs once when the modal opens. Everything shown comes from the list's custom parameters,
     * including the hidden invoice_seq that doOk later passes to updateDklInvoice to identify the
     * invoice.
     */
    public void afterCreateNewData(EventObject e) {
        FormShowParameter params = this.getView().getFormShowParameter();

        Map<String, Object> customParams = params.getCustomParams();
        logger.info("afterCreateNewData {}", customParams);

        // 隐藏标识字段
        this.getView().setVisible(Boolean.FALSE, new String[] { "invoice_seq" });

        /*
         * 刷新页面数据，编辑的发票数据是从列表页面跳转到本页面的 此处根据上个页面传入的参数填充本页面的数据
         */
        this.flushData(customParams);

        /*
         * 在自定义控件中显示发票图片
         */
        this.showImage(customParams);
    }

    // 注册确定按钮点击监听
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[] { "btnok" });
    }

    /**
     * Only btnok is handled; clicks on other buttons go no further than the superclass.
     */
    public void click(EventObject evt) {
        super.click(evt);

        Object buttonObj = evt.getSource();

        if (buttonObj instanceof Button) {
            Button button = (Button)buttonObj;
            String key = button.getKey();

            if ("btnok".equals(key)) {
                this.doOk();
                return;
            }
        }

    }

    /**
     * Checks run in a fixed order, and the first one that fails shows its message and returns
     * without saving: type present, type supported, code present when the type requires one, then
     * number, date and tax.
     */
    private void doOk() {
        String invoiceno = (String)this.getModel().getValue("invoiceno");
        String invoiceSeq = (String)this.getModel().getValue("invoice_seq");
        String invoicecode = (String)this.getModel().getValue("invoicecode");
        Date invoicedate = (Date)this.getModel().getValue("invoicedate");
        BigDecimal tax = (BigDecimal)this.getModel().getValue("tax");

        DynamicObject invoicetypeObj = (DynamicObject)this.getModel().getValue("invoicetype");
        if (Objects.isNull(invoicetypeObj)) {
            this.getView().showMessage("保存失败，发票类型字段不能为空");
            return;
        }

        // The invoice type is identified by the basedata id of the selected entry.
        long invoiceType = invoicetypeObj.getLong("id");
        if (DklCollectService.notSupportInvoiceType(invoiceType)) {
            this.getView().showMessage("保存失败，不支持的票种类型");
            return;
        }

        if (DklCollectService.mustInvoiceCodeInvoiceType(invoiceType) && StringUtils.isBlank(invoicecode)) {
            this.getView().showMessage("保存失败，发票代码字段不能为空");
            return;
        }

        if (StringUtils.isBlank(invoiceno)) {
            this.getView().showMessage("保存失败，发票号码字段不能为空");
            return;
        }

        if (Objects.isNull(invoicedate)) {
            this.getView().showMessage("保存失败，开票日期字段不能为空");
            return;
        }

        if (Objects.isNull(tax)) {
            this.getView().showMessage("保存失败，税额字段不能为空");
            return;
        }

        DklInvoice invoice = new DklInvoice();
        invoice.setNo(invoiceno);
        invoice.setCode(invoicecode);
        invoice.setDate(invoicedate);
        invoice.setTax(tax);
        // The deductible tax is always set equal to the entered tax; the form has no separate
        // field for it.
        invoice.setDkTax(tax);
        invoice.setType(invoiceType);
        invoice.setRecSt(DklCollectService.RECOG_STATUS_2);// 设置识别状态，在页面中显示时再格式化为字符串
        DklCollectService.setInvoiceKey(invoice);

        DklCollectService service = this.newDklCollectService();

        // The invoice is serialized and parsed back into a plain JSONObject before it is stored
        // under the batch number and its sequence.
        service.updateDklInvoice(this.batchNo(), invoiceSeq, JSONObject.parseObject(JSONObject.toJSONString(invoice)));

        // Repeat status is recomputed after each save so that the repeat columns on the list and
        // batch pages reflect the edited values.
        service.refreshRepeatStatus();

        this.getView().close();
    }

    /**
     * Copies each value passed by the list into the field of the same name. The invoice type
     * arrives as a JSON object, and only its id is set, which selects the basedata entry.
     */
    private void flushData(Map<String, Object> customParams) {
        this.getModel().setValue("invoice_seq", customParams.get("invoice_seq"));
        this.getModel().setValue("invoiceno", customParams.get("invoiceno"));
        this.getModel().setValue("invoicecode", customParams.get("invoicecode"));
        this.getModel().setValue("invoicedate", customParams.get("invoicedate"));
        this.getModel().setValue("tax", customParams.get("tax"));

        Object invoicetypeObj = customParams.get("invoicetype");
        if (invoicetypeObj != null) {
            JSONObject invoicetype = (JSONObject)invoicetypeObj;
            this.getModel().setValue("invoicetype", invoicetype.getLong("id"));
        }
    }

    /**
     * Does nothing when no file URL was passed. Otherwise it turns the stored URL into a preview
     * URL and type, adds zero rotation and empty pixel and region settings, and sends the result
     * with the page id to the custom control.
     */
    private void showImage(Map<String, Object> customParams) {
        Object fileUrl = customParams.get("fileurl");
        if (fileUrl != null) {
            ArrayList<Map<String, String>> urlList = new ArrayList<>(1);

            Map<String, String> urlMap = UrlServiceUtils.getAttachmentPreviewUrlAndType((String)fileUrl);
            urlMap.put("rotateDeg", "0");
            urlMap.put("pixel", "");
            urlMap.put("region", "");
            urlList.add(urlMap);

            // 获取插件控件
            CustomControl customcontrol = this.getControl("invoice_customcontrolap");
            JSONObject map = new JSONObject();
            map.put("pageId", this.getView().getPageId());
            map.put("list", urlList);
            map.put("flexKey", "invoice_flex_show");
            map.put("displayFlag", "showImage");
            // The current time makes each payload differ from the one sent before it.
            map.put("time", System.currentTimeMillis());

            // 传值
            customcontrol.setData(map);
        }
    }

    /**
     * The list page stores the batch number in its own page cache, and this modal is opened from
     * the list, so the number is read from the parent view's cache.
     */
    private String batchNo() {
        return this.getView().getParentView().getPageCache().get(DklInvoiceListPlugin.PAGE_CACHE_BATCH_NO);
    }

    /**
     * Three views up from this modal is the view above the batch page, and every page in this flow
     * builds its service on that view's cache.
     */
    private DklCollectService newDklCollectService() {
        return new DklCollectService(this.getView().getParentView().getParentView().getParentView().getPageCache());
    }
}
