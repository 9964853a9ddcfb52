/*
 * Drives a page with two linked lists: a card entry of image bills on top, and a grid below with
 * the invoices and attachments of whichever bill is selected. initView creates one card per bill,
 * taking the bills either from an eventCode payload or from the billIds custom parameter. Clicking
 * a card, switching tab or changing the status filter calls loadInvoiceToPage, which reads each
 * bill's invoice and attachment arrays through a per-bill page cache; reloadData(true) clears that
 * cache. Toolbar actions delete the selected rows after a confirm, or sign them by hand;
 * multi-report files go through a selection dialog, and the totals wait in page cache until
 * closedCallBack finishes them in matchCompete. The showMatchResult custom parameter switches the
 * data sources, the counts, the status remapping and which row operations are shown.
 */
package kd.imc.bds.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.InvoiceRuleUtil;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.query.RimQueryService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.BigDecimalUtil;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 表单插件-影像匹配列表
 *
 */
public class MatchListPlugin extends LicenseFormPlugin implements RowClickEventListener, HyperLinkClickListener,
        TabSelectListener {

    private static Log LOGGER = LogFactory.getLog(MatchListPlugin.class);

    /**
     * Key of the card entry that lists image bills; its rows carry billid, expenseid, expense_num,
     * sacn_match_status and the invoice and attachment counts.
     */
    private static final String EXPENSE_ENTRYENTITY = "expense_entryentity";
    /**
     * Key of the grid that lists the selected bill's invoices and attachments; its rows carry
     * bds_fileid, bds_invoiceid, invoice_info, match_status and check_status, and the delete and
     * match actions read them.
     */
    private static final String INVOICE_ENTRYENTITY = "invoice_entryentity";
    /**
     * Action id tested in closedCallBack; when a dialog closes under this id the bill's cache is
     * cleared and the grid is reloaded.
     */
    private static final String BDS_MATCH_DETAIL = "bds_match_detail";
    /**
     * Field whose change makes propertyChanged reload the grid without recounting the card.
     */
    private static final String SELECT_MATCH_STATUS = "select_match_status";
    /**
     * Status value meaning no filter; getShowMatchStatus returns it for any tab it does not list,
     * and then every invoice and attachment is shown.
     */
    private static final String SELECT_MATCH_ALL = "0";


    /**
     * Values written to invoice_info: every invoice row gets TYPE_PAPER and every attachment row
     * gets TYPE_ATTACH; the delete and manual-match actions and openEditInvoice test against them.
     */
    private static final String TYPE_PAPER = "1";
    private static final String TYPE_ELE = "2";
    private static final String TYPE_ATTACH = "3";

    /**
     * Page-cache key prefixes with the bill id appended, so each bill keeps its own cached invoice
     * array and attachment array, for example cache_invoice_ followed by the id.
     */
    private static final String CACHE_INVOICE = "cache_invoice_";
    private static final String CACHE_ATTACH = "cache_attach_";

    /**
     * 核验状态：成功/合规
     */
    public static final String CHECK_STATUS_SUCCESS = "1";
    /**
     * 核验状态：失败
     */
    public static final String CHECK_STATUS_FAIL = "2";
    /**
     * 核验状态：待核验
     */
    public static final String CHECK_STATUS_UNCHECK = "3";
    /**
     * 核验状态：无需核验
     */
    public static final String CHECK_STATUS_NOT_CHECK = "4";

    /**
     * Match status codes also returned by getShowMatchStatus: tab_matched gives 3, tab_unmatch
     * gives 2, tab_match_fail gives 1 and tab_not_sign gives 4; setMatchStatusColor colors by
     * them.
     */
    public static final String MATCH_STATUS_SUCCESS = "3";

    public static final String MATCH_STATUS_NOT_MATCH = "2";

    public static final String MATCH_STATUS_FAIL = "1";

    public static final String MATCH_STATUS_NOT_NEED_MATCH = "4";


    /**
     * Sends row clicks on the bill cards (which load that bill's invoices), hyperlink clicks in
     * the invoice grid, clicks on buttonap, tab switches and toolbar clicks to this plugin.
     */
    @Override
    public void registerListener(final EventObject e) {
        EntryGrid attachEntryGrid = this.getView().getControl(EXPENSE_ENTRYENTITY);
        attachEntryGrid.addRowClickListener(this);

        EntryGrid entryGrid = this.getView().getControl(INVOICE_ENTRYENTITY);
        entryGrid.addHyperClickListener(this);

        addClickListeners("buttonap");

        Tab tab = (Tab) getControl("tabap");
        tab.addTabSelectListener(this);

        Toolbar toolbar = (Toolbar) getControl("toolbarap");
        toolbar.addItemClickListener(this);

    }


    @Override
    public void afterCreateNewData(final EventObject e) {
        // Cards are built when new data is created, so every later handler expects the card rows
        // to hold billid and expenseid.
        initView();

    }

    @Override
    public void afterBindData(final EventObject e) {
        // Picks the first card and row after binding, so a bill is already chosen when reloadData
        // or a toolbar action reads the selection.
        CardEntry cardEntry = (CardEntry) getView().getControl(EXPENSE_ENTRYENTITY);
        cardEntry.selectCard(0);
        cardEntry.selectRows(0);
    }


    @Override
    public void itemClick(final ItemClickEvent evt) {
        // Permission check from the license base class; if it fails, no toolbar action runs.
        if(!super.checkPrem(evt)){
            return;
        }
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // refresh runs the form operation, then clears this bill's cache, recounts its card and
        // reloads the grid through reloadData(true).
        if ("refresh".equals(evt.getItemKey())) {
            getView().invokeOperation("refresh");

            reloadData(true);

        }else if ("delete".equals(evt.getItemKey())) {

            // Only the first selected bill card is used; its row index goes into the confirm
            // payload so the callback reloads that same bill.
            CardEntry expenseENtity = (CardEntry) getView().getControl(EXPENSE_ENTRYENTITY);
            int[] selectRows = expenseENtity.getSelectRows();
            int billRow = 0;
            if (ObjectUtils.isEmpty(selectRows)) {
                getView().showTipNotification("请选择影像单据");
                return;
            } else {
                billRow = selectRows[0];
            }

            EntryGrid entryGrid = (EntryGrid) getControl(INVOICE_ENTRYENTITY);
            int[] selectedRows = entryGrid.getSelectRows();
            if (selectedRows == null || selectedRows.length == 0) {
                getView().showTipNotification("请选择需要删除的行");
                return;
            }

            DynamicObject[] entities = entryGrid.getEntryData().getDataEntitys();

            // fileIds and invoiceIds get one entry per selected row, so a file shared by several
            // selected invoices appears several times; attachFileIds holds only the files of
            // attachment rows.
            List<Long> fileIds = new ArrayList<>(selectedRows.length);
            List<Long> invoiceIds = new ArrayList<>(selectedRows.length);
            List<Long> attachFileIds = new ArrayList<>(selectedRows.length);

            for (int selectedRow : selectedRows) {
                fileIds.add(entities[selectedRow].getLong("bds_fileid"));
                invoiceIds.add(entities[selectedRow].getLong("bds_invoiceid"));
                if(TYPE_ATTACH.equals(entities[selectedRow].getString("invoice_info"))){
                    attachFileIds.add(entities[selectedRow].getLong("bds_fileid"));
                }
            }

            if (fileIds == null || fileIds.isEmpty()) {
                getView().showTipNotification("找不到文件信息");
                return;
            }

            // Loads every invoice stored on the selected files. Example: invoice A on file F1 and
            // invoice B on file F2 are selected, and F2 also holds invoice C. C is not selected,
            // so every copy of F2 is removed, and only F1, A and B go to deletion.
            DynamicObjectCollection bdsInvoices = QueryServiceHelper.query("bds_invoice", "id,fileid",
                    new QFilter("fileid", "in", fileIds).toArray());
            for (DynamicObject invoice : bdsInvoices) {
                long fileId = invoice.getLong("fileid");
                long invId = invoice.getLong("id");
                // 有附件删除发票
                if (attachFileIds.contains(fileId)) {
                    // Invoices found on an attachment file are added to the delete list, so
                    // deleting that file also removes the invoices stored on it.
                    invoiceIds.add(invId);
                } else {
                    // 有发票不在列表中不能删除整个文件
                    if (!invoiceIds.contains(invId)) {
                        // Every occurrence of the file id is removed, since several selected
                        // invoices may share one file. The file is kept whenever any of
                        // its invoices is outside the selection.
                        fileIds.removeAll(Collections.singleton(fileId));
                    }
                }
            }

            // The delete payload travels in the confirm dialog's custom value; the
            // invoice_delete_confirm branch of confirmCallBack reads fileIds, invoiceIds and
            // billRow back from it.
            JSONObject customJson = new JSONObject();
            customJson.put("fileIds", fileIds);
            customJson.put("invoiceIds", invoiceIds);
            customJson.put("billRow", billRow);
            // Custom captions for the two buttons of the YesNo confirm.
            Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
            btnName.put(6, "确认删除");
            btnName.put(2, "取消");
            getView().showConfirm("是否删除发票?", "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("invoice_delete_confirm", this), btnName,
                    customJson.toJSONString());

        } else if ("manual_match".equals(evt.getItemKey())) {
            // Manual matching also uses only the first selected bill card; billid is kept for the
            // image-count update at the end.
            CardEntry expenseENtity = (CardEntry) getView().getControl(EXPENSE_ENTRYENTITY);
            int[] selectRows = expenseENtity.getSelectRows();
            int billRow = 0;
            long billid = 0;
            if (ObjectUtils.isEmpty(selectRows)) {
                getView().showTipNotification("请选择影像单据");
                return;
            } else {
                billRow = selectRows[0];
            }

            String imageNo = (String) expenseENtity.getEntryData().getDataEntitys()[billRow].getString("expense_num");
            billid = expenseENtity.getEntryData().getDataEntitys()[billRow].getLong("billid");

            // BillNoUtils.isTempBillNo decides whether this image can be matched by hand; any
            // other image number stops here with a tip.
            if (!BillNoUtils.isTempBillNo(imageNo)) {
                getView().showTipNotification("只能手工匹配未签收的影像");
                return;
            }

            /*
            获取选择的行，判断含有一个影像的发票都选了的时候才执行
             */
            EntryGrid entryGrid = (EntryGrid) getControl(INVOICE_ENTRYENTITY);
            // Attachment rows end the whole action at the first one found, so nothing is matched
            // when even one attachment is among the selected rows.
            int[] selectedRows = entryGrid.getSelectRows();
            if (selectedRows == null || selectedRows.length == 0) {
                getView().showTipNotification("请选择需要匹配的影像");
                return;
            }
            DynamicObject[] entities = entryGrid.getEntryData().getDataEntitys();

            // 按文件分组的待匹配发票
            HashMap<Long, List<Long>> needMatchByFileId = new HashMap<>(selectedRows.length);

            for (int selectedRow : selectedRows) {
                long bdsFileId = entities[selectedRow].getLong("bds_fileid");
                long bdsInvoiceid = entities[selectedRow].getLong("bds_invoiceid");
                String invoice_info = entities[selectedRow].getString("invoice_info");
                // 附件禁止匹配
                if (StringUtils.equals(invoice_info, TYPE_ATTACH)) {
                    getView().showTipNotification("附件不支持手工匹配");
                    return;
                }

                // Groups the selected invoice ids by file. Example: three selected rows on file F
                // become one key F with a three-element list.
                List<Long> invoiceIds = needMatchByFileId.computeIfAbsent(bdsFileId, k -> new ArrayList<>(1));
                invoiceIds.add(bdsInvoiceid);
            }
            // 一个影像有多个发票时，需勾选该影像上的所有发票才能匹配
            for (DynamicObject checkEntity : entities) {
                long bdsFileId = checkEntity.getLong("bds_fileid");
                long bdsInvoiceId = checkEntity.getLong("bds_invoiceid");
                // The map holds only files that have a selected row, so rows of other files give
                // null and are skipped. A hit whose invoice id is missing from the list means the
                // file has an unselected invoice, and the action stops.
                List<Long> matchInvoiceIds = needMatchByFileId.get(bdsFileId);
                if (matchInvoiceIds != null) {
                    if (!matchInvoiceIds.contains(bdsInvoiceId)){
                        getView().showTipNotification("存在混帖发票，需勾选该文件上的所有发票同时匹配");
                        return;
                    }
                }
            }


            // total counts the selected rows and is the base of the failure count; success counts
            // invoices deleted or signed; successFile counts files that were handled.
            int total = selectedRows.length;
            int successFile = 0 ;
            int success = 0;
            // canMatch collects files to sign right away; multiMatch collects multi-report files,
            // whose target bills the user picks in the bds_select_sign_bill dialog.
            ArrayList<JSONObject> canMatch = new ArrayList<>(8);
            ArrayList<JSONObject> multiMatch = new ArrayList<>(8);
            for (Map.Entry<Long, List<Long>> entry : needMatchByFileId.entrySet()) {
                Long fileId = entry.getKey();
                List<Long> invoiceIds = entry.getValue();

                // 电票无需签收，直接删除
                int delEleCount = delEleInvoice(invoiceIds);
                // delEleInvoice removes electric invoice ids from invoiceIds in place, so the list
                // below holds only invoices that still need signing, and each deleted one counts
                // as a success.
                success += delEleCount;

                // If every selected invoice of the file was electric, the file is done and nothing
                // is left to match.
                if (CollectionUtils.isEmpty(invoiceIds)) {
                    successFile++;
                    continue;
                }
                // Candidate matches for this file's remaining invoices; this result only picks the
                // branch below, and signing happens later in matchCompete or in the dialog
                // callback.
                JSONArray matchRet = MatchService.autoMatchForScan(Collections.singletonList(fileId), invoiceIds,
                        false, false);

                // 一票多报
                if (MatchService.checkFileIsMultiReport(matchRet)) {
                    // 选了2张及以上，在原基础上校验一票多报是否全选全签
                    if (invoiceIds.size() > 1) {
                        // A second call with one more false flag; the number of distinct
                        // scanInvoiceid values must equal the number of distinct selected ids.
                        // Example: selected {7, 8} but only {7} returned gives 2 versus 1, so the
                        // file is skipped and its invoices count as failures.
                        Set<Long> matchIds = MatchService.autoMatchForScan(Collections.singletonList(fileId),
                                        invoiceIds, false, false, false).stream()
                                .map(t -> (JSONObject) t)
                                .map(t -> t.getLongValue("scanInvoiceid")).collect(Collectors.toSet());

                        HashSet<Long> selectIds = new HashSet<>(invoiceIds);
                        if (selectIds.size() != matchIds.size()) {
                            LOGGER.info("一票多报的混贴发票，需要全部签收才能成功{} {}", selectIds, matchIds);
                            continue;
                        }
                    }
                    // Multi-report files are queued for the dialog even when only one invoice was
                    // selected, because the size check above applies only to two or more.
                    putWaitMatch(fileId, invoiceIds, matchRet, multiMatch);
                    successFile++;
                    continue;
                }

                // 都可以匹配上
                if (matchRet.size() == invoiceIds.size()) {
                    putWaitMatch(fileId, invoiceIds, matchRet, canMatch);
                    successFile++;
                }

            }

            // When any multi-report file exists, canMatch and the running counts are stored in
            // page cache under bds_select_sign_bill_cache. The dialog's answer arrives later in
            // closedCallBack, which restores them and finishes through matchCompete.
            if (!multiMatch.isEmpty()) {
                JSONObject cacheJson = new JSONObject();
                cacheJson.put("canMatch", canMatch);
                cacheJson.put("total", total);
                cacheJson.put("success", success);
                cacheJson.put("successFile", successFile);
                cacheJson.put("billid", billid);
                this.getView().getPageCache().put("bds_select_sign_bill_cache", cacheJson.toJSONString());
                HashMap<String, Object> customMap = new HashMap<>();
                JSONArray selectMatchRet = new JSONArray();
                // All candidates of all multi-report files are merged into one array, so the
                // dialog offers them together.
                for (JSONObject match : multiMatch) {
                    selectMatchRet.addAll(match.getJSONArray("matchRet"));
                }
                customMap.put("data", selectMatchRet);
                ViewUtil.openDialog(this, customMap, "bds_select_sign_bill", "bds_select_sign_bill_resubmit_callback");
                return;
            }
            // Failures are total minus signed invoices.
            // Example: 5 selected rows, 2 electric deleted (success 2) and one 3-invoice file
            // matched gives success 5 and fail 0.
            matchCompete(canMatch, success, null, total, billid);


        }

    }

    public long getSelectBillid() {
        // Returns the billid of the first selected card, or 0 when no card is selected; the cast
        // expects the field to hold a Long.
        CardEntry expenseENtity = (CardEntry) getView().getControl(EXPENSE_ENTRYENTITY);
        int[] selectRows = expenseENtity.getSelectRows();
        long billid = 0;
        if (!ObjectUtils.isEmpty(selectRows)) {
            billid = (long) getModel().getValue("billid", selectRows[0]);
        }
        return billid;
    }

    /**
     * Signs each prepared file one invoice at a time and reports totals: failures are total minus
     * success.
     */
    private void matchCompete(List<JSONObject> canMatch, int success, Integer successFile, int total, long billid) {
        for (JSONObject matchJson : canMatch) {
            Long fileId = matchJson.getLong("fileId");
            List<Long> invoiceIds = matchJson.getJSONArray("invoiceIds").toJavaList(Long.class);
            JSONArray matchRet = matchJson.getJSONArray("matchRet");
            // Maps each scanned invoice id to its matched bill, keeping the first bill when an id
            // appears twice; an invoice missing from matchRet looks up null.
            Map<Long, Long> scanInvsMap = matchRet.stream()
                    .map(t -> (JSONObject) t)
                    .collect(Collectors.toMap(t -> t.getLongValue("scanInvoiceid"),
                            t -> t.getLongValue("billid"), (a, b) -> a));
            // Each invoice is signed by its own single-element call, with the bill found for it in
            // the map.
            for (Long scanInvId : invoiceIds) {
                Long machBillId = scanInvsMap.get(scanInvId);
                MatchService.autoMatchForScan(Collections.singletonList(fileId), Collections.singletonList(scanInvId),
                        machBillId, true, true);
            }
            // All of the file's invoices are counted as signed; the results of the sign calls are
            // not checked.
            success += invoiceIds.size();
        }
        int fail = total - success;
        // The notification level follows the outcome: error when nothing succeeded, tip when some
        // failed, success when fail is 0. Example: total 4 and success 3 give fail 1 and a tip.
        if (success == 0) {
            getView().showErrorNotification("共选中" + total + "条数据，签收成功 " + success + " 条，签收失败"
                    + fail + "条");
        } else if (fail != 0) {
            getView().showTipNotification("共选中" + total + "条数据，签收成功 " + success + " 条，签收失败"
                    + fail + "条");
        } else {
            getView().showSuccessNotification("共选中" + total + "条数据，签收成功 " + success + " 条，签收失败"
                    + fail + "条");
        }

        // 更新签收数量
        RecognitionService.updateImageCount(billid);
        // 底部刷新
        reloadData(true);
        getView().invokeOperation("refresh");
    }

    /**
     * Packs one file's id, its invoice ids and its match candidates into a JSON object and appends
     * it to the given list; matchCompete and the dialog read these same keys.
     */
    private void putWaitMatch(Long fileId, List<Long> invoiceIds, JSONArray matchRet, ArrayList<JSONObject> multiMatch) {
        JSONObject waitMatchJson = new JSONObject();
        waitMatchJson.put("fileId", fileId);
        waitMatchJson.put("invoiceIds", invoiceIds);
        waitMatchJson.put("matchRet", matchRet);
        multiMatch.add(waitMatchJson);
    }

    /**
     * Deletes the electric invoices among the ids and drops them from the caller's list through
     * the iterator; ids not found in bds_invoice stay in the list. Returns the number deleted, and
     * 0 for an empty list.
     */
    private int delEleInvoice(List<Long> invoiceIds) {
        int delCount = 0;
        if(CollectionUtils.isEmpty(invoiceIds)){
            return 0;
        }
        DynamicObjectCollection invoiceObjs = QueryServiceHelper.query("bds_invoice", "id,invoice_type,fileid",
                new QFilter("id","in", invoiceIds).toArray());
        // Keyed by invoice id; if an id appears twice, the later row wins.
        Map<Long, DynamicObject> invoiceTypeMap = invoiceObjs.stream().collect(Collectors.toMap(t -> t.getLong("id"),
                t -> t, (a, b) -> b));
        for (Iterator<Long> iterator = invoiceIds.iterator(); iterator.hasNext(); ) {
            Long invoiceId = iterator.next();
            DynamicObject invoiceObj = invoiceTypeMap.get(invoiceId);
            if(invoiceObj == null){
                continue;
            }
            long invoiceTypeId = invoiceObj.getLong("invoice_type");
            long fileid = invoiceObj.getLong("fileid");
            // 删除无需签收的电票
            if (InputInvoiceTypeEnum.isElectricInvoice(invoiceTypeId)) {
                LOGGER.info("[影像删除]删除无需签收的电票{}", invoiceId);
                DeleteServiceHelper.delete("bds_invoice", new QFilter("id", "=", invoiceId).toArray());
                // The file check runs after the invoice delete, so a file whose last invoice was
                // just removed is deleted too; a fileid of 0 or less skips the check.
                if(fileid > 0 && !QueryServiceHelper.exists("bds_invoice", new QFilter("fileid","=", fileid).toArray())){
                    LOGGER.info("[影像删除]删除无需签收的电票文件{}", fileid);
                    DeleteServiceHelper.delete("bds_file", new QFilter("id", "=", fileid).toArray());
                }
                iterator.remove();
                delCount++;
            }
        }
        return delCount;
    }

    /**
     * 删除发票
     *
     * @param invoiceIds 发票id
     */
    public static void deleteEleInvoice(List<Long> invoiceIds) {
        // Deletes every given id through the bds_invoice entity metadata, without checking the
        // invoice type.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_invoice");
        DeleteServiceHelper.delete(mainEntityType, invoiceIds.toArray());
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) getControl(INVOICE_ENTRYENTITY);
        // Read once at initialization and captured by the listener, so the row operations follow
        // the parameter the form was opened with.
        boolean showMatchResult = showMatchResult();
        // Runs while each grid cell is packaged; for the operation column it decides, row by row,
        // whether edit_invoice or view_invoice is visible.
        entryGrid.addPackageDataListener(pkEvent -> {
            //是否显示编辑发票
            boolean editInvoice = false;
            //是否显示查看发票
            boolean viewInvoice = true;
            Object checkStatus = pkEvent.getRowData().get("check_status");
            // Only in match-result mode do rows whose check_status is CHECK_STATUS_FAIL or
            // CHECK_STATUS_UNCHECK switch to editing; every other row shows only viewing.
            if(showMatchResult && (CHECK_STATUS_FAIL.equals(checkStatus) || CHECK_STATUS_UNCHECK.equals(checkStatus))){
                editInvoice = true;
                viewInvoice = false;
            }
            if (pkEvent.getSource() instanceof OperationColumn) {
                    // Only the operation column keyed operationcolumnap is changed; other
                    // operation columns keep their items.
                    if ("operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                        List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                        for (OperationColItem operationColItem : operationColItems) {
                            if ("edit_invoice".equals(operationColItem.getOperationKey())) {
                                operationColItem.setVisible(editInvoice);
                            }else if ("view_invoice".equals(operationColItem.getOperationKey())) {
                                operationColItem.setVisible(viewInvoice);
                            }
                        }
                    }
            }
        });

    }

    private void initView() {
        // With the scan-upload-match setting off, the whole toolbar is hidden. Otherwise delete
        // appears only in match-result mode and all four status tabs are hidden.
        boolean invoiceSign = BdsConfigContant.scanUploadMatch();
        if (!invoiceSign) {
            this.getView().setVisible(false, "toolbarap");
        } else {
            // 删除按钮默认隐藏
            this.getView().setVisible(false, "delete");
            // 展示匹配结果时显示删除按钮
            if(showMatchResult()) {
                this.getView().setVisible(true, "delete");
            }
            this.getView().setVisible(false, "tab_unmatch", "tab_match_fail", "tab_matched", "tab_not_sign");
        }
        List<Object> billIds = Lists.newArrayListWithExpectedSize(0);
        String eventCode = (String)this.getView().getFormShowParameter().getCustomParam("eventCode");
        if(StringUtils.isNotBlank(eventCode)){
            // A null payload is treated as an expired event code: the scanning, import and close
            // buttons are hidden, the main panel is disabled, and no cards are built.
            JSONObject params = EventCodeUtils.getParam4EventCode(eventCode);
            if(params == null){
                this.getView().showErrorNotification("eventCode已过期，请重新获取");
                this.getView().setVisible(false, "bar_scanner", "bar_localimport", "bar_insertscan1", "close");
                this.getView().setEnable(false,"flex_all");
                return;
            }
            String imageNos = params.getString("scanBillNo");
            QFilter imgNoQF = null;
            // A comma means several image numbers, queried with in; otherwise a single exact
            // match. Example: "A,B" loads the bills whose image_no is A or B.
            if (StringUtils.contains(imageNos,",")){
                imgNoQF = new QFilter("image_no","in", Arrays.stream(imageNos.split(",")).collect(Collectors.toList()));
            }else {
                imgNoQF = new QFilter("image_no","=",imageNos);
            }
            DynamicObject[] ids = BusinessDataServiceHelper.load("bds_bill", "id", new QFilter[]{imgNoQF});
            // If no bill matches, billIds stays empty and no card rows are created.
            if (ids.length > 0) {
                billIds = Arrays.stream(ids).map(v -> v.getPkValue()).collect(Collectors.toList());
            }
            //SDJ来源的影像单，隐藏上传发票和查看匹配按钮
            String resource = params.getString("resource");
            // When resource is REG_SDJ, the upload and view-match buttons are hidden for every
            // card.
            if(StringUtils.equals("REG_SDJ",resource)){
                this.getView().setVisible(false, "flex_collect", "flex_view_match");
            }
        }else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            //控制发票签收上传按钮的显隐
            String needUploadBtn = (String) customParams.get("needUploadBtn");
            if("0".equals(needUploadBtn)){
                this.getView().setVisible(false, "flex_collect");
            }
            //来源之前的单据
            billIds = (List<Object>) customParams.get("billIds");
            // 判断单据id非空
            String isMatch = (String) customParams.get("isMatch");
            if (ObjectUtils.isEmpty(billIds)) {
                getView().showTipNotification("单据id参数为空");
                return;
            }
        }

        for (Object billId : billIds) {
            // Creates one card row per bill, in the order given, and fills it from the database.
            int row = getModel().createNewEntryRow(EXPENSE_ENTRYENTITY);
            refreshCardEntry(billId, row);
        }
    }


    /**
     * Fills the card at the given row from the stored bill: ids, image number, match status,
     * button visibility and the invoice and attachment counts.
     */
    private void refreshCardEntry(Object billid, int row) {
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billid,
                EntityMetadataCache.getDataEntityType("bds_bill"));
        JSONObject countJson = getInvoiceAndAttachCount(billid);

        String image_no = billInfo.getString("image_no");
        getModel().setValue("billid", billInfo.getPkValue(), row);
        String expenseid = billInfo.getString("expense_id");
        getModel().setValue("expenseid", expenseid, row);
        getModel().setValue("expense_num", image_no, row);
        String imageStatus = billInfo.getString("image_status");
        String  scanMatchStatus = "3";
        CardEntry cardEntry = (CardEntry) getView().getControl(EXPENSE_ENTRYENTITY);
        // 匹配完成
        if(BdsBillStatusEnum.isMatchSuccess(imageStatus)){
            scanMatchStatus = "3";
        }else {
            if(StringUtils.isEmpty(expenseid)){
                scanMatchStatus = "1";
            }else
                scanMatchStatus = "1";
        }

        getModel().setValue("sacn_match_status", scanMatchStatus, row);


        // 按钮显示控制
        if ("3".equals(scanMatchStatus)) {
            // Matched cards show only the view-match button; other cards show upload and manual
            // match instead.
            cardEntry.setChildVisible(false, row, "flex_collect", "flex_handle_match");
            cardEntry.setChildVisible(true, row, "flex_view_match");
        } else {
            cardEntry.setChildVisible(true, row, "flex_collect", "flex_handle_match");
            cardEntry.setChildVisible(false, row, "flex_view_match");
        }

        getModel().setValue("invoice_count", countJson.getIntValue("invoiceCount"), row);
        getModel().setValue("attach_count", countJson.getIntValue("attachCount"), row);
    }

    /**
     * Counts the bill's files that have delete_status "0" and file_parentid 0 by file_type,
     * counting "attach" and "invoice" and ignoring other types. In match-result mode the invoice
     * count is replaced by the bill's need_sign_count; for example, 3 invoice files with
     * need_sign_count 5 give invoiceCount 5.
     */
    private JSONObject getInvoiceAndAttachCount(Object billid) {
        JSONObject countJson = new JSONObject();

        int invoiceCount = 0;
        int attachCount = 0;

        QFilter delStatusqf = new QFilter("delete_status", "=", "0");
        QFilter bdsFileFilter = new QFilter("billid", "=", billid);
        QFilter bdsParentIdFilter = new QFilter("file_parentid", "=", 0L);
        DynamicObject[] files = BusinessDataServiceHelper.load("bds_file", "id,file_type",
                    new QFilter[]{delStatusqf, bdsFileFilter, bdsParentIdFilter});
        if (files != null && files.length != 0) {
            for (DynamicObject file : files) {
                String file_type = file.getString("file_type");
                if ("attach".equals(file_type)) {
                    attachCount++;
                } else if ("invoice".equals(file_type)) {
                    invoiceCount++;
                }
            }

        }
        if(showMatchResult()) {
            DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "need_sign_count",
                    new QFilter("id", "=", billid).toArray());
            invoiceCount = billObj.getInt("need_sign_count");
        }
        countJson.put("invoiceCount", invoiceCount);
        countJson.put("attachCount", attachCount);

        return countJson;
    }

    /**
     * Clears the grid and refills it for the bill, first invoices and then attachments, keeping
     * only rows that match the current tab's status; the data comes through the per-bill page
     * cache, and a null billId leaves the grid empty.
     */
    private void loadInvoiceToPage(Long billId, String expenseId) {
        String showMatchStatus = getShowMatchStatus();

        getModel().deleteEntryData(INVOICE_ENTRYENTITY);
        // Resets the model's changed flag after the clear, so rebuilding the grid is not taken for
        // a user edit.
        getModel().setDataChanged(false);

        boolean attachNeedSign = BdsConfigContant.openBillAttachNeedSign();
        // 请先上传影像
        if (billId == null) {
            return;
        }
        boolean isTempBillNo = BillNoUtils.isTempBillNo(billId);

        JSONArray invoiceDatas = getInvoiceAndAttachs(billId, CACHE_INVOICE);
        JSONArray attachments = getInvoiceAndAttachs(billId, CACHE_ATTACH);

        if (invoiceDatas != null && !CollectionUtils.isEmpty(invoiceDatas)) {

            for (int i = 0; i < invoiceDatas.size(); i++) {
                JSONObject invoice = invoiceDatas.getJSONObject(i);
                Long invoiceType = invoice.getLong("invoiceType");
                String serialNo = invoice.getString("serialNo");

                String invoiceInfo = TYPE_PAPER;
                String matchStatus = "";
                DynamicObject matchObject = null;
                matchStatus = invoice.getString("matchStatus");
                // The tab filter compares the stored status, before the match-result remapping
                // further down changes what the row displays.
                if (!SELECT_MATCH_ALL.equals(showMatchStatus) && !StringUtils.equals(matchStatus, showMatchStatus)) {
                    continue;
                }

                int row = getModel().createNewEntryRow(INVOICE_ENTRYENTITY);
                getModel().setValue("invoice_info", invoiceInfo, row);
                getModel().setValue("invoice_type", invoiceType, row);
                getModel().setValue("match_status", matchStatus, row);
                setMatchStatusColor(row, matchStatus);

                getModel().setValue("serial_no", serialNo, row);
                getModel().setValue("invoice_code", invoice.get("invoiceCode"), row);
                getModel().setValue("invoice_no", InvoiceRuleUtil.getInvoiceNo(invoice), row);

                // invoiceDate may be a Date, a number or numeric string read as epoch
                // milliseconds, or another string stored as is; any other value, null included, is
                // only logged and the date is left empty.
                Object invoiceDate = invoice.get("invoiceDate");
                if (invoiceDate instanceof Date) {
                    getModel().setValue("invoice_date", invoiceDate, row);
                } else if (BigDecimalUtil.isNumber(invoiceDate + "")) {
                    getModel().setValue("invoice_date", new Date(Long.parseLong(invoiceDate + "")), row);
                } else if (invoiceDate instanceof String) {
                    getModel().setValue("invoice_date", invoiceDate + "", row);
                } else {
                    LOGGER.info("{}", invoiceDate);

                }
                getModel().setValue("total_amount", invoice.get("totalAmount"), row);
                // bds_serial_no first takes bdsSerialNo; match-result mode overwrites it with
                // serialNo and also stores the invoice id from fid, which the delete and match
                // actions need.
                getModel().setValue("bds_serial_no", invoice.get("bdsSerialNo"), row);

                if (showMatchResult()) {
                    getModel().setValue("bds_serial_no", invoice.get("serialNo"), row);
                    getModel().setValue("bds_invoiceid", invoice.getLongValue("fid"), row);
                    // In match-result mode, SUCCESS and FAIL are both shown as NOT_MATCH, and any
                    // other status on an electric invoice type is shown as NOT_NEED_MATCH; the
                    // cell color is applied again for the new value.
                    if (MATCH_STATUS_SUCCESS.equals(matchStatus) || MATCH_STATUS_FAIL.equals(matchStatus)) {
                        // 匹配成功或失败的显示为未签收
                        matchStatus = MATCH_STATUS_NOT_MATCH;
                        getModel().setValue("match_status", matchStatus, row);
                        setMatchStatusColor(row, matchStatus);
                    }else if(InputInvoiceTypeEnum.isElectricInvoice(invoiceType)){
                        // 其余电票无需签收
                        matchStatus = MATCH_STATUS_NOT_NEED_MATCH;
                        getModel().setValue("match_status", matchStatus, row);
                        setMatchStatusColor(row, matchStatus);
                    }
                }

                getModel().setValue("bds_fileid", invoice.getLongValue("fileid"), row);

                // check_status defaults to CHECK_STATUS_UNCHECK and takes the stored value only
                // for invoice types that need checking and have a non-empty value; the
                // operation-column listener reads it.
                String checkStatus = CHECK_STATUS_UNCHECK;
                if (InputInvoiceTypeEnum.needCheck(invoiceType)
                        && StringUtils.isNotEmpty(invoice.getString("checkStatus"))) {
                    checkStatus = invoice.getString("checkStatus");
                }
                getModel().setValue("check_status", checkStatus, row);
            }
        }

        // 全部或者无需签收页签，才展示附件
        if ((SELECT_MATCH_ALL.equals(showMatchStatus) || MATCH_STATUS_NOT_NEED_MATCH.equals(showMatchStatus))
                && (attachments != null && !CollectionUtils.isEmpty(attachments))) {
            for (int i = 0; i < attachments.size(); i++) {
                JSONObject attach = attachments.getJSONObject(i);

                int row = getModel().createNewEntryRow(INVOICE_ENTRYENTITY);
                getModel().setValue("invoice_info", TYPE_ATTACH, row);
                // Attachment rows get no invoice id or type; their name goes into invoice_no,
                // taken from fileName, then attachName, then originalFileName.
                String fileName = attach.getString("fileName");
                if (StringUtils.isEmpty(fileName)) {
                    fileName = attach.getString("attachName");
                }
                if (StringUtils.isEmpty(fileName)) {
                    fileName = attach.getString("originalFileName");
                }
                getModel().setValue("invoice_no", fileName, row);
                // Attachments keep their stored status only when the attachment-sign setting is
                // on; otherwise they always show NOT_NEED_MATCH.
                if(attachNeedSign){
                    String matchStatus = attach.getString("matchStatus");
                    getModel().setValue("match_status", matchStatus, row);
                    setMatchStatusColor(row, matchStatus);
                }else{
                    getModel().setValue("match_status", MATCH_STATUS_NOT_NEED_MATCH, row);
                    setMatchStatusColor(row, MATCH_STATUS_NOT_NEED_MATCH);
                }

                getModel().setValue("bds_fileid", attach.getLongValue("fileid"), row);
            }
        }

        EntryGrid entry = (EntryGrid) getControl(INVOICE_ENTRYENTITY);
        // Returns the grid to its first page after the rebuild.
        entry.setPageIndex(1);
    }

    /**
     * Colors the match_status cell of one row: the blue and gray codes for the two named statuses,
     * and #FF6426 for any other value, null included.
     */
    private void setMatchStatusColor(int row, String matchStatus) {
        EntryGrid entryGrid = (EntryGrid) getControl(INVOICE_ENTRYENTITY);
        List<CellStyle> cellStyles = new ArrayList<>(1);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey("match_status");
        cellStyle.setRow(row);
        String color = "#FF6426";
        // 匹配成功-蓝色，无需签收-灰色
        if (MATCH_STATUS_SUCCESS.equals(matchStatus)) {
            color = "#5582F3";
        } else if(MATCH_STATUS_NOT_NEED_MATCH.equals(matchStatus)){
            color = "#666666";
        }
        cellStyle.setForeColor(color);
        cellStyles.add(cellStyle);
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * 匹配状态筛选变化时重新加载
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String fieldKey = e.getProperty().getName();
        if (SELECT_MATCH_STATUS.equals(fieldKey)) {
            // Reloads without clearing the cache or recounting the card, so only the filter is
            // applied again.
            reloadData(false);
        }
    }

    public void entryRowClick(final RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int row = evt.getRow();
        // Only clicks on bill cards react; the clicked row's bill and expense id are loaded into
        // the grid, from cache when possible.
        if (EXPENSE_ENTRYENTITY.equals(key)) {
            Long billId = (Long) getModel().getValue("billid", row);
            String expenseid = (String) getModel().getValue("expenseid", row);
            loadInvoiceToPage(billId, expenseid);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        // handle_match and view_match both open the match view for the selected card; collect
        // opens the scanner; the two invoice operations open dialogs for the first selected grid
        // row.
        if ("handle_match".equals(operateKey) || "view_match".equals(operateKey)) {
            openMatchDetail();
        } else if ("collect".equals(operateKey)) {
            collect();
        } else if ("edit_invoice".equals(operateKey)) {
            openEditInvoice();
        }else if ("view_invoice".equals(operateKey)) {
            openViewInvoice();
        }

    }
    /**
     * 跳转编辑发票页
     */
    private void openEditInvoice() {
        EntryGrid entry = (EntryGrid) getControl(INVOICE_ENTRYENTITY);
        int[] selectRows = entry.getSelectRows();
        if (selectRows.length < 1) {
            return;
        }
        int rowIndex = selectRows[0];
        DynamicObject selectData = entry.getEntryData().getDataEntitys()[rowIndex];
        String serialNo = selectData.getString("bds_serial_no");
        long fileId = selectData.getLong("bds_fileid");
        String invoiceInfo = selectData.getString("invoice_info");

        // Only paper-invoice rows with a file id and a serial number open the editor; its close
        // returns to closedCallBack as bds_edit_invoice_callback, which then re-matches.
        if (StringUtils.equals(invoiceInfo, TYPE_PAPER) && fileId != 0 && StringUtils.isNotEmpty(serialNo)) {
            Map<String, Object> customParams = new HashMap<>(2);
            customParams.put("serialNo", serialNo);
            ViewUtil.openDialog(this, customParams, "bds_edit_invoice", "bds_edit_invoice_callback");
        }
    }
    private void openViewInvoice() {
        EntryGrid entry = (EntryGrid) getControl(INVOICE_ENTRYENTITY);
        int[] selectRows = entry.getSelectRows();
        if (selectRows.length < 1) {
            return;
        }
        int rowIndex = selectRows[0];
        DynamicObject selectData = entry.getEntryData().getDataEntitys()[rowIndex];

        // The preview receives tableFlag true only outside match-result mode, together with the
        // row's file id.
        boolean tableFlag = !showMatchResult();

        Object pkValue = selectData.get("bds_fileid");
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "bds_file_show"));
        fsp.setFormId("bds_file_show");
        fsp.setCaption("影像文件预览");
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
        param.put("file_id",pkValue);
        param.put("tableFlag",tableFlag);
        fsp.setCustomParams(param);
        getView().showForm(fsp);
    }
    /**
     * 影像签收
     */
    private void collect() {
        EntryGrid entryGrid = (EntryGrid) getView().getControl(EXPENSE_ENTRYENTITY);
        // Opens the scanner in a new tab for the first selected card unless that card's status is
        // "3"; with no selection the code falls through to the tip at the end.
        int[] selectRows = entryGrid.getSelectRows();
        int row = 0;
        if (ObjectUtils.isEmpty(selectRows)) {
        } else {
            row = selectRows[0];
            Object sacnMatchStatus = getModel().getValue("sacn_match_status", row);
            if("3".equals(sacnMatchStatus)){
                getView().showTipNotification("请选择匹配失败的单据");
                return;
            }
            Long billId = (Long) getModel().getValue("billid", row);
            String imageNo = (String) getModel().getValue("expense_num", row);
            Map<String, Object> customParam = new HashMap<>(8);

            customParam.put("billId", billId);
            customParam.put("imageNo", imageNo);
            customParam.put("isEdit", "0");

            ViewUtil.openMainNewTabPage(this, customParam, "bds_scanner", "buttonap");
            return;
        }

        getView().showTipNotification("请选择影像单据");

    }

    /**
     * 匹配详情
     */
    private void openMatchDetailOfNew() {
        EntryGrid entryGrid = (EntryGrid) getView().getControl(EXPENSE_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Shows the match view for the first selected card's bill, or a tip when no card is
        // selected.
        if (!ObjectUtils.isEmpty(selectRows)) {
            Long billId = (Long) getModel().getValue("billid", selectRows[0]);
            ViewUtil.showMatchView(this, billId);
        } else {
            getView().showTipNotification("请选择影像单据");
        }

    }

    /**
     * 匹配详情
     */
    private void openMatchDetail() {
        openMatchDetailOfNew();
    }

    /**
     * 重新加载数据
     */
    private void reloadData(boolean refreshCardEntry) {
        // Uses the first selected card, or row 0 when none is selected. With refreshCardEntry
        // true, the bill's cached arrays are dropped and its card is recounted first, so the grid
        // is read fresh from the query services.
        EntryGrid entryGrid = (EntryGrid) getView().getControl(EXPENSE_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        int row = 0;
        if (ObjectUtils.isEmpty(selectRows)) {
        } else {
            row = selectRows[0];
        }
        Long billId = (Long) getModel().getValue("billid", row);
        String expenseId = (String) getModel().getValue("expenseid", row);

        if (refreshCardEntry) {
            removeCache(billId);
            refreshCardEntry(billId, row);
        }

        String showMatchStatus = (String) getModel().getValue(SELECT_MATCH_STATUS);

        loadInvoiceToPage(billId, expenseId);

    }

    /**
     * 弹框确认处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Handles two confirms: re-matching after an invoice edit, and deleting the rows selected
        // in itemClick.
        if (StringUtils.equals(evt.getCallBackId(), "invoice_match_bill_confirm")) {
            if (StringUtils.equals(evt.getResultValue(), "Yes")) {
                // Payload stored by the bds_edit_invoice_callback branch just before it showed
                // this confirm.
                String retDataStr = this.getView().getPageCache().get("invoice_match_bill_confirm_data");
                JSONObject retData = JSONObject.parseObject(retDataStr);
                List<Long> fileIds = retData.getJSONArray("fileIds").toJavaList(Long.class);
                List<Long> invoiceIds = retData.getJSONArray("invoiceIds").toJavaList(Long.class);
                // Each match result's billid, rimSerialNo and bdsSerialNo are passed to
                // updateMatchStatus, together with the three status codes and the flag given here.
                JSONArray matchRet = MatchService.autoMatchForScan(fileIds, invoiceIds, true, false);
                for (int i = 0; i < matchRet.size(); i++) {
                    JSONObject matchJson = matchRet.getJSONObject(i);
                    long billid = matchJson.getLongValue("billid");
                    String rimSerialNo = matchJson.getString("rimSerialNo");
                    String bdsSerialNo = matchJson.getString("bdsSerialNo");
                    MatchService.updateMatchStatus(billid, rimSerialNo, bdsSerialNo, "3", "2", "1",
                            true);
                }
                CardEntry expenseENtity = (CardEntry) getView().getControl(EXPENSE_ENTRYENTITY);
                int[] selectRows = expenseENtity.getSelectRows();
                if (selectRows.length > 0) {
                    Long billId = (Long) getModel().getValue("billid", selectRows[0]);
                    RecognitionService.updateImageCount(billId);
                }
                reloadData(true);
            }
            // The stored payload is removed whether or not the user confirmed.
            this.getView().getPageCache().remove("invoice_match_bill_confirm_data");
        }else if (StringUtils.equals(evt.getCallBackId(), "invoice_delete_confirm")
                && StringUtils.equals(evt.getResultValue(), "Yes")) {
            String customVaule = evt.getCustomVaule();
            JSONObject customJson = JSONObject.parseObject(customVaule);
            int billRow = customJson.getIntValue("billRow");
            JSONArray fileIds = customJson.getJSONArray("fileIds");
            JSONArray invoiceIds = customJson.getJSONArray("invoiceIds");
            LOGGER.info("[影像匹配列表]删除影像 {} {}", fileIds, invoiceIds);

            // Files are deleted before invoices; either list may be empty after the filtering done
            // in itemClick.
            if (!fileIds.isEmpty()) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bds_file"), fileIds.toArray());
            }
            if (!invoiceIds.isEmpty()) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bds_invoice"), invoiceIds.toArray());
            }

            getView().showSuccessNotification("删除成功");
            // billRow comes from the payload, so the recount and reload target the bill that was
            // selected when the delete started.
            Long billId = (Long) getModel().getValue("billid", billRow);
            String expenseid = (String) getModel().getValue("expenseid", billRow);

            RecognitionService.updateImageCount(billId);

            // The cache is dropped before reloading so the grid no longer shows the deleted rows.
            removeInvoiceAndAttachCache(billId);

            loadInvoiceToPage(billId, expenseid);
            reloadData(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (BDS_MATCH_DETAIL.equals(actionId)) {
            // 重新加载，要删除缓存
            reloadData(true);
        }
        if ("bds_edit_invoice_callback".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            // The editor returns the edited file and invoice ids as lists; the casts are
            // unchecked.
            List<Long> fileIds = (List<Long>) returnData.get("fileIds");
            List<Long> invoiceIds = (List<Long>) returnData.get("invoiceIds");
            LOGGER.info("扫描页重新匹配参数{},{}", fileIds, invoiceIds);

            long selectBillid = getSelectBillid();
            // 是否有其它发票
            QFilter hasOtherInvQF = new QFilter("billid","in", Arrays.asList(selectBillid,0L))
                    .and("fileid","in",fileIds)
                    .and("id","not in",invoiceIds);
            boolean hasOtherInv = QueryServiceHelper.exists("bds_invoice", hasOtherInvQF.toArray());
            if (!hasOtherInv) {
                LOGGER.info("重新匹配参数{},{}", fileIds, invoiceIds);
                JSONArray matchRet = MatchService.autoMatchForScan(fileIds, invoiceIds, false, false);
                if (!matchRet.isEmpty()) {
                    // 查询是否一票多报
                    boolean multiReportFlag = MatchService.checkFileIsMultiReport(matchRet);
                    //一票多报，进行弹框提示
                    if (multiReportFlag) {
                        HashMap<String, Object> customMap = new HashMap<>();
                        customMap.put("data",matchRet);
                        ViewUtil.openDialog(this, customMap, "bds_select_sign_bill", "bds_select_sign_bill_editinvoice_callback");
                        //非一票多报，提示用户是否需要签收
                    }else {
                        // A confirm is shown for each result that carries an image number, each
                        // with the same cached payload; confirming re-matches all the edited files
                        // and invoices in confirmCallBack.
                        for (int i = 0; i < matchRet.size(); i++) {
                            JSONObject matchJson = matchRet.getJSONObject(i);
                            String imageNo = matchJson.getString("imageNo");
                            if (StringUtils.isNotEmpty(imageNo)) {
                                JSONObject confirmData = new JSONObject();
                                confirmData.put("fileIds", fileIds);
                                confirmData.put("invoiceIds", invoiceIds);
                                this.getView().getPageCache().put("invoice_match_bill_confirm_data", confirmData.toJSONString());
                                Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
                                btnName.put(6, "确认修改");
                                btnName.put(2, "取消");
                                this.getView().showConfirm("发票已匹配到单据：" + imageNo + ",是否关联该单据?", "",
                                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                        new ConfirmCallBackListener("invoice_match_bill_confirm", this), btnName);
                            }

                        }
                    }
                }
            }
            // The grid is reloaded at once, before any confirm or dialog opened above is answered.
            reloadData(true);
        }else if (StringUtils.equals(actionId,"bds_select_sign_bill_resubmit_callback")){
            String bdsSelectSignBillCache = this.getView().getPageCache().get("bds_select_sign_bill_cache");
            // The cached totals are removed before use, so each dialog result is counted only
            // once.
            this.getView().getPageCache().remove("bds_select_sign_bill_cache");
            if(StringUtils.isNotEmpty(bdsSelectSignBillCache)){
                JSONObject cacheJson = JSONObject.parseObject(bdsSelectSignBillCache);
                List<JSONObject> canMatch = cacheJson.getJSONArray("canMatch").toJavaList(JSONObject.class);
                int total = cacheJson.getIntValue("total");
                int success = cacheJson.getIntValue("success");
                int successFile = cacheJson.getIntValue("successFile");
                long billid = cacheJson.getLongValue("billid");
                Object returnData = closedCallBackEvent.getReturnData();
                // Selections are signed only when the dialog returns returnFlag true, and each one
                // adds a success. Example: cached success 2 plus two signed selections gives 4
                // before matchCompete adds the canMatch invoices.
                if (returnData instanceof Map && (boolean) ((Map<?, ?>) returnData).get("returnFlag")) {
                    JSONArray selectMatchResult = ((JSONArray)((Map<?, ?>) returnData).get("selectMatchResult"));
                    LOGGER.info("一票多签结果{}", selectMatchResult);
                    for (int i = 0; i < selectMatchResult.size(); i++) {
                        JSONObject waitMatch = selectMatchResult.getJSONObject(i);
                        MatchService.autoMatchForScan(Collections.singletonList(waitMatch.getLongValue("scanFileid")),
                                Collections.singletonList(waitMatch.getLongValue("scanInvoiceid")),
                                waitMatch.getLongValue("billid"),
                                true, true);
                        success++;
                    }
                }
                // matchCompete signs the cached canMatch files and reports the totals; if the
                // dialog returned no selection, only those files and the earlier deletions count
                // as successes.
                matchCompete(canMatch, success, successFile, total, billid);
            }
        }else if (StringUtils.equals(actionId,"bds_select_sign_bill_editinvoice_callback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // After the edit flow, the selected bills are signed one by one; then the bill's image
            // count is updated and the page is refreshed.
            if (returnData instanceof Map && (boolean) ((Map<?, ?>) returnData).get("returnFlag")) {
                JSONArray selectMatchResult = ((JSONArray) ((Map<?, ?>) returnData).get("selectMatchResult"));
                LOGGER.info("一票多签结果{}", selectMatchResult);
                for (int i = 0; i < selectMatchResult.size(); i++) {
                    JSONObject waitMatch = selectMatchResult.getJSONObject(i);
                    MatchService.autoMatchForScan(Collections.singletonList(waitMatch.getLongValue("scanFileid")),
                            Collections.singletonList(waitMatch.getLongValue("scanInvoiceid")),
                            waitMatch.getLongValue("billid"),
                            true, true);
                }
                // 更新签收数量
                RecognitionService.updateImageCount(getSelectBillid());
                // 底部刷新
                reloadData(true);
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 超链接点击
     *
     * @param hyperLinkClickEvent   点击事件
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("invoice_no".equals(fieldName)) {
            // Opens the editor for the first selected grid row, not necessarily the row whose link
            // was clicked, with the same paper-invoice conditions.
            openEditInvoice();
        }
    }

    /**
     * 触发 tab 选中改变
     *
     * @param tabSelectEvent   点击事件
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String currentTab = tabSelectEvent.getTabKey();
        // Switching tab changes only the status filter, so the grid is rebuilt from cache without
        // a recount.
        reloadData(false);
    }

    private String getShowMatchStatus() {
        Tab tab = (Tab) getControl("tabap");
        String currentTab = tab.getCurrentTab();

        // Maps the current tab to a match status code; any other tab, the default one included,
        // returns the no-filter value "0".
        switch (currentTab) {
            case "tab_unmatch":
                return "2";
            case "tab_match_fail":
                return "1";
            case "tab_matched":
                return "3";
            case "tab_not_sign":
                return "4";
            default:
                return "0";
        }

    }

    private void removeCache(long billId) {
        // Drops both cached arrays of the bill, so the next read queries again.
        this.getPageCache().remove(CACHE_INVOICE + String.valueOf(billId));
        this.getPageCache().remove(CACHE_ATTACH + String.valueOf(billId));
    }

    /**
     * Read-through page cache: a non-empty cached string is parsed and returned; otherwise the
     * prefix chooses the invoice or attachment query, and a non-null result is serialized into the
     * cache.
     */
    private JSONArray getInvoiceAndAttachs(long billId, String cachePerfix) {
        // 尝试读取缓存
        String cacheKey = cachePerfix + String.valueOf(billId);
        String cache = this.getPageCache().get(cacheKey);
        if (StringUtils.isNotEmpty(cache)) {
            return JSONArray.parseArray(cache);
        }

        JSONArray invoiceDatas;
        if (CACHE_INVOICE.equals(cachePerfix)) {
            invoiceDatas = queryInvoices(billId);
        } else {
            invoiceDatas = queryAttachs(billId);
        }

        if (invoiceDatas != null) {
            this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(invoiceDatas));
        }

        return invoiceDatas;
    }

    public JSONArray queryInvoices(long billId) {
        // Match-result mode reads scanned invoices through ImageQueryService; otherwise the
        // invoices come from RimQueryService.
        if(showMatchResult()) {
            return ImageQueryService.getScanInvoice(billId);
        }else {
            return RimQueryService.queryInvoices(billId);
        }
    }

    public JSONArray queryAttachs(long billId) {
        // In match-result mode the image query fills both a cover array and an attachment array,
        // and only the attachments are returned.
        if(showMatchResult()) {
            JSONArray cover = new JSONArray();
            JSONArray attachment = new JSONArray();
            ImageQueryService.queryCoverAndAttachFromImage(billId, cover, attachment);
            return attachment;
        }else {
            return RimQueryService.queryAttachs(billId);
        }
    }

    private void removeInvoiceAndAttachCache(long billId) {
        this.getPageCache().remove(CACHE_INVOICE + String.valueOf(billId));
        this.getPageCache().remove(CACHE_ATTACH + String.valueOf(billId));
    }

    private boolean showMatchResult() {
        // Reads the showMatchResult custom parameter; if it is absent the result is false, and if
        // it is present it must be a Boolean for the cast to work.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object showMatchResult = parameter.getCustomParam("showMatchResult");
        if (showMatchResult != null) {
            return (boolean) showMatchResult;
        } else {
            return false;
        }
    }

}
