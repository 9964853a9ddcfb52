/*
 * Backs the image bill list page. It widens the list filter from configuration, adjusts how cells
 * are displayed, and routes toolbar clicks, operations and image-number hyperlinks to the right
 * actions. Most actions read the selected primary keys and open another form in a new main tab,
 * passing those keys as custom parameters. The exceptions are repushErp, syncExpense and
 * exportFile, which do the work here. repushErp pushes each bill's status to the image platform,
 * writes the returned status back and logs it, while syncExpense syncs bills one at a time under a
 * per-image-number distributed lock.
 */
package kd.imc.bds.formplugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.bds.common.collect.model.BillLog;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.enums.ImageModeEnum;
import kd.imc.bds.common.expense.IImageExportService;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.export.DownloadTaskService;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.mode.SchemeConfigUtils;
import kd.imc.bds.common.service.expense.ManualSyncService;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 影像-影像采集-影像列表 billlist
 */

public class BillListPlugin extends LicenseListPlugin {

    /**
     * Entity that repushErp loads full objects from and linkToImagePage loads the focused row
     * from.
     */
    private static final String BILL_LIST_ENTITY = "bds_bill_sign_list";
    /**
     * Operation key for supplementing an image; afterDoOperation acts on it only when the
     * operation result succeeded.
     */
    private static final String IMAGE_SUPPPLEMENT = "image_suppplement";
    /**
     * Used both as an operation key and as the key of the toolbar control whose visibility
     * afterCreateNewData sets.
     */
    private static final String MANUAL_SIGN_BILL = "manual_sign_bill";
    private static Log LOGGER = LogFactory.getLog(BillListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The parent registers its listeners first, then push_erp and detail are added so their
        // clicks reach itemClick.
        super.registerListener(e);
        addItemClickListeners("push_erp", "detail");
    }

    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        // Semicolon-separated image numbers to show on top of the organisation filter; empty or
        // missing config leaves the filter unchanged.
        String value = ImcConfigUtil.getValue("bds_config", "addBillListOrQFilter");
        if (StringUtils.isNotEmpty(value)) {
            QFilter orgFilter = args.getMainOrgQFilter();
            // Widening happens only when the main org filter exists and is on the org property.
            // For example, a value of "A001;A002" ORs in image_no in [A001, A002], so those rows
            // show even outside the selected organisations.
            if (orgFilter != null && "org".equals(orgFilter.getProperty())) {
                String[] valueArr = value.split(";");
                QFilter qFilter = new QFilter("image_no", "in", Arrays.asList(valueArr));
                orgFilter.or(qFilter);
            }
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Runs once per formatted cell. Only column cells are adjusted, and only the display value
        // changes, never the stored data.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            // When BillNoUtils.isTempBillNo accepts the row's image_no, handle_status is displayed
            // as "5" whatever value is stored.
            if ("handle_status".equals(columnDesc.getKey())) {
                // 临时编号的处理状态显示为5
                if (BillNoUtils.isTempBillNo(e.getRowData().getString("image_no"))) {
                    e.setFormatValue("5");
                }
            }
            // 份数列没有值时显示为'-'
            List<String> countKeys = Arrays.asList("need_sign_count", "already_sign_count", "wait_sign_count");
            // A count cell whose format value is null, empty or a single space shows "-", while
            // "0" is kept. For example, wait_sign_count with "" displays "-".
            if (countKeys.contains(columnDesc.getKey())
                    && (e.getFormatValue() == null || "".equals(e.getFormatValue()) || " ".equals(e.getFormatValue()))) {
                e.setFormatValue("-");
            }
        }
        // The parent is called after the adjustments, so it receives the replaced format values.
        super.packageData(e);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 是否显示人工签收按钮
        getView().setVisible(BdsConfigContant.openManualBillSignWay() || BdsConfigContant.showManualSignBillBtn(),
                MANUAL_SIGN_BILL);
        // 是否显示多影像明细
        getView().setVisible(BdsConfigContant.scanUploadMatch(), "multi_sign_detail");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // The parent handles the operation first; the branches below only open forms or show tips
        // and change no data themselves.
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if ("detail".equals(operateKey)) {
            try {
                // The log list is filtered on the focused row, not the checked rows. Any exception
                // while building or opening the form is only logged, so the user sees nothing.
                Object pkValue = getFocusRowPkId();// 获取当前焦点行id
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("bds_bill_log");
                showParameter.setFormId("bos_list");
                showParameter.setCloseCallBack(new CloseCallBack(this, "bds_bill_log"));
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                QFilter qFilter = new QFilter("billid", "=", pkValue);
                listFilterParameter.setFilter(qFilter);
                showParameter.setListFilterParameter(listFilterParameter);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 打开影像单据日志列表
                getView().showForm(showParameter);
            } catch (Exception e) {
                LOGGER.error("点击明细详情异常", e);
            }
        } else if (StringUtils.equals(operateKey, IMAGE_SUPPPLEMENT) && evt.getOperationResult().isSuccess()) {
            BillList billList = (BillList) getControl("billlistap");
            if (billList.getSelectedRows().size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("一次只能对一笔单据进行编辑修改，系统检测到你勾选多笔单据，请重新选择再操作。",
                        "BillListPlugin_1", "imc-bds-formplugin", new Object[] {}));
                return;
            }
            Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
            // Only image_status and image_mode are requested, which is all the checks below need.
            DynamicObject selected = BusinessDataServiceHelper.loadSingle(pkValues[0],
                    billList.getEntityId(), "image_status,image_mode");
            // 判断单据状态是否存在
            String imageStatus = selected.getString("image_status");
            BdsBillStatusEnum statusEnum = BdsBillStatusEnum.getStatus(imageStatus);
            if (statusEnum == null) {
                getView().showTipNotification(ResManager.loadKDString("影像状态存在异常，请联系管理员查看。", "BillListPlugin_2",
                        "imc-bds-formplugin", new Object[] {}));
                return;
            }
            // 判断单据状态是否满足条件
            if (!BdsBillStatusEnum.getStatusOfSupplementList().contains(statusEnum)) {
                getView().showTipNotification(ResManager.loadKDString(
                        "只有提交ERP成功、审核通过和已入账的单据才能操作补改，当前影像状态为%1$s不能操作补改。", "BillListPlugin_3",
                        "imc-bds-formplugin", new Object[] {statusEnum.getName()}));
                return;
            }
            // 判断影像模式是同步的不允许补改
            String imageMode = selected.getString("image_mode");
            // Bills whose image_mode equals the SYNC code cannot be supplemented even when their
            // status allows it.
            if (StringUtils.equals(ImageModeEnum.SYNC.getCode(), imageMode)) {
                getView().showTipNotification(ResManager.loadKDString("同步模式的单据不可补改。", "BillListPlugin_4",
                        "imc-bds-formplugin", new Object[] {}));
                return;
            }
            showSupplementPage(pkValues[0]);
        } else if (StringUtils.equals(operateKey, MANUAL_SIGN_BILL)) {
            BillList billList = (BillList)getControl("billlistap");
            if (billList.getSelectedRows().size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("一次只能对一笔单据进行人工签收，系统检测到你勾选多笔单据，请重新选择再操作。",
                        "BillListPlugin_5", "imc-bds-formplugin",new Object[]{}));
                return;
            }
            Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
            DynamicObject selected = BusinessDataServiceHelper.loadSingle(pkValues[0],
                    billList.getEntityId(), "image_status,image_mode");
            String imageStatus = selected.getString("image_status");
            // When the global showManualSignBillBtn flag is on, the scheme and status checks below
            // are skipped and the page opens straight away.
            if (BdsConfigContant.showManualSignBillBtn()) {
                showManualSignPage(pkValues);
                return;
            }
            // The scheme is looked up per bill by id, and its openManualBillSignWay Boolean is
            // unboxed by the negation that follows.
            Boolean openManualBillSignWay = SchemeConfigUtils.getSchemeConfig(selected.getLong("id"))
                    .openManualBillSignWay();
            if (!openManualBillSignWay) {
                getView().showTipNotification(
                        ResManager.loadKDString("该影像单据的影像方案配置为系统签收，不能人工签收操作。", "BillListPlugin_6",
                                "imc-bds-formplugin", new Object[] {}));
                return;
            }
            // 判断单据状态是否存在
            BdsBillStatusEnum statusEnum = BdsBillStatusEnum.getStatus(imageStatus);
            if (statusEnum == null) {
                getView().showTipNotification(ResManager.loadKDString("影像状态存在异常，请联系管理员查看。", "BillListPlugin_7",
                        "imc-bds-formplugin", new Object[] {}));
                return;
            }
            // canManual takes the raw status string, so it is checked only after getStatus has
            // confirmed the status is known.
            if (!BdsBillStatusEnum.canManual(imageStatus)) {
                getView().showTipNotification(
                        ResManager.loadKDString("当前影像状态为%1$s不能人工签收操作。", "BillListPlugin_8", "imc-bds-formplugin", new Object[]{statusEnum.getName()}));
                return;
            }
            showManualSignPage(pkValues);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // If checkPrem rejects the click, neither the parent nor any branch below runs.
        if (!super.checkPrem(evt)) {
            return;
        }
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("push_erp".equals(itemKey)) {
            repushErp();
        } else if ("export_file".equals(itemKey)) {
            exportFile();
        } else if ("sync_expense".equals(itemKey)) {
            syncExpense();
        } else if ("multi_sign_detail".equals(itemKey)) {
            //多单查看
            // 获取选中行
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // A null or empty selection shows a tip before any ids are read.
            if (selectedRows == null || selectedRows.isEmpty()) {
                getView().showTipNotification(
                        ResManager.loadKDString("选择的数据不能为空", "BillListPlugin_9", "imc-bds-formplugin", new Object[] {}));
                return;
            }
            Object[] selectBillIds = selectedRows.getPrimaryKeyValues();
            for (Object billId : selectBillIds) {
                // Each primary key is cast to Long and checked with the numeric isTempBillNo
                // overload. One temporary bill among the selection aborts the whole view.
                if (BillNoUtils.isTempBillNo(((Long)billId).longValue())) {
                    getView().showTipNotification(
                            ResManager.loadKDString("多单查看不支持包含未签收影像", "BillListPlugin_10",
                                    "imc-bds-formplugin", new Object[] {}));
                    return;
                }
            }
            // Reuses the manual sign form, passing every selected id at once.
            showManualSignPage(selectBillIds);
        } else if("show_images".equals(itemKey)) {
            showImages();
        }
    }

    private void showImages() {
        // getSelectedPkValues has already shown a tip when it returns null, so an empty selection
        // just ends here.
        List<Long> billIds = this.getSelectedPkValues();
        if (billIds != null && !billIds.isEmpty()) {
            // The ids are copied into an Object list because showViewImage is called with a
            // List<Object>, which a List<Long> cannot be passed as.
            ArrayList<Object> billIdObjs = new ArrayList<>(billIds.size());
            for (Long billId : billIds) {
                billIdObjs.add(billId);
            }
            ViewUtil.showViewImage(getView(), billIdObjs);
        }
    }

    /**
     * 影像编号超链接点击事件，跳转到对应的影像页面
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        int rowIndex = args.getRowIndex();
        // Only image_no links are handled. Cancelling stops the default hyperlink handling before
        // linkToImagePage picks the page from the focused row.
        if ("image_no".equals(fieldName)) {
            args.setCancel(true);
            linkToImagePage(rowIndex);
        }
    }

    private void showManualSignPage(Object[] billId) {
        // The id array is passed as is under billIds, unlike showMatchListPage, which passes a
        // List under the same key.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 要跳转到的页面入参
        Map<String, Object> customParam = new HashMap<>(8);
        customParam.put("billIds", billId);
        param.setFormId("bds_manual_sign_bills");
        // 添加参数
        param.setCustomParams(customParam);
        // 打开新单据页面
        getView().showForm(param);
    }

    private void showSupplementPage(Object billId) {
        // Opens the supplement form with one bill id under billId.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 要跳转到的页面入参
        Map<String, Object> customParam = new HashMap<>(8);
        customParam.put("billId", billId);
        param.setFormId("bds_supplement");
        // 添加参数
        param.setCustomParams(customParam);
        // 打开新单据页面
        getView().showForm(param);
    }

    private void linkToImagePage(int rowIndex) {
        // Loads the full focused row to read its numeric status and image number.
        Object pkValue = getFocusRowPkId();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, "bds_bill_sign_list");
        int imageStatus = obj.getInt("image_status");
        String imageNo = obj.getString("image_no");
        // 尝试同步，不关心结果
        new ManualSyncService().trySyncExpense(null, imageNo);

        List<Object> billIds = new ArrayList<>(1);
        billIds.add(pkValue);
        // Each config value is a comma-separated list of status codes. The first list, in the
        // order checked below, that contains the row's status picks the page.
        String scannerStatusStr = ImcConfigUtil.getValue("bds_config", "show_scanner_status");
        String supplementStatusStr = ImcConfigUtil.getValue("bds_config", "show_supplement_status");
        String viewStatusStr = ImcConfigUtil.getValue("bds_config", "show_view_status");
        String matchStatusStr = ImcConfigUtil.getValue("bds_config", "show_match_status");
        String manualSignStatusStr = ImcConfigUtil.getValue("bds_config", "show_sign_status");
        String showSignListStr = ImcConfigUtil.getValue("bds_config", "show_match_list");
        // A temporary image number always goes to the match list, whatever the config says.
        if (BillNoUtils.isTempBillNo(imageNo)) {
            // 临时单据号，都显示为匹配后结果
            showMatchListPage(pkValue);
        } else if (StringUtils.isNotEmpty(showSignListStr)
                && CollectionUtils.isNotEmpty(Arrays.asList(showSignListStr.split(",")))
                && Arrays.asList(showSignListStr.split(",")).contains(String.valueOf(imageStatus))) {
            showMatchListPage(pkValue);
        } else if (StringUtils.isNotEmpty(scannerStatusStr)
                && CollectionUtils.isNotEmpty(Arrays.asList(scannerStatusStr.split(",")))
                && Arrays.asList(scannerStatusStr.split(",")).contains(String.valueOf(imageStatus))) {
            showScannner(pkValue, imageNo);
        } else if (StringUtils.isNotEmpty(supplementStatusStr)
                && CollectionUtils.isNotEmpty(Arrays.asList(supplementStatusStr.split(",")))
                && Arrays.asList(supplementStatusStr.split(",")).contains(String.valueOf(imageStatus))) {
            showSupplement(pkValue, imageNo);
        } else if (StringUtils.isNotEmpty(viewStatusStr)
                && CollectionUtils.isNotEmpty(Arrays.asList(viewStatusStr.split(",")))
                && Arrays.asList(viewStatusStr.split(",")).contains(String.valueOf(imageStatus))) {
            ViewUtil.showViewImage(getView(), billIds);
        } else if (StringUtils.isNotEmpty(matchStatusStr)
                && CollectionUtils.isNotEmpty(Arrays.asList(matchStatusStr.split(",")))
                && Arrays.asList(matchStatusStr.split(",")).contains(String.valueOf(imageStatus))) {
            ViewUtil.showMatchView(this, pkValue);
        } else if (StringUtils.isNotEmpty(manualSignStatusStr)
                && CollectionUtils.isNotEmpty(Arrays.asList(manualSignStatusStr.split(",")))
                && Arrays.asList(manualSignStatusStr.split(",")).contains(String.valueOf(imageStatus))) {
            showManualSignPage(new Object[] {pkValue});
        } else {
            // 未配置时按影像状态跳转默认页面
            switch (imageStatus) {
                case 1:
                case 3:
                    // 需要跳转采集
                    showScannner(pkValue, imageNo);
                    break;
                case 2:
                case 4:
                case 10:
                case 16:
                case 11:
                case 15:
                case 12:
                case 18:
                case 20:
                case 21:
                    // 查看
                    ViewUtil.showViewImage(getView(), billIds);
                    break;
                case 5:
                case 13:
                case 14:
                case 9:
                    // 匹配
                    ViewUtil.showMatchView(this, pkValue);
                    break;
                case 19:
                case 22:
                    // 补改
                    showSupplement(pkValue, imageNo);
                    break;
                default:
                    getView().showTipNotification(ResManager.loadKDString("未找到影像状态为%1$s的影像页面", "BillListPlugin_11",
                            "imc-bds-formplugin", new Object[] {imageStatus}));
                    break;
            }
        }
    }

    private void showMatchListPage(Object billId) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 要跳转到的页面入参
        Map<String, Object> customParam = new HashMap<>(8);
        // The single id is wrapped in a List, the form this page expects under billIds.
        List<Object> pks = new ArrayList<>(1);
        pks.add(billId);

        // Computed from the primary key cast to long, not from the image number, so it uses the
        // numeric isTempBillNo overload.
        boolean showMatchResult = BillNoUtils.isTempBillNo(((Long)billId).longValue());
        customParam.put("billIds", pks);
        customParam.put("showMatchResult", showMatchResult);
        param.setFormId("bds_match_list");
        LOGGER.info("跳转到匹配列表页面 {}", customParam);
        // 添加参数
        param.setCustomParams(customParam);
        // 打开新单据页面
        getView().showForm(param);
    }


    /**
     * Opens bds_scanner for collection; isEdit is "0" and the map holds exactly its three entries.
     */
    private void showScannner(Object pkValue, String imageNo) {
        // 要跳转到的页面入参
        Map<String, Object> customParam = new HashMap<>(3);
        customParam.put("billId", pkValue);
        customParam.put("isEdit", "0");
        customParam.put("imageNo", imageNo);
        LOGGER.info("跳转到影像采集页面 {}", customParam);
        ViewUtil.openMainNewTabPage(this, customParam, "bds_scanner", "bds_scanner");
    }

    /**
     * Opens the same bds_scanner form as showScannner but adds isAddScan "1" and a localized tab
     * caption through the longer openMainNewTabPage overload.
     */
    private void showSupplement(Object pkValue, String imageNo) {
        // 要跳转到的页面入参
        Map<String, Object> customParam = new HashMap<>(4);
        customParam.put("billId", pkValue);
        customParam.put("isEdit", "0");
        customParam.put("isAddScan", "1");
        customParam.put("imageNo", imageNo);
        LOGGER.info("跳转到影像补改页面 {}", customParam);

        ViewUtil.openMainNewTabPage(this, null, customParam, "bds_scanner", "bds_scanner",
                ResManager.loadKDString("影像补采", "BillListPlugin_21", "imc-bds-formplugin", new Object[] {}));
    }

    /**
     * 导出文件按钮点击事件
     **/
    private void exportFile() {
        // 获取影像单据主键
        List<Long> pkValues = this.getSelectedPkValues();
        // A null result means getSelectedPkValues has already shown its tip.
        if (pkValues == null || pkValues.size() == 0) {
            return;
        }
        // Exports are capped at 200 rows; for example, 201 selected rows are refused with a tip
        // and nothing is zipped.
        if (pkValues.size() > 200) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择200行以内的数据", "BillListPlugin_12", "imc-bds-formplugin", new Object[] {}));
            return;
        }
        // 导出
        String[] zipDownPath =
                IImageExportService.getInstance()
                        .getFileZip(pkValues.stream().map(v -> new FileDownBean(v)).collect(Collectors.toList()), (String) null);
        // getFileZip builds one FileDownBean per selected id; the paths it returns are handed to
        // the view to download.
        DownloadTaskService.openFileUrl(this.getView(), this.getView(), zipDownPath);
    }

    private void repushErp() {
        List<Long> pkValues = this.getSelectedPkValues();
        // Only null is checked here, since getSelectedPkValues never returns an empty list.
        if (pkValues == null) {
            return;
        }
        // 加载要修改的对象
        DynamicObject[] selectedValues =
                BusinessDataServiceHelper.load(pkValues.toArray(), EntityMetadataCache.getDataEntityType(BILL_LIST_ENTITY));
        int pushCount = 0;
        int pushSuccessCount = 0;
        StringBuilder message = new StringBuilder();

        BillLogService service = new BillLogService();
        List<BillLog> logList = Lists.newArrayListWithExpectedSize(selectedValues.length);
        for (DynamicObject selectedObj : selectedValues) {
            // Null entries in the loaded array are skipped.
            if (selectedObj == null) {
                continue;
            }
            String imageStatus = selectedObj.getString("image_status");
            String collectFrom = selectedObj.getString("collect_from");
            String callBackResource = selectedObj.getString("call_back_resource");
            // Any of the three submit-failure statuses makes a bill eligible for a repush.
            boolean isSubmitFail =
                    BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_FAIL.getStatus().equals(imageStatus)
                            || BdsBillStatusEnum.STATUS_SUBMIT_ERP_FAIL.getStatus().equals(imageStatus)
                            || BdsBillStatusEnum.STATUS_ADD_SUBMIT_ERP_FAIL.getStatus().equals(imageStatus);
            // An all-ready bill is eligible only if collect_from is "1" or "4" or a callback
            // resource is set. For example, all-ready with collect_from "2" and a blank callback
            // is not pushed.
            boolean isReady = BdsBillStatusEnum.STATUS_ALL_READY.getStatus().equals(imageStatus)
                    && (collectFrom.equals("1") || collectFrom.equals("4") || StringUtils.isNotBlank(callBackResource));
            if (isSubmitFail || isReady) {
                String imageNo = selectedObj.getString("image_no");
                Map<String, Object> param = new HashMap<>(1);
                param.put("imageNo", imageNo);
                pushCount++;
                LOGGER.info("repushErp pushStatusToImagePlatform imageNo={}", param.get("imageNo"));
                // The platform returns the new status string, and only the two submit-success
                // statuses count as success. Either way, the returned status is stored and logged
                // below.
                String pushResult = ImagePlatformHelper.pushStatusToImagePlatform(param, imageStatus);
                if (!BdsBillStatusEnum.STATUS_RE_SUBMIT_ERP_SUCCESS.getStatus().equals(pushResult)
                        && !BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus().equals(pushResult)) {
                    String formatStr = ResManager.loadKDString("影像:%1$s提交ERP失败,请查看日志", "BillListPlugin_13",
                            "imc-bds-formplugin", new Object[]{});
                    // The localized text is loaded with no arguments, so its %1$s is filled here
                    // by String.format with the image number.
                    message.append(String.format(formatStr, selectedObj.getString("image_no")));
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else {
                    pushSuccessCount++;
                }
                // The row's status becomes whatever the push returned, with prevStatus recording
                // the old value in the log.
                selectedObj.set("image_status", pushResult);
                selectedObj.set("modifytime", new Date());

                BillLog billLog = new BillLog();
                billLog.setBillId(selectedObj.getLong("id"));
                billLog.setCurrentStatus(pushResult);
                billLog.setPrevStatus(imageStatus);
                billLog.setOperateType("push_erp_hand");
                logList.add(billLog);
            }
        }
        // Logs are inserted before the save and even when the list is empty.
        service.insertLongBatch(logList);
        if (pushCount > 0) {
            ViewUtil.showMessage(this, ResManager.loadKDString("推送ERP", "BillListPlugin_14", "imc-bds-formplugin", new Object[]{}),
                    message.toString(), pushSuccessCount, (pushCount - pushSuccessCount));
            // Saves every loaded object, including those left unchanged because they were not
            // eligible.
            SaveServiceHelper.save(selectedValues);
        } else {
            getView().showTipNotification(
                    ResManager
                            .loadKDString("仅状态为【提交ERP失败、影像已就绪】且已知业务系统来源的影像单据才能提交ERP", "BillListPlugin_15", "imc-bds-formplugin", new Object[]{}));
        }
        // The list refreshes in both outcomes, so saved status changes show at once.
        getView().invokeOperation("refresh");
    }

    private List<Long> getSelectedPkValues() {
        // Returns null after a tip when nothing is selected; otherwise every primary key is cast
        // to Long in selection order.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("你还没有勾选要操作的记录，请先勾选", "BillListPlugin_16", "imc-bds-formplugin", new Object[] {}));
            return null;
        }
        List<Long> pkValues = new ArrayList<>(selectedRows.size());
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow selectedRow = selectedRows.get(i);
            Object pkValue = selectedRow.getPrimaryKeyValue();
            pkValues.add((Long)pkValue);
        }
        return pkValues;
    }

    private void syncExpense() {
        List<Long> billIds = this.getSelectedPkValues();
        LOGGER.info("手工同步影像单据{}", billIds);
        // When nothing is selected, getSelectedPkValues has already shown its tip, so this message
        // appears as well.
        if (billIds == null || CollUtils.isEmpty(billIds)) {
            getView().showMessage(
                    ResManager.loadKDString("请选中需要同步的影像单据", "BillListPlugin_17", "imc-bds-formplugin", new Object[]{}));
            return;
        }
        // Null and zero ids are dropped before the query, so they never reach the in filter.
        billIds = billIds.stream().filter(id -> id != null && id != 0L).collect(Collectors.toList());
        // Queries bds_bill rather than the list entity, reading only the fields the sync uses.
        DynamicObjectCollection billObjs = QueryServiceHelper.query("bds_bill", "image_no,expense_id",
                new QFilter[] {new QFilter("id", "in", billIds)});
        JSONArray fail = new JSONArray();
        JSONArray getLockFail = new JSONArray();
        JSONArray success = new JSONArray();
        for (DynamicObject billObj : billObjs) {
            String imageNo = billObj.getString("image_no");
            // Bills without an image number are skipped silently, because the lock key is built
            // from it.
            if (StringUtils.isEmpty(imageNo)) {
                continue;
            }
            String lockKey = "bds_syncExpense_" + imageNo;
            // The lock is keyed by image number, so two users syncing the same image take turns.
            // Try-with-resources closes it after each bill, even when syncExpense throws, though
            // such an exception still ends the loop.
            try (DLock lock = DLock.create(lockKey, "影像人工同步锁");) {
                // Waits up to 30000 ms for the lock; on a timeout the image is listed as already
                // syncing instead of failed.
                if (lock.tryLock(30000L)) {
                    int syncStatus = new ManualSyncService().syncExpense(billObj, false);
                    // Only a return value of 1 counts as success; any other value is reported as a
                    // failure.
                    if (syncStatus == 1) {
                        success.add(imageNo);
                    } else {
                        fail.add(imageNo);
                    }
                } else {
                    getLockFail.add(imageNo);
                }
            }
        }
        LOGGER.info("手工同步影像单据完成");
        // Each non-empty result list shows its own notification with the image numbers as JSON
        // array text, for example ["A1","A2"], so up to three may appear.
        if (!success.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("同步完成%1$s", "BillListPlugin_18",
                    "imc-bds-formplugin", new Object[] {success.toString()}));
        }
        if (!fail.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("同步失败,未同步到单据信息%1$s", "BillListPlugin_19",
                    "imc-bds-formplugin", new Object[] {fail.toString()}));
        }
        if (!getLockFail.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("单据已在同步中，请稍后再试%1$s", "BillListPlugin_20",
                    "imc-bds-formplugin", new Object[] {getLockFail.toString()}));
        }
    }


}
