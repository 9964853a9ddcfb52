/*
 * Drives a manual sign-in form for one or more bills passed in through the billIds form parameter.
 * The upper card entry shows one summary card per bill, and the lower grid entryentity1 lists the
 * chosen bill's invoices followed by its attachments. Most toolbar items and operations check the
 * grid selection and open a confirm box whose custom value carries the selected ids.
 * confirmCallBack then dispatches on the callback id to sign, cancel signing, change the
 * paper/electronic type, or push the result to ERP. Signing writes bds_bill_file, bds_file,
 * bds_invoice and bds_bill_invoice rows and tells the match service about each serial number;
 * cancelling clears or deletes those rows again.
 */
package kd.imc.bds.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.service.InvoiceSaveService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.BdsFileConstant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.expense.ImagePushService;
import kd.imc.bds.common.expense.third.SignBatchNoAbstractService;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.match.MatchResultService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.JSONUtils;
import kd.imc.bds.common.utils.MapUtils;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 手动签收（入库）界面，支持跟其他界面传入单据id列表或单据id
 */
public class ManualSignBillPlugin extends LicenseFormPlugin
        implements TabSelectListener, RowClickEventListener, SearchEnterListener {

    private static Log logger = LogFactory.getLog(ManualSignBillPlugin.class);

    /**
     * Hooks up the handlers this plugin implements: toolbar item clicks go to itemClick, the
     * sign_result click goes to click, card row clicks on entryentity go to entryRowClick, and
     * Enter in the searchap box goes to search.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("view_image_list", "cancel_sign_bill", "submit_erp", "refresh");
        addClickListeners("sign_result");
        Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
        CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
        cardEntry.addRowClickListener(this);
        Search search = (Search) this.getView().getControl("searchap");
        search.addEnterListener(this);
    }

    /**
     * Every toolbar action first passes the license permission check of the base plugin; a failed
     * check ends the click with no action. The refresh item re-runs the form's refresh operation
     * rather than rebuilding the cards here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!super.checkPrem(evt)) {
            return;
        }
        String itemKey = evt.getItemKey();
        if ("view_image_list".equals(itemKey)) {
            // 查看影像列表
            viewImageList();
        } else if ("cancel_sign_bill".equals(itemKey)) {
            // 取消签收
            cancelSignBill();
        } else if ("submit_erp".equals(itemKey)) {
            // 提交ERP
            sumbitErp();
        } else if ("refresh".equals(itemKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Like itemClick, a failed permission check stops the event before the base handler runs. The
     * sign_result key opens the match view for the bill whose card is currently selected, or for
     * the first card when none is selected.
     */
    @Override
    public void click(EventObject evt) {
        if (!super.checkPrem(evt)) {
            return;
        }
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("sign_result".equals(key)) {
            // 查看匹配结果
            Long billId = getCurrentBillId();
            ViewUtil.showMatchView(this, billId);
        }
    }

    /**
     * Clicking a bill card reloads the lower grid with that bill's invoices and attachments,
     * fetched fresh from MatchResultService for the billid stored on the clicked card row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        String opKey = cardEntry.getKey();
        logger.info("entryRowClick opKey is {}", opKey);
        if ("entryentity".equals(opKey)) {
            int[] selectedRows = cardEntry.getSelectRows();
            // Only the first selected card is used; the card entry is treated as single-selection.
            int rowIndex = selectedRows[0];
            Object billid = this.getModel().getValue("billid", rowIndex);
            JSONObject expenseJson = new MatchResultService().getManualInvoiceAndAttach(billid);
            // 发票、附件数据
            JSONArray invoiceArr = expenseJson.getJSONArray("invoiceArr");
            JSONArray attachArr = expenseJson.getJSONArray("attachArr");
            refreshEntry(invoiceArr, attachArr);
        }
    }

    /**
     * Selects the first card whose textfield contains the typed text and stops there; if no card
     * matches, it shows a tip and keeps the current selection.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
        // 在单据列表中搜索，找到包含搜索内容的单据则选中该卡片
        DynamicObject[] entryDatas = cardEntry.getEntryData().getDataEntitys();
        for (int i = 0; i < entryDatas.length; i++) {
            DynamicObject entryData = entryDatas[i];
            String textField = entryData.getString("textfield");
            // 影像单据：001
            if (textField.contains(text)) {
                cardEntry.selectCard(i);
                return;
            }
        }
        // 不存在
        this.getView().showTipNotification("本次勾选查看结果的单据不包含输入的影像单据，如需查看请返回签收单据列表选择。");
    }

    // 取消签收
    private void cancelSignBill() {
        // Validates a cancel request and then asks for confirmation; the actual undo happens in
        // cancelSignBillAttach once the cancel_sign_bill_confirm callback returns a result other
        // than 7. A null or zero bill id, as read from the selected card, stops at the first
        // check.
        Long billId = getCurrentBillId();
        if (billId == null || billId == 0) {
            this.getView().showTipNotification("单据不存在，取消签收失败");
            return;
        }
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId,
                EntityMetadataCache.getDataEntityType("bds_bill"));
        String imageStatus = billObj.getString("image_status");
        // 已提交ERP的单据不能取消签收
        if (!BdsBillStatusEnum.canSubmit(imageStatus)) {
            this.getView().showTipNotification("单据已提交erp，取消签收失败");
            return;
        }

        // 勾选的签收状态为“签收成功”才能取消签收
        List<DynamicObject> selectObj = selectRows();
        List<Long> attachIds = new ArrayList<>();
        List<Long> invoiceIds = new ArrayList<>();
        // A single grid row whose sign status is not "签收成功" aborts the whole request, so no
        // partial cancel is started. Rows typed "附件" go to attachIds and every other row type goes
        // to invoiceIds, each by its fid.
        for (DynamicObject obj : selectObj) {
            if (!"签收成功".equals(obj.getString("sign_status"))) {
                this.getView().showTipNotification("只能取消“签收成功”状态的影像");
                return;
            }
            if ("附件".equals(obj.getString("file_type"))) {
                attachIds.add(obj.getLong("fid"));
            } else {
                invoiceIds.add(obj.getLong("fid"));
            }
        }
        // 二次确认框（确认/取消）
        JSONObject pks = JSONUtils.newJsonObject();
        // Both id lists travel to the callback as JSON in the confirm box's custom value. An empty
        // grid selection still opens the box with two empty lists.
        pks.put("attachIds", attachIds);
        pks.put("invoiceIds", invoiceIds);
        Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(3);
        btnName.put(6, "确认");
        btnName.put(7, "取消");
        // Button values 6 and 7 are relabelled 确认 and 取消. confirmCallBack treats a result of 7 as
        // the cancel button.
        this.getView().showConfirm("是否取消签收单据？", "", MessageBoxOptions.YesNo, ConfirmTypes.Save,
                new ConfirmCallBackListener("cancel_sign_bill_confirm", this), btnName, pks.toJSONString());

    }

    // ERP提交
    private void sumbitErp() {
        // Opens the submit confirmation only; the bill id of the selected card is passed as a
        // decimal string custom value and parsed back with Long.parseLong in the
        // submit_erp_confirm branch of confirmCallBack.
        Long billId = getCurrentBillId();
        // 提交前二次确认框（确认/取消）
        Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(3);
        btnName.put(6, "确认");
        btnName.put(7, "取消");
        this.getView().showConfirm("是否确认提交签收结果？", "", MessageBoxOptions.YesNo, ConfirmTypes.Save,
                new ConfirmCallBackListener("submit_erp_confirm", this), btnName, billId + "");
    }

    /**
     * Single dispatcher for all four confirm boxes, keyed by the callback id set in
     * ConfirmCallBackListener. Any branch that returns early on result 7 skips the card refresh at
     * the end. Every other path, including an unknown callback id, reselects the first selected
     * card and reloads its counts.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("edit_ele_image_confirm".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            String resultValue = messageBoxClosedEvent.getCustomVaule();
            List<Long> pkArr = JSONObject.parseArray(resultValue).toJavaList(Long.class);
            // Result 6 (labelled 设为纸质影像) writes "0". Result 7 (labelled 设为电子影像) writes "1" and
            // first syncs the files to the global image list. Any other result, including the
            // button labelled 取消, leaves the value at "2", and the save below still runs.
            String eleImage = "2";
            if (7 == result.getValue()) {
                // 设为电子影像
                eleImage = "1";
                // 同步全局影像列表
                changeEleImage(pkArr);
            } else if (6 == result.getValue()) {
                // 设为纸质影像
                eleImage = "0";
            }
            QFilter filter = new QFilter("id", "in", pkArr);
            DynamicObject[] objColl = BusinessDataServiceHelper.load("bds_bill_file", "ele_image", new QFilter[] { filter });
            for (DynamicObject obj : objColl) {
                obj.set("ele_image", eleImage);
            }
            // Only the ele_image property is loaded and saved, so the other bds_bill_file fields
            // are not rewritten here.
            SaveServiceHelper.save(objColl);
        } else if ("manual_sign_image_confirm".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            String resultValue = messageBoxClosedEvent.getCustomVaule();
            JSONObject ret = JSONObject.parseObject(resultValue);
            logger.info("result value {}", result.getValue());
            // A result of 7 is the button labelled 取消 in afterDoOperation, so signing runs for any
            // other result.
            if (7 == result.getValue()) {
                return;
            }
            signBillFile(ret);
        } else if ("cancel_sign_bill_confirm".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            String resultValue = messageBoxClosedEvent.getCustomVaule();
            JSONObject ret = JSONObject.parseObject(resultValue);
            if (7 == result.getValue()) {
                return;
            }
            cancelSignBillAttach(ret);
        } else if ("submit_erp_confirm".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            String resultValue = messageBoxClosedEvent.getCustomVaule();
            // The custom value is parsed before the result is checked, so it must be the numeric
            // bill id that sumbitErp put there.
            Long billId = Long.parseLong(resultValue);
            if (7 == result.getValue()) {
                return;
            }
            // 提交ERP
            JSONObject pushResult = ImagePushService.pushStatusToErpOfManual(billId);
            // ImagePushService reports failure through a non-null errorMsg string; a null errorMsg
            // is taken as success.
            if (pushResult.getString("errorMsg") != null) {
                this.getView().showTipNotification(pushResult.getString("errorMsg"));
            } else {
                this.getView().showSuccessNotification("提交erp完成");
            }
        }
        // 刷新
        CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
        // Reselecting the card and calling refreshCardEntry with the id from getCurrentBillId
        // updates only that bill's summary counts on the card; other cards keep their values.
        int[] selectedRows = cardEntry.getSelectRows();
        cardEntry.selectCard(selectedRows[0]);
        refreshCardEntry(getCurrentBillId(), selectedRows[0], 0);
    }

    /**
     * Undoes a manual sign for the attachment ids and invoice ids from the confirm payload,
     * attachments first. Attachments are reset on their bill file rows and their global bds_file
     * rows are deleted. Invoices have their global invoice rows and now-unused files deleted or
     * cleared, and the match service is told to withdraw the sign per serial number. billid ends
     * up holding the bill of the last group handled, and that single bill gets its status
     * recomputed.
     */
    private void cancelSignBillAttach(JSONObject pkObj) {
        JSONArray attachIds = pkObj.getJSONArray("attachIds");
        JSONArray invoiceIds = pkObj.getJSONArray("invoiceIds");
        Long billid = 0L;
        int total = 0;
        int success = 0;
        int fail = 0;
        if (!attachIds.isEmpty()) {
            // 附件
            DynamicObject[] billFileColl = BusinessDataServiceHelper.load(attachIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bds_bill_file"));
            // All selected rows come from one bill card, so the bill is taken from the first
            // loaded attachment.
            billid = billFileColl[0].getLong("billid");
            DynamicObject billDO = BusinessDataServiceHelper.loadSingle(billid,
                    EntityMetadataCache.getDataEntityType("bds_bill"));

            ArrayList<Long> delFiles = new ArrayList<>();
            // 取消签收成功：清空“签收批次号”和“签收日期”、“文件id”，签收状态变为“未签收”，并删除对应的全局影像数据
            for (DynamicObject billFileObj : billFileColl) {
                long bdsFileId = billFileObj.getLong("bds_file_id");
                if (bdsFileId != 0L) {
                    delFiles.add(bdsFileId);
                }
                // Each attachment counts as a success here; no call can fail inside this loop.
                // bds_file_id is collected before being zeroed so the linked global row can be
                // deleted afterwards.
                billFileObj.set("sign_batch_no", "");
                billFileObj.set("sign_time", null);
                billFileObj.set("bds_file_id", 0L);
                billFileObj.set("sign_status", "1");
                success++;
            }
            total = attachIds.size();
            fail = total - success;
            // 单据影像列表更新
            SaveServiceHelper.save(billFileColl);
            // 删除全局影像列表数据
            if (!delFiles.isEmpty()) {
                DeleteServiceHelper.delete("bds_file", new QFilter[] { new QFilter("id", "in", delFiles) });
            }
            // 更新“附件同步情况”
            updateAttachSignStatus(new DynamicObject[] { billDO }, false);
            // 取消签收成功，更新单据
            SaveServiceHelper.save(new DynamicObject[] { billDO });
        }
        if (!invoiceIds.isEmpty()) {
            // 发票
            DynamicObject[] billInvoiceColl = BusinessDataServiceHelper.load(invoiceIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bds_bill_invoice"));
            // As with attachments, the bill of the first loaded invoice is used as the filter for
            // all global invoice queries below.
            billid = billInvoiceColl[0].getLong("billid");
            QFilter billQf = new QFilter("billid", "=", billid);
            // 循环发票
            // 全局发票列表删除该发票
            // 单据影像列表保留文件，但是文件的“签收批次号”和“签收日期”清空。
            ArrayList<Long> fileDels = new ArrayList<>(billInvoiceColl.length);
            ArrayList<Long> invoiceDels = new ArrayList<>(billInvoiceColl.length);
            ArrayList<DynamicObject> billFileSaves = new ArrayList<>(billInvoiceColl.length);
            // For each invoice, the global bds_invoice rows of the same bill whose serial_no
            // equals the invoice's bds_serial_no are queued for removal. Their files are queued
            // only if no other invoice still needs them.
            for (DynamicObject billInvoice : billInvoiceColl) {
                String bdsSerialNo = billInvoice.getString("bds_serial_no");
                QFilter serialNoQf = new QFilter("serial_no", "=", bdsSerialNo);
                // 收集要清理的全局发票和文件
                DynamicObjectCollection invoiceObjs = QueryServiceHelper.query("bds_invoice", "id,fileid",
                        new QFilter[] { billQf, serialNoQf });
                for (DynamicObject invoiceObj : invoiceObjs) {
                    invoiceDels.add(invoiceObj.getLong("id"));
                    long fileid = invoiceObj.getLong("fileid");
                    // 判断一下fileid是否还关联其他的invoice，如果没有才可以删除
                    QFilter notInDelQf = new QFilter("id", "not in", invoiceDels);
                    QFilter fileQf = new QFilter("fileid", "=", fileid);
                    // invoiceDels already contains the current invoice, so the exists query asks
                    // whether any other invoice of this bill outside the removal set still points
                    // at the file. Example: invoices 11 and 12 share file 5. When 11 is handled,
                    // 12 remains, so file 5 is kept. If 12 is in the same selection, file 5 is
                    // queued when 12 is handled.
                    boolean notExists = !QueryServiceHelper.exists("bds_invoice", new QFilter[] { billQf, notInDelQf, fileQf });
                    if (notExists) {
                        fileDels.add(fileid);
                    }
                }
                // 修改单据影像列表的状态
                long billFileid = billInvoice.getLong("fileid");
                // A zero fileid means the invoice has no bill image row, so only the batch number
                // and sign time of an existing row are cleared.
                if (billFileid != 0L) {
                    DynamicObject billFileObj = BusinessDataServiceHelper
                            .loadSingle(billFileid, EntityMetadataCache.getDataEntityType("bds_bill_file"));
                    billFileObj.set("sign_batch_no", "");
                    billFileObj.set("sign_time", null);
                    billFileSaves.add(billFileObj);
                }
                // The serial number is read before the row is reset, and it is the one passed to
                // MatchService.unSignToRim below.
                String rimSerialNo = billInvoice.getString("serial_no");
                // 发票数据行修改
                billInvoice.set("bds_serial_no", "");
                billInvoice.set("match_status", "2");
                billInvoice.set("match_type", "1");
                billInvoice.set("match_user", RequestContext.get().getUserId());
                // 通知撤回签收
                if (MatchService.unSignToRim(Collections.singletonList(rimSerialNo))) {
                    // Success and fail are counted per invoice from the return value of
                    // unSignToRim. The local row changes are saved regardless of that result.
                    success++;
                } else {
                    fail++;
                }
                total++;
            }
            // When scan-upload matching is on and the cancelSignNotDel setting is not "1", only
            // rows with manual_create "1" are deleted. Other global invoices just lose their match
            // fields, and other files are kept. Otherwise every queued invoice and file is deleted
            // outright.
            if (BdsConfigContant.scanUploadMatch() && !"1".equals(ImcConfigUtil.getValue("bds_config", "cancelSignNotDel"))) {
                // 手工创建的全局发票、文件删除，其余全局发票清空匹配信息
                if (CollUtils.isNotEmpty(invoiceDels)) {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bds_invoice");
                    DynamicObject[] scanInvoices = BusinessDataServiceHelper.load(invoiceDels.toArray(), dataEntityType);
                    for (DynamicObject scanInv : scanInvoices) {
                        String manual_create = scanInv.getString("manual_create");
                        // Deletes and saves happen one row at a time inside the loop, so a failure
                        // midway leaves the earlier rows already changed.
                        if ("1".equals(manual_create)) {
                            DeleteServiceHelper.delete(dataEntityType, new Object[] { scanInv.get("id") });
                        } else {
                            // 修改匹配信息为空，不删除
                            scanInv.set("match_status", "2");
                            scanInv.set("match_type", "");
                            scanInv.set("rim_serial_no", "");
                            scanInv.set("match_user", "");
                            SaveServiceHelper.save(new DynamicObject[] { scanInv });
                        }
                    }
                }
                if (CollUtils.isNotEmpty(fileDels)) {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bds_file");
                    DynamicObject[] scanFiles = BusinessDataServiceHelper.load(fileDels.toArray(), dataEntityType);
                    for (DynamicObject scanFile : scanFiles) {
                        String manual_create = scanFile.getString("manual_create");
                        // Files not created by hand are left untouched in this branch, even when
                        // no invoice refers to them any more.
                        if ("1".equals(manual_create)) {
                            DeleteServiceHelper.delete(dataEntityType, new Object[] { scanFile.get("id") });
                        }
                    }
                }
            } else {
                // This branch drops every queued global invoice and file regardless of how they
                // were created.
                if (CollUtils.isNotEmpty(invoiceDels)) {
                    // 删除发票数据
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bds_invoice"), invoiceDels.toArray());
                }
                if (CollUtils.isNotEmpty(fileDels)) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bds_file"), fileDels.toArray());
                }
            }
            // 修改单据影像列表的状态
            if (CollUtils.isNotEmpty(billFileSaves)) {
                SaveServiceHelper.save(billFileSaves.toArray(new DynamicObject[0]));
            }
            // 保存匹配数据
            SaveServiceHelper.save(billInvoiceColl);

        }
        // 更新单据
        if (billid != 0L) {
            // Recomputes the image handling status and image count of the bill last touched. When
            // both attachments and invoices were selected, they belong to the same bill card.
            updateBillStatus(billid);
        }
        // Counts cover attachments and invoices together; for attachments, fail is total minus
        // success.
        this.getView().showSuccessNotification("共选中" + total + "条数据，取消签收成功" + success + "条，签收失败" + fail + "条");
    }

    /**
     * Called when attachments are switched to electronic. Each bill file gets a fresh bds_file row
     * built by syncBdsFile, which first deletes any earlier row for the same bill file. The bill
     * file row is then linked to the new row and its sign_status is set to "0". Bills are loaded
     * once each even when several files share one.
     */
    private void changeEleImage(List<Long> pkArr) {
        // 同步来源附件数据到全局影像列表
        DynamicObject[] billFileColl = BusinessDataServiceHelper.load(pkArr.toArray(),
                EntityMetadataCache.getDataEntityType("bds_bill_file"));
        DynamicObject[] billColl = BusinessDataServiceHelper.load(
                Arrays.stream(billFileColl).map(t -> t.getLong("billid")).distinct().toArray(),
                EntityMetadataCache.getDataEntityType("bds_bill"));
        // Duplicate bill ids would keep the last bill loaded, but distinct() above already makes
        // the keys unique.
        Map<Long, DynamicObject> billIdMap = Arrays.stream(billColl)
                .collect(Collectors.toMap(t -> t.getLong("id"), t -> t, (a, b) -> b));
        ArrayList<DynamicObject> bdsFileColl = new ArrayList<>();
        // seq restarts at 1 for this batch and numbers the new rows in load order across all
        // bills, e.g. three files give file_seq 1, 2 and 3.
        int seq = 0;
        for (DynamicObject billFileObj : billFileColl) {
            seq++;
            DynamicObject bdsFileObj = syncBdsFile(billFileObj, billIdMap.get(billFileObj.getLong("billid")), seq, "attach");
            // 建立附件明细与影像附件关系
            bdsFileObj.set("bill_file_id", billFileObj.getLong("id"));
            bdsFileObj.set("attach_type", billFileObj.getLong("attach_type_id"));
            // 更新签收状态
            billFileObj.set("bds_file_id", bdsFileObj.getLong("id"));
            // The bill files are saved before updateAttachSignStatus runs below, so its exists
            // query sees the new "0" status.
            billFileObj.set("sign_status", "0");
            bdsFileColl.add(bdsFileObj);

        }
        // 保存单据影像列表，和影像附件数据
        SaveServiceHelper.save(billFileColl);
        SaveServiceHelper.save(bdsFileColl.toArray(new DynamicObject[0]));
        // 更新“附件同步情况”
        updateAttachSignStatus(billColl, true);
        SaveServiceHelper.save(billColl);
        // Each affected bill's status and image count are recomputed once, after the bill rows
        // themselves are saved.
        billIdMap.keySet().forEach(this::updateBillStatus);
    }

    // 签收选中的附件和发票
    private void signBillFile(JSONObject signJson) {
        // Signs the attachment and invoice ids from the confirm payload with one batch number and
        // one timestamp shared by every file in this call. Attachments are copied into new
        // bds_file rows. Invoices reuse or create a bds_file row per file URL, get a new
        // bds_invoice built from the match service's invoice JSON, and are reported to the match
        // service one by one.
        logger.info("signJson: {}", signJson);
        JSONArray invoicePks = signJson.getJSONArray("invoicePks");
        JSONArray attachPks = signJson.getJSONArray("attachPks");
        long billid = 0L;
        // Taking the time once makes every bill file, global file and invoice in this call carry
        // an identical sign_time.
        Date signTime = new Date();
        String signBatchNo = getSignBatchNo();
        int total = 0;
        int success = 0;
        int fail = 0;
        if (!attachPks.isEmpty()) {
            // 签收附件
            DynamicObject[] billFileColl = BusinessDataServiceHelper.load(attachPks.toArray(),
                    EntityMetadataCache.getDataEntityType("bds_bill_file"));
            // As in cancelling, the bill of the first loaded attachment is used for all of them.
            billid = billFileColl[0].getLong("billid");
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billid,
                    EntityMetadataCache.getDataEntityType("bds_bill"));
            // bds_file 存在 billid 和 bill_file_id
            // bill_file和bds_file挂钩上，更新单据影像列表的签收批次号和签收日期
            // 去掉之前的bds_file记录，再次一对一同步，同时更新签收日期和批次号
            ArrayList<DynamicObject> saveFiles = new ArrayList<>();
            int seq = 0;
            for (DynamicObject billFileObj : billFileColl) {
                seq++;
                // syncBdsFile deletes any earlier bds_file for this bill file, so signing the same
                // attachment twice leaves one global row, not two. seq numbers these rows from 1
                // in load order.
                DynamicObject fileObj = syncBdsFile(billFileObj, billObj, seq, "attach");
                // 保存全局影像列表对应的单据文件id
                fileObj.set("bill_file_id", billFileObj.getLong("id"));
                DynamicObject attachType = billFileObj.getDynamicObject("attach_type");
                if (attachType != null) {
                    fileObj.set("attach_type", attachType.getLong("id"));
                }
                // 单据影像列表关联全局影像id
                billFileObj.set("bds_file_id", fileObj.getLong("id"));
                // 更新签收状态字段、更新签收批次号、更新签收日期
                billFileObj.set("sign_status", "2");
                billFileObj.set("sign_batch_no", signBatchNo);
                billFileObj.set("sign_time", signTime);
                // 已签收，更新全局影像列表
                fileObj.set("sign_batch_no", signBatchNo);
                fileObj.set("sign_time", signTime);
                // Rows created here are marked manual_create "1", which the cancel path uses to
                // decide between deleting and clearing.
                fileObj.set("manual_create", "1");

                saveFiles.add(fileObj);
                success++;
            }
            total = attachPks.size();
            fail = total - success;
            SaveServiceHelper.save(billFileColl);
            SaveServiceHelper.save(saveFiles.toArray(new DynamicObject[0]));
            // 更新“附件同步情况”
            DynamicObject[] billColl = Collections.singletonList(billObj).toArray(new DynamicObject[0]);
            updateAttachSignStatus(billColl, false);
            SaveServiceHelper.save(billColl);
        }
        // Invoice signing needs three lookups by bill: the match service's invoice JSON keyed by
        // fid, the bill's existing bds_file rows keyed by file_url, and the invoices' own bill
        // file rows keyed by id.
        if (!invoicePks.isEmpty()) {
            // 签收发票
            DynamicObject[] billInvoiceColl = BusinessDataServiceHelper.load(invoicePks.toArray(),
                    EntityMetadataCache.getDataEntityType("bds_bill_invoice"));
            billid = billInvoiceColl[0].getLong("billid");
            // The JSON is fetched for the bill of the first invoice; invoices whose id is missing
            // from its invoiceArr would yield a null entry at the fidMap lookup below.
            JSONObject expenseJson = new MatchResultService().getManualInvoiceAndAttach(billid);
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billid,
                    EntityMetadataCache.getDataEntityType("bds_bill"));
            // 更新单据影像列表的签收批次号和日期
            DynamicObject[] billFileCollOfInvoice = BusinessDataServiceHelper.load(
                    Arrays.stream(billInvoiceColl).map(t -> t.getLong("fileid")).toArray(),
                    EntityMetadataCache.getDataEntityType("bds_bill_file"));
            // 根据单据影像列表生成全局影像列表数据
            // 循环发票
            // 保存匹配的发票到全局发票列表
            DynamicObject[] fileCollOfInvoice = BusinessDataServiceHelper.load("bds_file",
                    "id,file_url,sign_batch_no,sign_time",
                    new QFilter[] { new QFilter("billid", "=", billid) });
            // Only id, file_url, sign_batch_no and sign_time are loaded, so only those fields are
            // available on reused rows.
            Map<String, DynamicObject> fileUrlMap = Arrays.stream(fileCollOfInvoice)
                    .collect(Collectors.toMap(t -> t.getString("file_url"), t -> t, (a, b) -> b));
            // 查询到的文件更新签收批次号和签收日期
            Map<Long, DynamicObject> fileIdMap = Arrays.stream(billFileCollOfInvoice)
                    .collect(Collectors.toMap(t -> t.getLong("id"), t -> t, (a, b) -> b));
            // fid is compared as a string, which is why the lookup below uses invoiceId plus an
            // empty string.
            Map<String, JSONObject> fidMap = expenseJson.getJSONArray("invoiceArr").stream().map(t -> (JSONObject) t)
                    .collect(Collectors.toMap(t -> t.getString("fid"), i -> i, (a, b) -> b));
            // New global file numbers continue after the bill's existing files. Example: with 2
            // existing bds_file rows, seq starts at 3, becomes 4 for the first invoice, and
            // becomes 5 when that invoice needs a newly synced file.
            int seq = fileCollOfInvoice.length + 1;
            ArrayList<Object> fileSaves = new ArrayList<>(billInvoiceColl.length);
            ArrayList<Object> invoiceSaves = new ArrayList<>(billInvoiceColl.length);
            for (DynamicObject billInvoice : billInvoiceColl) {
                seq++;
                long invoiceId = billInvoice.getLong("id");
                long invoiceFileid = billInvoice.getLong("fileid");
                String rimSerialNo = billInvoice.getString("serial_no");
                // 根据fileid判断是否需要复制生成文件明细
                DynamicObject invoiceFileObj = fileIdMap.get(invoiceFileid);
                // The invoice's fileid must name a row in billFileCollOfInvoice, since its
                // file_url is read with no null check.
                String file_url = invoiceFileObj.getString("file_url");
                // An invoice reuses the bill's global image row with the same file_url; with
                // duplicate URLs the last queried row wins. Only when none exists is a new row
                // synced; either row is added to fileSaves once.
                DynamicObject fileObj = fileUrlMap.get(file_url);
                if (fileObj == null) {
                    DynamicObject fileDO = BusinessDataServiceHelper.newDynamicObject("bds_file");
                    fileDO.set("id", ID.genLongId());
                    seq++;
                    // 单据影像里面的发票可能未同步到全局影像列表，在此处做一个同步
                    fileObj = syncBdsFile(invoiceFileObj, billObj, seq, "invoice");
                    fileObj.set("manual_create", "1");
                    fileSaves.add(fileObj);
                } else if (!fileSaves.contains(fileObj)) {
                    fileSaves.add(fileObj);
                }
                // 已签收，更新全局影像列表和单据影像列表
                invoiceFileObj.set("sign_batch_no", signBatchNo);
                invoiceFileObj.set("sign_time", signTime);
                fileObj.set("sign_batch_no", signBatchNo);
                fileObj.set("sign_time", signTime);
                // 发票数据信息
                JSONObject matchInvoiceJson = fidMap.get(invoiceId + "");
                // invoiceJson inside the matched entry holds the recognised invoice fields read
                // below.
                JSONObject invoiceJson = matchInvoiceJson.getJSONObject("invoiceJson");
                long fileid = fileObj.getLong("id");
                // 根据发票json生成全局发票数据
                DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("bds_invoice");
                // 发票唯一id
                invoiceObj.set("id", ID.genLongId());
                // 是否为手工创建， 1标识手动创建
                invoiceObj.set("manual_create", "1");
                // 基础信息
                String bdsSerialNo = InvoiceSaveService.getSerialNo(invoiceJson, fileid);
                // The same request context supplies creator, modifier and org, so all new invoices
                // belong to the current user and organisation.
                RequestContext requestContext = RequestContext.get();
                invoiceObj.set("is_revise", "0");
                invoiceObj.set("createtime", new Date());
                invoiceObj.set("creator", requestContext.getUserId());
                // 发票类型
                Long invoiceType = MapUtils.getJSONValue(invoiceJson, 0L, Long.class, "invoiceType");
                // The new invoice is tied to the global file row chosen above, not to the bill
                // file row, and its serial number comes from InvoiceSaveService using that file
                // id.
                invoiceObj.set("billid", billid);
                invoiceObj.set("fileid", fileid);
                invoiceObj.set("delete_status", "0");
                invoiceObj.set("serial_no", bdsSerialNo);
                invoiceObj.set("billstatus", "C");
                // 单据编号：发票代码+发票号码
                invoiceObj.set("billno", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceCode")
                        + MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceNo"));
                // 票据信息
                invoiceObj.set("invoice_code", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceCode"));
                // Code and number default to invoiceCode and invoiceNo. The invoiceType branches
                // below replace one or both with type-specific fields, e.g. a train ticket takes
                // trainNum and sequenceNo, and an air itinerary has an empty code. Where several
                // keys are given, MapUtils.getJSONValue receives them all with an empty-string
                // default.
                invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceNo"));
                // 根据invoiceType发票种类区别号码信息
                if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                    // 火车票
                    invoiceObj.set("invoice_code", MapUtils.getJSONValue(invoiceJson, "", String.class, "trainNum"));
                    invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "sequenceNo"));
                } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                    // 航空行程单
                    invoiceObj.set("invoice_code", "");
                    invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "eticketNo",
                            "electronicTicketNum"));
                } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                    // 海关进口增值税专用缴款书
                    invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceNo",
                            "jkshm", "customDeclarationNo"));
                } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
                    // 税务完税证明
                    invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "taxPaidProofNo"));
                } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
                    // 火车退票数据
                    invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "number"));
                }
                // Missing amounts default to BigDecimal.ZERO, and a missing date stays null.
                invoiceObj.set("invoice_date", MapUtils.getJSONValue(invoiceJson, null, Date.class, "invoiceDate"));
                invoiceObj.set("invoice_status", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceStatus"));

                invoiceObj.set("invoice_amount",
                        MapUtils.getJSONValue(invoiceJson, BigDecimal.ZERO, BigDecimal.class, "invoiceAmount"));
                invoiceObj.set("total_tax_amount",
                        MapUtils.getJSONValue(invoiceJson, BigDecimal.ZERO, BigDecimal.class, "totalTaxAmount"));
                invoiceObj.set("total_amount",
                        MapUtils.getJSONValue(invoiceJson, BigDecimal.ZERO, BigDecimal.class, "totalAmount"));

                invoiceObj.set("saler_name", MapUtils.getJSONValue(invoiceJson, "", String.class, "salerName"));
                invoiceObj.set("saler_tax_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "salerTaxNo"));
                invoiceObj.set("buyer_name", MapUtils.getJSONValue(invoiceJson, "", String.class, "buyerName"));
                invoiceObj.set("buyer_tax_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "buyerTaxNo"));
                invoiceObj.set("check_status", MapUtils.getJSONValue(invoiceJson, "", String.class, "checkStatus"));
                invoiceObj.set("invoice_type", MapUtils.getJSONValue(invoiceJson, 0L, Long.class, "invoiceType"));
                invoiceObj.set("org", requestContext.getOrgId());
                invoiceObj.set("region", MapUtils.getJSONValue(invoiceJson, "", String.class, "region"));
                invoiceObj.set("invoice_json_tag", invoiceJson.toJSONString());
                invoiceObj.set("modifier", requestContext.getUserId());
                invoiceObj.set("modifytime", new Date());
                invoiceObj.set("rim_serial_no", rimSerialNo);
                // The global invoice and the bill invoice row get the same match_status and
                // match_type values, so both sides show one match state.
                invoiceObj.set("match_status", "3");
                invoiceObj.set("match_type", "1");
                invoiceSaves.add(invoiceObj);
                // 发票数据行修改
                billInvoice.set("bds_serial_no", bdsSerialNo);
                billInvoice.set("match_status", "3");
                billInvoice.set("match_type", "1");
                billInvoice.set("match_user", RequestContext.get().getUserId());

                // 通知签收
                boolean signSuc = MatchService.signToRim(Collections.singletonList(rimSerialNo));
                // Success and fail depend only on MatchService.signToRim per serial number; the
                // new rows are saved either way.
                if (signSuc) {
                    success++;
                } else {
                    fail++;
                }
                total++;
            }
            // 保存匹配到的全局发票、全局影像数据
            SaveServiceHelper.save(invoiceSaves.toArray(new DynamicObject[0]));
            // fileSaves holds each reused row once (checked with contains) plus every newly synced
            // row, so a file shared by several invoices is saved once.
            SaveServiceHelper.save(fileSaves.toArray(new DynamicObject[0]));
            // 保存单据影像列表的签收批次号和签收日期
            SaveServiceHelper.save(billFileCollOfInvoice);
            // 保存单据发票列表的匹配信息
            SaveServiceHelper.save(billInvoiceColl);
        }
        // 全部更新单据状态
        if (billid != 0L) {
            // billid is zero only when both id lists were empty, in which case no bill status is
            // recomputed.
            updateBillStatus(billid);
        }
        this.getView().showSuccessNotification("共选中" + total + "条数据，签收成功" + success + "条，签收失败" + fail + "条");
    }

    // 更新“附件同步情况”：存在待签收附件为“1”，否则在资源同步完成后按autoSign设置
    private void updateAttachSignStatus(DynamicObject[] billColl, boolean autoSign) {
        // Sets attach_sign_status on each bill in memory without saving it, so the caller saves
        // the bills afterwards. The check reads stored bds_bill_file rows, so callers must save
        // their bill file changes first. An attachment left with sign_status "1" gives "1". With
        // none left and finish_sync_resource equal to 3, the value is "0" when autoSign is true
        // and "2" otherwise. In any other case the field is left unchanged.
        for (DynamicObject billObj : billColl) {
            long billId = billObj.getLong("id");
            QFilter billIdQf = new QFilter("billid", "=", billId);
            QFilter waitSignQf = new QFilter("sign_status", "=", "1");
            QFilter typeQf = new QFilter("file_type", "=", "attach");
            boolean notWaitSignAttach = !QueryServiceHelper.exists("bds_bill_file",
                    new QFilter[] { billIdQf, waitSignQf, typeQf });
            // Read before the branches so both conditions use the bill's current value.
            int finishSyncResource = billObj.getInt("finish_sync_resource");
            if (!notWaitSignAttach) {
                // 待签收
                billObj.set("attach_sign_status", "1");
            }
            if (notWaitSignAttach && 3 == finishSyncResource) {
                // 影像资源同步完成且没有待签收附件
                billObj.set("attach_sign_status", autoSign ? "0" : "2");
            }
        }
    }

    /**
     * Opens the image list for the currently selected bill only, passing Boolean.TRUE as the third
     * argument of ViewUtil.showViewImage.
     */
    private void viewImageList() {
        List<Object> billIds = new ArrayList<>(1);
        billIds.add(getCurrentBillId());
        ViewUtil.showViewImage(this.getView(), billIds, Boolean.TRUE);
    }

    /**
     * Falls back to card 0 when no card is selected, so the caller always receives the first bill
     * in that case; this throws if the card entry has no rows.
     */
    private Long getCurrentBillId() {
        CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
        int[] selectedRows = cardEntry.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            selectedRows = new int[] { 0 };
        }
        DynamicObject[] entryDatas = cardEntry.getEntryData().getDataEntitys();
        DynamicObject entryData = entryDatas[selectedRows[0]];
        return entryData.getLong("billid");
    }

    /**
     * Builds, but does not save, a new bds_file row copied from a bill file row and its bill; the
     * caller sets links, sign data and saves. Before building it deletes any bds_file already
     * stored for the same bill and bill_file_id. That delete is immediate, so a failed later save
     * loses the old row.
     */
    private DynamicObject syncBdsFile(DynamicObject billFileObj, DynamicObject billObj, int seq, String fileType) {
        // 将单据影像文件转换为全局影像列表的数据并返回
        String imageNo = billObj.getString("image_no");
        Long billId = billObj.getLong("id");
        String resource = billFileObj.getString("resource");
        // 存在对应的bds_file则删除后重新生成
        long billFileId = billFileObj.getLong("id");
        // 同步数据
        String fileUrl = billFileObj.getString("file_url");
        String snapshotUrl = billFileObj.getString("snapshot_url");
        // 影像名称123.csv
        String fileName = billFileObj.getString("file_name");
        // 获取文件类型
        String originalType = billFileObj.getString("original_type");
        String fileExt = FileContant.getFileExtension(originalType);
        // pageId and file_collect_type are derived from the raw resource value, before the
        // empty-resource default below is applied.
        String pageId = FileCollectUtils.getPageId(imageNo, resource);
        QFilter billIdQf = new QFilter("billid", "=", billId);
        QFilter fileIdQf = new QFilter("bill_file_id", "=", billFileId);
        // Reusing this method on the same bill file therefore replaces its global row instead of
        // adding a second one.
        DeleteServiceHelper.delete("bds_file", new QFilter[] { billIdQf, fileIdQf });

        String fileCollectType = BdsFileConstant.FileCollectType.getFileCollectType(resource).getCode();
        DynamicObject fileDO = BusinessDataServiceHelper.newDynamicObject("bds_file");
        fileDO.set("id", ID.genLongId());
        // A pdf keeps its own snapshot URL, an image uses the file URL as its snapshot, and any
        // other extension gets neither field.
        if (StringUtils.equals(fileExt, "pdf")) {
            // pdf文件
            fileDO.set("pdf_url", fileUrl);
            fileDO.set("snapshot_url", snapshotUrl);
        } else if (FileContant.isImage(fileExt)) {
            // 如果是图片
            fileDO.set("snapshot_url", fileUrl);
        }
        // 扩展名
        fileDO.set("file_suffix", fileExt);
        fileDO.set("file_url", fileUrl);
        fileDO.set("file_name", fileName);
        // 文件哈希值
        fileDO.set("file_hash", FileUtils.getSHA256(fileUrl));
        // 文件类型：attach附件或invoice发票
        fileDO.set("file_type", fileType);
        // create_time is the moment of building, not of the sign time passed by callers.
        fileDO.set("create_time", new Date());
        fileDO.set("delete_status", "0");
        fileDO.set("file_seq", seq);
        fileDO.set("upload_seq", seq);
        // 上传状态
        fileDO.set("status", "submit");
        // 识别状态：无需识别
        fileDO.set("deal_status", "5");
        // 影像文件采集类型
        fileDO.set("file_collect_type", fileCollectType);
        // 单据id
        fileDO.set("billid", billId);
        // 单据编号：单据的image_no
        fileDO.set("billno", imageNo);
        // 影像状态
        fileDO.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT.getStatus());
        // 影像编号
        fileDO.set("file_num", RecognitionService.getBillFileNum());
        // 历史数据
        fileDO.set("migration", "0");
        // 创建人
        fileDO.set("creater", billObj.get("creator"));
        // 文件对应归集节点
        fileDO.set("file_collect_node", "0");
        fileDO.set("resource", resource);
        // 当没有来源数据的时候拟制一个
        if (StringUtils.isEmpty(resource)) {
            // An empty resource is stored as resource_rim; a non-empty value is stored as given.
            fileDO.set("resource", "resource_rim");
        }
        fileDO.set("billtype", "");
        fileDO.set("pageid", pageId);
        fileDO.set("file_size", FileUtils.getAttachSize(fileUrl));
        // The file size and SHA-256 hash are computed from the file URL by FileUtils, so building
        // a row reads the file.
        return fileDO;
    }

    /**
     * Both operations validate the current grid selection and open a confirm box; nothing is
     * written until confirmCallBack. Any failing row stops the whole operation with a tip.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The selection is read for every operation key, including ones this method ignores.
        List<DynamicObject> selectObj = selectRows();
        if ("confrim_sign_bill".equals(operateKey)) {
            List<Long> invoicePks = new ArrayList<>();
            List<Long> attachPks = new ArrayList<>();
            if (selectObj == null || selectObj.isEmpty()) {
                this.getView().showTipNotification("请选择需要签收的影像文件");
                return;
            }
            // Unless scan-upload matching is enabled, only rows whose paper/electronic label is
            // "纸质" may be signed. Rows already marked "签收成功" are rejected because only "未签收" and
            // "签收失败" pass.
            for (DynamicObject obj : selectObj) {
                // 只能签收“纸质附件”的影像文件
                if (!BdsConfigContant.scanUploadMatch() && !"纸质".equals(obj.get("ele_image"))) {
                    this.getView().showTipNotification("只能签收“纸质附件”的影像");
                    return;
                }
                // 只能签收“未签收”或者“签收失败”的影像
                logger.info("sign_status: {}", obj.getString("sign_status"));
                logger.info("file_type: {}", obj.getString("file_type"));
                logger.info("fid: {}", obj.getString("fid"));
                // Rows typed "附件" are signed as attachments; every other row is treated as an
                // invoice by its fid.
                if (!StringUtils.equalsAny(obj.getString("sign_status"), "未签收", "签收失败")) {
                    this.getView().showTipNotification("只能签收“未签收”状态的影像");
                    return;
                }
                if ("附件".equals(obj.getString("file_type"))) {
                    attachPks.add(obj.getLong("fid"));
                } else {
                    invoicePks.add(obj.getLong("fid"));
                }
            }
            // The total shown in the prompt counts both kinds together, e.g. 2 invoices and 3
            // attachments give "5".
            int signImageNum = attachPks.size() + invoicePks.size();
            if (signImageNum == 0) {
                this.getView().showTipNotification("没有可签收的影像文件");
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("invoicePks", invoicePks);
            ret.put("attachPks", attachPks);
            // 签收前二次确认框（确认/取消）
            Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(3);
            btnName.put(6, "确认");
            btnName.put(7, "取消");
            this.getView().showConfirm("是否确认签收" + signImageNum + "个影像？", "", MessageBoxOptions.YesNo, ConfirmTypes.Save,
                    new ConfirmCallBackListener("manual_sign_image_confirm", this), btnName,
                    ret.toJSONString());
        } else if ("edit_ele_image".equals(operateKey)) {
            List<Long> editPks = new ArrayList<>(1);
            // A row must be "纸电待定", "未签收" and "附件" all at once; the checks run in that order, so
            // the first failing one decides the tip.
            for (DynamicObject obj : selectObj) {// 修改的只能是附件，且“电子状态”为“纸电待定”
                if (!"纸电待定".equals(obj.get("ele_image"))) {
                    this.getView().showTipNotification("只能修改“纸电待定”附件的纸电类型");
                    return;
                }
                if (!"未签收".equals(obj.getString("sign_status"))) {
                    this.getView().showTipNotification("只能修改“待签收”附件的纸电类型");
                    return;
                }
                if (!"附件".equals(obj.getString("file_type"))) {
                    this.getView().showTipNotification("只能修改附件的纸电类型");
                    return;
                }
                editPks.add(obj.getLong("fid"));
            }
            // 3个选项：设为纸质影像/设为电子影像/取消
            Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(3);
            // YesNoCancel with three relabelled buttons: 6 sets paper, 7 sets electronic, and 2 is
            // labelled 取消. The ids are passed as a JSON array of longs.
            btnName.put(6, "设为纸质影像");
            btnName.put(7, "设为电子影像");
            btnName.put(2, "取消");
            this.getView().showConfirm("是否修改" + editPks.size() + "个影像的纸电类型？", "", MessageBoxOptions.YesNoCancel,
                    ConfirmTypes.Save, new ConfirmCallBackListener("edit_ele_image_confirm", this), btnName,
                    JSONObject.toJSONString(editPks));
        }

    }

    /**
     * Maps the grid's selected indexes to the matching rows of the entryentity1 model collection,
     * keeping selection order. Rows hold the display labels written by refreshEntry, which is why
     * callers compare Chinese text.
     */
    private List<DynamicObject> selectRows() {
        EntryGrid entryentity1 = (EntryGrid) this.getView().getControl("entryentity1");
        int[] selectRows = entryentity1.getSelectRows();
        logger.info("selectRows: {}", JSONObject.toJSONString(selectRows));
        ArrayList<DynamicObject> ret = new ArrayList<>(selectRows.length);
        DynamicObjectCollection entryentityColl = this.getModel().getEntryEntity("entryentity1");
        for (int index : selectRows) {
            ret.add(entryentityColl.get(index));
        }
        logger.info("selectRows size {}", ret.size());
        return ret;
    }

    /**
     * Cards are built when the form's data is created, before binding.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        refreshView();
    }

    /**
     * Selecting card 0 after binding gives getCurrentBillId and the toolbar actions a defined
     * current bill.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认选中第一行
        CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
        cardEntry.selectCard(0);
        cardEntry.refreshData();
    }

    /**
     * Builds one card per bill id from the billIds custom parameter, replacing any existing cards.
     * The parameter may be a List, whose elements are used as-is, or a single value whose text
     * CommonUtils.getMultiValues splits and parses as longs. A non-numeric part throws
     * NumberFormatException.
     */
    private void refreshView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object billIdObj = customParams.get("billIds");
        List<Object> billIds = new ArrayList<>(8);
        // The List is used directly rather than copied.
        if (billIdObj instanceof List) {
            billIds = (List<Object>) billIdObj;
        } else {
            List<Object> finalBillIds = billIds;
            CommonUtils.getMultiValues(billIdObj + "").forEach(t -> finalBillIds.add(Long.parseLong(t)));
        }
        // An empty or missing parameter leaves the card entry as it was and only shows a tip.
        if (ObjectUtils.isEmpty(billIds)) {
            this.getView().showTipNotification("单据id参数为空");
            return;
        }
        // 如果单据id只有1条，则隐藏查询框
        if (billIds.size() == 1) {
            this.getView().setVisible(Boolean.FALSE, "searchap");
        }
        // 新建多条单据列表
        this.getModel().deleteEntryData("entryentity");
        // Row index and position advance together, and every card is filled with a separate
        // MatchResultService lookup.
        for (int i = 0; i < billIds.size(); i++) {
            int row = this.getModel().createNewEntryRow("entryentity");
            refreshCardEntry(billIds.get(i), row, i);
        }

    }

    /**
     * Fills one card's fields from the bill summary returned by MatchResultService: billid, the
     * image number label, the invoice and attachment counts, the overall sign status and the four
     * status counts, each as labelled text.
     */
    private void refreshCardEntry(Object billid, int row, int index) {
        JSONObject expenseJson = new MatchResultService().getManualInvoiceAndAttach(billid);
        this.getModel().setValue("billid", billid, row);
        this.getModel().setValue("textfield", "影像单据：" + expenseJson.getString("imageNo"), row);
        this.getModel().setValue("textfield1",
                "发票：" + expenseJson.getString("invoiceCount") + "份  附件：" + expenseJson.getString("attachCount") + "份", row);
        this.getModel().setValue("combofield", expenseJson.getString("signStatus"), row);
        this.getModel().setValue("signed", "已签收：" + expenseJson.getString("signSuccessCount"), row);
        this.getModel().setValue("wait_sign", "待签收：" + expenseJson.getString("waitSignCount"), row);
        this.getModel().setValue("fail_sign", "签收失败：" + expenseJson.getString("signFailedCount"), row);
        this.getModel().setValue("no_need_sign", "无需签收：" + expenseJson.getString("noNeedSignCount"), row);
    }

    /**
     * Replaces the grid contents with the given invoices followed by the attachments. The
     * attachment entries are appended into invoiceArr itself, so the caller's array is changed.
     */
    private void refreshEntry(JSONArray invoiceArr, JSONArray attachArr) {
        this.getModel().deleteEntryData("entryentity1");
        // After this, invoiceArr holds both kinds, so its size is the grid's row count.
        invoiceArr.addAll(attachArr);
        for (int i = 0; i < invoiceArr.size(); i++) {
            JSONObject invoiceJson = invoiceArr.getJSONObject(i);
            int row = this.getModel().createNewEntryRow("entryentity1");
            this.getModel().setValue("attach_type", invoiceJson.getString("attach_type_des"), row);
            this.getModel().setValue("file_type", invoiceJson.getString("file_type_des"), row);
            this.getModel().setValue("ele_image", invoiceJson.getString("ele_image_des"), row);
            this.getModel().setValue("invoice_code", invoiceJson.getString("invoice_code"), row);
            this.getModel().setValue("invoice_no", invoiceJson.getString("invoice_no"), row);
            this.getModel().setValue("total_amount", invoiceJson.getString("total_amount"), row);
            this.getModel().setValue("invoice_date", invoiceJson.getString("invoice_date"), row);
            this.getModel().setValue("sign_status", invoiceJson.getString("sign_status"), row);
            this.getModel().setValue("sign_time", invoiceJson.getDate("sign_time"), row);
            this.getModel().setValue("sign_batch_no", invoiceJson.getString("sign_batch_no"), row);
            this.getModel().setValue("fid", invoiceJson.getLong("fid"), row);
            this.getModel().setValue("rimserialno", invoiceJson.getString("serialNo"), row);
        }
        // The label shows the combined count, e.g. 2 invoices and 3 attachments give "共5条数据".
        Label label = (Label) this.getControl("labelap");
        label.setText("共".concat(String.valueOf(invoiceArr.size())).concat("条数据"));
    }

    /**
     * Does nothing; selecting a tab has no effect on this form.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    /**
     * A configured class must extend SignBatchNoAbstractService and have an accessible no-argument
     * constructor. A missing or non-instantiable class is logged and rethrown as a
     * RuntimeException, which aborts signing before anything is written.
     */
    private String getSignBatchNo() {
        // 配置了sign_batch_no_service时由扩展实现生成批次号，否则使用当前时间（yyyyMMddHHmmssSSS）
        String serviceImpStr = ImcConfigUtil.getValue("bds_config", "sign_batch_no_service");
        if (StringUtils.isNotEmpty(serviceImpStr)) {
            try {
                Class<?> signService = Class.forName(serviceImpStr);
                SignBatchNoAbstractService signServiceImp = (SignBatchNoAbstractService) signService.newInstance();
                return signServiceImp.getSignBatchNo();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                logger.error("批次号生成失败 {}", serviceImpStr);
                logger.error("批次号生成失败", e);
                throw new RuntimeException(e);
            }
        }
        // The fallback batch number is the current time as a 17-digit string, so two sign calls in
        // the same millisecond get the same number.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * Recomputes a bill's image handling status and then its image count. Both sign paths and both
     * cancel paths call this after all their saves.
     */
    private void updateBillStatus(long billid) {
        MatchService.updateImageHandleStatus(billid, true);
        RecognitionService.updateImageCount(billid);
    }
}
