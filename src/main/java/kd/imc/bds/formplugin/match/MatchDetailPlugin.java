package kd.imc.bds.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.DynamicObjectUtil;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

/**
 * LicenseFormPlugin supplies checkPrem, which gates every button click below; implementing
 * RowClickEventListener lets all four entry grids send their row clicks to entryRowClick, which
 * tells them apart by entry key.
 */
public class MatchDetailPlugin extends LicenseFormPlugin implements RowClickEventListener {

    private static Log logger = LogFactory.getLog(MatchDetailPlugin.class);

    /**
     * Grid keys: BILLIMAGEENTITY and MATCHIMAGEENTITY hold one row per image URL (snapshot_url and
     * match_snapshot_url), while ENTRYENTITY and ENTRYENTITY1 hold the invoice cards of the
     * selected bill image and the selected scan image. The string literals "billimageentity" and
     * "matchimageentity" used further down must stay equal to these values.
     */
    private final String BILLIMAGEENTITY = "billimageentity";
    private final String ENTRYENTITY = "entryentity";
    private final String MATCHIMAGEENTITY = "matchimageentity";
    private final String ENTRYENTITY1 = "entryentity1";
    /** 显示标记过的影像 */
    private static final String DISPLAY_FLAG_MARKIMAGE = "markImage";
    /** 显示原始影像 */
    private static final String DISPLAY_FLAG_SHOWIMAGE = "showImage";

    /**
     * Callback id of the push-to-ERP confirm box shown by conformMatch, editMatch and
     * confirmPushErp; confirmCallBack pushes only when this id comes back with a Yes result.
     */
    public static final String CALLBACKID = "confirmPush";

    /**
     * Callback id of the delete confirm; confirmCallBack checks it before CALLBACKID and hands the
     * event to deleteInvoice(MessageBoxClosedEvent).
     */
    public static final String CALLBACK_DEL_INVOICE = "confirmDelInvoice";

    /**
     * Action id given to the edit dialog; closedCallBack matches it and passes the returned data
     * to saveEditInvoice.
     */
    public static final String CALLBACK_SAVE_INVOICE = "bds_edit_invoice_callback";

    /** 发票档案 */
    public static final String RIM_INVOICE = "bds_bill_invoice";

    /**
     * Keys of the per-card delete and edit buttons in ENTRYENTITY1; they are registered as click
     * listeners and hidden on cards whose scan invoice has status 3 (see showHideMatchIcon).
     */
    public static final String DEL_BDS_INV_BTN = "del_bds_inv_btn";
    public static final String EDIT_BDS_INV_BTN = "edit_bds_inv_btn";

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // click acts only on DEL_BDS_INV_BTN and EDIT_BDS_INV_BTN; the other keys reach no branch
        // there, and the match, release, push and rescan flows arrive through afterDoOperation by
        // operation key.
        addClickListeners("conform_btn", "relive_btn", "filematch_btn", DEL_BDS_INV_BTN, "push_erp_btn",
                EDIT_BDS_INV_BTN);

        // All four grids share this one listener, so adding a grid here also needs a branch in
        // entryRowClick or its clicks are silently ignored.
        EntryGrid cardEntry = this.getView().getControl(this.BILLIMAGEENTITY);
        cardEntry.addRowClickListener(this);
        EntryGrid cardEntry1 = this.getView().getControl(this.MATCHIMAGEENTITY);
        cardEntry1.addRowClickListener(this);
        EntryGrid cardEntry2 = this.getView().getControl(this.ENTRYENTITY);
        cardEntry2.addRowClickListener(this);
        EntryGrid cardEntry3 = this.getView().getControl(this.ENTRYENTITY1);
        cardEntry3.addRowClickListener(this);
    }

    /**
     * 初始化数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // selfCustomParams may replace the raw show parameters with details loaded by bill id, so
        // every lookup in this class goes through it instead of reading the form parameters
        // directly.
        Map<String, Object> customParams = selfCustomParams();

        // Each array element is a JSON object mapping an image URL to the serial numbers of the
        // invoices on that image, e.g. {"u1":["s1","s2"]}; a missing key yields null and the init
        // methods then create no rows.
        JSONArray billImageArray = getImageArr("billImages", Boolean.FALSE);
        JSONArray matchImageArray = getImageArr("matchImages", Boolean.FALSE);
        logger.info("afterCreateNewData, billImages:{}", billImageArray);
        logger.info("afterCreateNewData, matchImages:{}", matchImageArray);
        Object billId = customParams.get("billId");
        // The bill id is cached under page id + "billId" because every later handler reads it back
        // from the cache; a missing id is stored as an empty string, which getBillId turns into 0
        // and getBillInfoById into null, while Long.parseLong/valueOf callers need a real id.
        getPageCache().put(getView().getPageId() + "billId", (null == billId ? "" : billId.toString()));
        // Called with refreshCache true so the matched/unmatched URL lists and url-to-invoice maps
        // are written to the page cache; the rows these calls create are deleted right below,
        // since showMatchedList and showUnMatchedList rebuild the grids from filtered arrays that
        // depend on that cache.
        initBillImageView(billImageArray, true);
        initMatchImageView(matchImageArray, true);

        getModel().deleteEntryData(BILLIMAGEENTITY);
        getModel().deleteEntryData(MATCHIMAGEENTITY);
        String isMatched = (String)customParams.get("isMatched");
        // isMatched 3 or 4 opens the matched view and 1 or 2 the unmatched view; any other value
        // leaves both image grids empty. showMatchedList may itself set radiogroup back to 2 when
        // it finds no matched image.
        if("3".equals(isMatched) || "4".equals(isMatched)) {
            // 已匹配，显示影像
            getModel().setValue("radiogroup", "1");
            showMatchedList(billImageArray, matchImageArray);
            getView().setVisible(Boolean.FALSE, "conform_btn", "finish_btn", "allsuccessflex", "allsuccessflex1", "allsuccessflex2", "unmatchtips");
            getView().setVisible(Boolean.TRUE, "businessflex", "businessflex1");
        } else if("2".equals(isMatched) || "1".equals(isMatched)) {
            // 未匹配  显示影像
            getModel().setValue("radiogroup", "2");
            getView().setVisible(Boolean.TRUE, "businessflex");
            getView().setVisible(Boolean.FALSE, "allsuccessflex1", "allsuccessflex2");
            // Only for isMatched 2 the tip panel replaces the scan image area, and firstCreate=1
            // starts the click sequence in entryRowClick that later hides the tip again.
            if ("2".equals(isMatched)){
                getView().setVisible(Boolean.TRUE, "unmatchtips");
                getView().setVisible(Boolean.FALSE, "invoice_flex_show1", "flexpanelap51");
                getPageCache().put(getView().getPageId()+"firstCreate", "1");
            }
            showUnMatchedList(billImageArray, matchImageArray);
            getView().setVisible(Boolean.TRUE, "conform_btn");
            getView().setVisible(Boolean.FALSE, "relive_btn", "allsuccessflex", "finish_btn");
        }

        // View mode hides the confirm button and, once the bill is pushed to ERP, the release
        // button too; finish_btn is relabelled through control metadata with a zh_CN text entry.
        String isView = (String)customParams.get("isView");
        if(StringUtils.isNotEmpty(isView)) {
            getView().setVisible(Boolean.FALSE, "conform_btn");
            if (isPushErp()){
                getView().setVisible(Boolean.FALSE, "relive_btn");
            }
            // 查看模式下按钮文字改为【返回】
            Map<String, Object> map = new HashMap<>(8);
            Map<String, Object> map1 = new HashMap<>(8);
            map1.put("zh_CN", "返回");
            map.put("text", map1);
            getView().updateControlMetadata("finish_btn", map);
        }
        String isTempBillNo = (String)customParams.get("isTempBillNo");
        if ("1".equals(isTempBillNo)){
            getView().setVisible(Boolean.FALSE, "radiofield");
        }
        // Runs last so the push button's visibility depends only on the stored bill status,
        // whatever the branches above toggled.
        showPushErpBtn();
    }

    /**
     * 未推送ERP且处理状态为7时才显示推送按钮
     */
    private void showPushErpBtn(){
        // Shown only when the bill loads, has a non-empty image_status that BdsBillStatusEnum does
        // not report as pushed, and has handle_status 7; a missing bill or empty image_status
        // hides it, as does an already pushed bill.
        DynamicObject billInfo = getBillInfoById();
        if (null != billInfo && !StringUtils.isEmpty(billInfo.getString("image_status"))){
            // 是否已推送ERP
            boolean isConfirm = BdsBillStatusEnum.isPushErp(billInfo.getString("image_status"));
            if (isConfirm){
                getView().setVisible(Boolean.FALSE, "push_erp_btn");
                return;
            }
            String handleStatus = billInfo.getString("handle_status");
            logger.info("{}",handleStatus);
            getView().setVisible("7".equals(handleStatus), "push_erp_btn");
            return;
        }
        getView().setVisible(Boolean.FALSE, "push_erp_btn");
    }
    /**
     * 刷新左右滑动框
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // currentBillImage and currentMatchImage in the params let the opener preselect a pair of
        // images once data is bound; with both empty the first scan image row is still selected if
        // there is one.
        Map<String, Object> customParams = selfCustomParams();
        String currentBillImage = (String)customParams.get("currentBillImage");
        String currentMatchImage = (String)customParams.get("currentMatchImage");
        showCurrentImage(currentBillImage, currentMatchImage, false);
    }

    /**
     * 定位显示当前影像
     * @param currentBillImage 当前票据影像
     * @param currentMatchImage 当前票据找到的匹配影像
     * @param isMixEntity 是否刷新双列表
     */
    private void showCurrentImage(String currentBillImage, String currentMatchImage, boolean isMixEntity){
        // Picks the row whose URL equals the requested one; with no hit or an empty grid index 0
        // is used, and with duplicate URLs the last matching row wins because the loop never
        // breaks.
        if (StringUtils.isNotEmpty(currentBillImage)){
            int currentIndex = 0;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(BILLIMAGEENTITY);
            if (!CollectionUtils.isEmpty(entryEntity)) {
                int index = 0;
                for (DynamicObject object : entryEntity){
                    if (currentBillImage.equals(object.get("snapshot_url"))){
                        currentIndex = index;
                    }
                    index++;
                }
            }
            // billImageEntityShow rebuilds the bill cards for this row and, in matched view, the
            // scan cards and partner selection as well.
            EntryGrid entryGrid = this.getControl(BILLIMAGEENTITY);
            entryGrid.selectRows(currentIndex);
            billImageEntityShow(currentIndex);
        }
        if (StringUtils.isNotEmpty(currentMatchImage)) {
            int currentIndex = 0;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MATCHIMAGEENTITY);
            if (!CollectionUtils.isEmpty(entryEntity)) {
                int index = 0;
                for (DynamicObject object : entryEntity) {
                    if (currentMatchImage.equals(object.get("match_snapshot_url"))){
                        currentIndex = index;
                    }
                    index++;
                }
            }
            EntryGrid entryGrid = this.getControl(MATCHIMAGEENTITY);
            entryGrid.selectRows(currentIndex);
            // isMixEntity decides whether the scan cards are rebuilt from the cached map for the
            // chosen scan image or left as they are.
            matchImageEntityShow(currentIndex, isMixEntity);
        } else {
            // Without a requested scan image the first row is shown but its cards are not rebuilt;
            // an empty scan grid switches to the all-done placeholder through notShowScan.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MATCHIMAGEENTITY);
            if (!CollectionUtils.isEmpty(entryEntity)) {
                EntryGrid entryGrid = this.getControl(MATCHIMAGEENTITY);
                entryGrid.selectRows(0);
                matchImageEntityShow(0, false);
            } else {
                this.notShowScan();
            }
        }
    }

    /**
     * 匹配，未匹配切换
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty proper = e.getProperty();
        Map<String, Object> customParams = selfCustomParams();

        // Only the radiogroup toggle is handled: showScan resets the scan area so an earlier
        // all-done placeholder does not stay, both image grids are cleared, and the chosen view
        // rebuilds them from the parameter arrays narrowed by the cached URL lists.
        if ("radiogroup".equals(proper.getName())) {
            showScan();
            getModel().deleteEntryData(BILLIMAGEENTITY);
            getModel().deleteEntryData(MATCHIMAGEENTITY);

            String radioGroup = (String)getModel().getValue("radiogroup");
            JSONArray billImageArray = getImageArr("billImages", Boolean.FALSE);
            JSONArray matchImageArray = getImageArr("matchImages", Boolean.TRUE);
            switch(radioGroup) {
                case "1":
                    this.getView().setVisible(false, "conform_btn", "allsuccessflex", "finish_btn", "allsuccessflex1", "allsuccessflex2");
                    this.getView().setVisible(true, "businessflex", "businessflex1");
                    this.getView().setVisible(false, "unmatchtips");
                    this.getView().setVisible(true, "invoice_flex_show1", "flexpanelap51");
                    showMatchedList(billImageArray, matchImageArray);
                    break;
                case "2":
                    this.getView().setVisible(true, "conform_btn");
                    this.getView().setVisible(false, "relive_btn","finish_btn");
                    // Re-arms the firstCreate tip sequence each time the user comes back to the
                    // unmatched view, so the tip shows again until the scan image list is clicked.
                    getPageCache().put(getView().getPageId()+"firstCreate", "1");
                    this.getView().setVisible(true, "unmatchtips");
                    this.getView().setVisible(Boolean.FALSE, "invoice_flex_show1", "flexpanelap51");
                    showUnMatchedList(billImageArray, matchImageArray);
                    break;
                default:
                    break;
            }
            String isView = (String)customParams.get("isView");
            if(StringUtils.isNotEmpty(isView)) {
                getView().setVisible(Boolean.FALSE, "conform_btn");
                if (isPushErp()){
                    getView().setVisible(Boolean.FALSE, "relive_btn");
                }
                // 查看模式下按钮文字改为【返回】
                Map<String, Object> map = new HashMap<>(8);
                Map<String, Object> map1 = new HashMap<>(8);
                map1.put("zh_CN", "返回");
                map.put("text", map1);
                getView().updateControlMetadata("finish_btn", map);
            }
        }
        // Runs on every property change, not only the toggle, so the push button keeps following
        // the bill's stored status.
        showPushErpBtn();
    }


    /**
     * 显示未匹配的影像信息
     *
     * @param billImageArray
     * @param matchImageArray
     */
    private void showUnMatchedList(JSONArray billImageArray, JSONArray matchImageArray) {
        //此处全部为未匹配成功，但是影像返回时是能够匹配到发票的，所以部分影像已全部匹配成功，这部分数据需要过滤
        JSONArray result = getMatchedResult(billImageArray, "billUnMatchedUrls");
        // getMatchedResult takes images listed in billUnMatchedUrls as they are;
        // getUnMatchedResult takes images from billMatchedUrls and keeps per image only serials
        // whose fresh status is neither 3 nor 4; getFilterResult drops images left with an empty
        // list. E.g. an image cached as matched with [a,b] where b is now status 1 comes back as
        // {url:[b]}.
        JSONArray unMatchedResult = this.getUnMatchedResult(billImageArray, "billMatchedUrls","bds_bill_invoice",false);
        JSONArray filterResult = this.getFilterResult(unMatchedResult);
        result.addAll(filterResult);
        // distinct uses JSONObject equality, so an image found by both paths collapses to one
        // entry only when its URL and serial list are the same.
        result = (JSONArray) result.stream().distinct().collect(Collectors.toCollection(JSONArray::new));

        // refreshCache false: rows are created and a local url-to-invoice map is built, but the
        // cached URL lists and maps written at startup stay unchanged.
        initBillImageView(result,false);

        //自动匹配是全部发票匹配的情况才是已匹配，部分的是未匹配发票。未匹配成功的发票影像也获取出来进行展示
        JSONArray bdsResult = getMatchedResult(matchImageArray, "bdsUnMatchedUrls");
        logger.info("扫描-全部为未匹配：{}", bdsResult);
        // Same narrowing for scan images: images cached as unmatched are taken whole, images
        // cached as matched keep only serials whose partner status in bds_bill_invoice is neither
        // 3 nor 4.
        JSONArray bdsUnMatchedResult = this.getUnMatchedResult(matchImageArray,"bdsMatchedUrls", "bds_invoice", false);
        JSONArray bdsFilterResult = this.getFilterResult(bdsUnMatchedResult);
        logger.info("扫描-已匹配的未匹配：{}", bdsFilterResult);
        bdsResult.addAll(bdsFilterResult);
        bdsResult = (JSONArray) bdsResult.stream().distinct().collect(Collectors.toCollection(JSONArray::new));
        logger.info("扫描-未匹配结果：{}", bdsResult);

        String billId = getPageCache().get(getView().getPageId() + "billId");
        // Removes scan images whose every serial already has status 3 in bds_bill_invoice, looked
        // up through bds_serial_no by freshMatchStatus with type match. E.g. {u:[s1,s2]} with both
        // at 3 gives two successes out of two and is dropped; with only s1 at 3 it stays. An image
        // object with no key is kept.
        if (bdsResult.size() > 0) {
            bdsResult = bdsResult.stream().filter(o -> {
                JSONObject bdsInfo = (JSONObject)o;
                boolean flag = true;
                if (bdsInfo.keySet().stream().findFirst().isPresent()) {
                    String url = bdsInfo.keySet().stream().findFirst().get();
                    List<String> serialNos = (List<String>)bdsInfo.get(url);
                    List<String> successNos = Lists.newArrayList();
                    JSONArray invoiceArray = new JSONArray();
                    serialNos.stream().forEach(f -> {
                        JSONObject object = new JSONObject();
                        object.put("serial_no", f);
                        invoiceArray.add(object);
                    });
                    JSONArray freshArray = freshMatchStatus(billId, invoiceArray, "match");
                    freshArray.forEach(f -> {
                        JSONObject object = (JSONObject)f;
                        if ("3".equals(object.getString("match_status"))) {
                            successNos.add(object.getString("serial_no"));
                        }
                    });
                    if (serialNos.size() == successNos.size()) {
                        flag = false;
                    }
                }
                return flag;
            }).collect(Collectors.toCollection(JSONArray::new));
        }
        // Unless the page was opened with isMatched 2, the tip panel is hidden here and the scan
        // image area shown directly.
        Map<String, Object> customParams = selfCustomParams();
        String isMatched = (String)customParams.get("isMatched");
        if (!"2".equals(isMatched)) {
            this.getView().setVisible(Boolean.FALSE, "unmatchtips");
            this.getView().setVisible(Boolean.TRUE, "invoice_flex_show1", "flexpanelap51");
        }
        // No scan image left: the scan area is hidden and one of two placeholders chosen by
        // whether any bill image is still cached as unmatched; matchnone=1 then makes conformMatch
        // and editMatch refuse to run until a later rebuild removes it.
        if (bdsResult.size() == 0) {
            this.getView().setVisible(Boolean.FALSE, "businessflex1");
            String billUnMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "billUnMatchedUrls");
            JSONArray urls = JSONArray.parseArray(billUnMatchedUrls);
            if (urls != null && urls.size() != 0) {
                this.getView().setVisible(Boolean.TRUE, "allsuccessflex2");
                this.getView().setVisible(Boolean.FALSE, "allsuccessflex1");
            } else {
                this.getView().setVisible(Boolean.TRUE, "allsuccessflex1");
                this.getView().setVisible(Boolean.FALSE, "allsuccessflex2");
            }

            this.getPageCache().put("matchnone", "1");
        } else {
            this.getPageCache().remove("matchnone");
            this.initMatchImageView(bdsResult, false);
        }

        // Selects the first remaining bill image and, when there is one, the first remaining scan
        // image, rebuilding both card lists through showCurrentImage with isMixEntity true.
        if (result.size() > 0) {
            Optional<String> first = result.getJSONObject(0).keySet().stream().findFirst();
            String currentMatchImage = null;
            if (bdsResult.size() > 0) {
                Optional<String> matchFirst = bdsResult.getJSONObject(0).keySet().stream().findFirst();
                if (matchFirst.isPresent()) {
                    currentMatchImage = matchFirst.get();
                }
            }
            String finalCurrentMatchImage = currentMatchImage;
            first.ifPresent((s) -> {
                this.showCurrentImage(s, finalCurrentMatchImage, true);
            });
        } else {
            // No unmatched bill image left: the all-success panel and finish button replace the
            // matching area, and only the scan side is refreshed; an empty current image makes
            // showCurrentImage skip the bill side.
            this.getView().setVisible(Boolean.TRUE, "allsuccessflex");
            this.getView().setVisible(Boolean.TRUE, "finish_btn");
            this.getView().setVisible(Boolean.FALSE, "businessflex");
            this.getView().setVisible(Boolean.FALSE, "conform_btn");
            String currentMatchImage = "";
            if (bdsResult.size() > 0) {
                Optional<String> matchFirst = bdsResult.getJSONObject(0).keySet().stream().findFirst();
                if (matchFirst.isPresent()) {
                    currentMatchImage = matchFirst.get();
                }
            }
            String finalCurrentMatchImage = currentMatchImage;
            logger.info("finalCurrentMatchImage:{}, bdsResult:{}", finalCurrentMatchImage, bdsResult);
            this.showCurrentImage("", finalCurrentMatchImage, true);
        }
    }

    /**
     * 显示已匹配的影像信息
     *
     * @param billImageArray
     * @param matchImageArray
     */
    private void showMatchedList(JSONArray billImageArray, JSONArray matchImageArray) {

        //此处已匹配为部分匹配成功，所以需要过滤出已全部匹配成功的影像
        JSONArray result = getMatchedResult(billImageArray, "billMatchedUrls");
        // Mirror of showUnMatchedList: images cached as matched are taken whole, images cached as
        // unmatched keep only serials whose fresh status is 3 or 4, and images left empty are
        // dropped.
        JSONArray unMatchedResult = this.getUnMatchedResult(billImageArray, "billUnMatchedUrls","bds_bill_invoice",true);
        JSONArray filterResult = this.getFilterResult(unMatchedResult);
        result.addAll(filterResult);
        result = (JSONArray) result.stream().distinct().collect(Collectors.toCollection(JSONArray::new));

        // Nothing matched: a tip is shown and radiogroup is set back to 2, choosing the unmatched
        // view; returning here leaves both image grids empty for that view to fill.
        if (result.size() == 0) {
            this.getView().showTipNotification("暂无已匹配信息", 3000);
            this.getModel().setValue("radiogroup", "2");
            return;
        }
        // The release button is offered whenever the unmatched cache entry exists; finish is
        // offered only when that cached list is empty, i.e. no bill image is still unmatched.
        String billUnMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "billUnMatchedUrls");
        if (StringUtils.isNotEmpty(billUnMatchedUrls)) {
            JSONArray billUnMatchedArray = JSONArray.parseArray(billUnMatchedUrls);
            logger.info("手工匹配-已匹配列表读未匹配缓存数据：{}", billUnMatchedArray);
            this.getView().setVisible(Boolean.TRUE, "relive_btn");
            if (billUnMatchedArray.size() > 0) {
                this.getView().setVisible(Boolean.FALSE, "finish_btn");
            } else {
                this.getView().setVisible(Boolean.TRUE, "finish_btn");
            }
        }
        initBillImageView(result,false);

        //此处已匹配为部分匹配成功，即存在未匹配记录
        JSONArray bdsResult = getMatchedResult(matchImageArray, "bdsMatchedUrls");
        // Scan side of the matched view: images cached as matched are taken whole, images cached
        // as unmatched keep only serials whose partner status is 3 or 4.
        JSONArray bdsUnMatchedResult = this.getUnMatchedResult(matchImageArray,"bdsUnMatchedUrls", "bds_invoice", true);
        JSONArray bdsFilterResult = this.getFilterResult(bdsUnMatchedResult);
        bdsResult.addAll(bdsFilterResult);
        //去重
        bdsResult = (JSONArray) bdsResult.stream().distinct().collect(Collectors.toCollection(JSONArray::new));
        initMatchImageView(bdsResult,false);

        // Selects the first matched bill image, lists the scan invoices paired with its serials,
        // then locates the partner of its first serial and selects that image and card.
        if (result.size() > 0) {
            Optional<String> first = result.getJSONObject(0).keySet().stream().findFirst();
            JSONArray finalResult = result;
            first.ifPresent(s -> {
                this.showCurrentImage(s, null, true);
                JSONArray serialNos = finalResult.getJSONObject(0).getJSONArray(s);
                if (serialNos.size() > 0) {
                    this.makeBdsEntityBySerialNo(serialNos, null);
                    String firstSerialNo = serialNos.getString(0);
                    this.mappingMatchByBillSerial(firstSerialNo);
                }
            });
        }
    }

    /**
     * Selects the scan card whose match_serial_no equals the given serial; when none does, index
     * runs past the end and is reset to 0. An empty card list selects nothing.
     */
    private void choseBdsInvoiceEntity(String bdsSerialNo) {
        DynamicObjectCollection bdsInvoiceEntityCollect = getModel().getEntryEntity(ENTRYENTITY1);
        if (!CollectionUtils.isEmpty(bdsInvoiceEntityCollect)) {
            int index = 0;
            for (DynamicObject dynamicObject : bdsInvoiceEntityCollect) {
                if (bdsSerialNo.equals(dynamicObject.getString("match_serial_no"))) {
                    break;
                }
                index++;
            }
            if (index >= bdsInvoiceEntityCollect.size()) {
                index = 0;
            }
            EntryGrid entryGrid = getControl(ENTRYENTITY1);
            entryGrid.selectRows(index);
        }
    }

    /**
     * 刷新扫描发票列表
     *
     * @param serialNos
     */
    private void makeBdsEntityBySerialNo(JSONArray serialNos, List<String> serialNoList) {
        // Takes the serials either as a JSONArray or, when that is null, as a plain list;
        // showMatchedList passes the first form and billImageEntityShow the second.
        List<String> noList = Lists.newArrayList();
        if (serialNos == null) {
            noList = serialNoList;
        } else {
            for (Object serialNo : serialNos) {
                noList.add((String) serialNo);
            }
        }
        String billId = getPageCache().get(getView().getPageId() + "billId");
        // Needs a non-empty cached bill id, since Long.valueOf fails on an empty string.
        QFilter billIdFilter = new QFilter("billid", QCP.equals, Long.valueOf(billId));
        QFilter serialFilter = new QFilter("serial_no", QCP.in, noList);
        QFilter matchStatusFilter = new QFilter("match_status", QCP.equals, "3");
        // Finds this bill's bill invoices among those serials that have status 3, oldest first,
        // and gathers their bds_serial_no partners; the partners are loaded from bds_invoice
        // ordered by modifytime and each becomes one card in ENTRYENTITY1, replacing the old
        // cards.
        DynamicObjectCollection billInvoiceCollect = QueryServiceHelper.query(RIM_INVOICE, "bds_serial_no, create_time", new QFilter[]{serialFilter, matchStatusFilter, billIdFilter}, "create_time asc");
        if (!CollectionUtils.isEmpty(billInvoiceCollect)) {
            List<String> bdsSerialNos = billInvoiceCollect.stream().filter(f ->
                    StringUtils.isNotEmpty(f.getString("bds_serial_no"))).map(b -> b.getString("bds_serial_no")).collect(Collectors.toList());
            QFilter bdsSerialFilter = new QFilter("serial_no", QCP.in, bdsSerialNos);
            String fields = MetadataUtil.getFields("bds_invoice");
            DynamicObjectCollection bdsInvoiceCollect = QueryServiceHelper.query("bds_invoice", fields, new QFilter[]{bdsSerialFilter}, "modifytime asc");
            this.getModel().deleteEntryData(ENTRYENTITY1);
            for (DynamicObject invoiceInfo : bdsInvoiceCollect) {
                int row = this.getModel().createNewEntryRow(ENTRYENTITY1);
                // An invoice_type without a matching enum leaves the type field of the card empty
                // rather than failing.
                InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceInfo.getLong("invoice_type"));
                if (typeEnum != null) {
                    this.getModel().setValue("match_invoice_type", typeEnum.getName(), row);
                }
                this.getModel().setValue("match_invoice_code", invoiceInfo.get("invoice_code"), row);
                this.getModel().setValue("match_invoice_no", invoiceInfo.get("invoice_no"), row);
                this.getModel().setValue("match_total_amount", invoiceInfo.get("total_amount"), row);
                this.getModel().setValue("match_serial_no", invoiceInfo.get("serial_no"), row);
                this.getModel().setValue("bds_match_status", invoiceInfo.get("match_status"), row);
                this.getModel().setValue("match_region", invoiceInfo.get("region"), row);
                this.getModel().setValue("match_fileid",  invoiceInfo.get("fileid"), row);
                this.showHideMatchIcon(ENTRYENTITY1, invoiceInfo.getString("match_status"), row);
            }
        } else {
            this.notShowScan();
        }
    }

    /**
     * 根据发票流水号映射出已匹配的发票
     *
     * @param billSerialNo 普票流水号
     */
    private String mappingMatchByBillSerial(String billSerialNo) {
        // Looks up the bill invoice with this serial in this bill at status 3 and reads its
        // partner bds_serial_no; returns null for an empty serial or when no such row exists, so
        // callers must accept null.
        if (StringUtils.isEmpty(billSerialNo)) { return null; }
        String billId = getPageCache().get(getView().getPageId() + "billId");
        QFilter billIdFilter = new QFilter("billid", QCP.equals, Long.valueOf(billId));
        QFilter serialFilter = new QFilter("serial_no", QCP.equals, billSerialNo);
        QFilter matchStatusFilter = new QFilter("match_status", QCP.equals, "3");
        DynamicObject billInvoice = QueryServiceHelper.queryOne(RIM_INVOICE, "bds_serial_no", new QFilter[]{serialFilter, matchStatusFilter, billIdFilter});
        if (null == billInvoice) { return null; }

        String bdsSerialNo = billInvoice.getString("bds_serial_no");
        // getUrlBySerialNo finds the scan image listing the partner; that image is selected
        // without rebuilding its cards, and the partner serial is cached as currentMatchedSerialNo
        // so mixMatchEntry can reselect it later.
        JSONArray matchImageArray = this.getImageArr("matchImages", Boolean.FALSE);
        String url = this.getUrlBySerialNo(matchImageArray, bdsSerialNo);
        if (StringUtils.isNotEmpty(url)) {
            getPageCache().put(getView().getPageId() + "currentMatchedSerialNo", bdsSerialNo);
            this.showCurrentImage("", url, false);
        }

        // The partner card is selected even when no image URL was found for it.
        this.choseBdsInvoiceEntity(bdsSerialNo);

        return bdsSerialNo;
    }

    /**
     * 过滤已完全匹配出来未匹配的集合
     *
     * @param targetArray
     * @return
     */
    private JSONArray getFilterResult(JSONArray targetArray) {
        // Keeps an image only when every URL key has a non-empty serial list; the do-while returns
        // false at the first empty list. E.g. {u:[]} is dropped, {u:[s1]} kept, and {} kept
        // because it has no key at all.
        JSONArray filterResult = targetArray.stream().filter((f) -> {
            JSONObject image = (JSONObject)f;
            Iterator keyIterator = image.keySet().iterator();

            String url;
            JSONArray serialNos;
            do {
                if (!keyIterator.hasNext()) {
                    return true;
                }

                url = (String)keyIterator.next();
                serialNos = image.getJSONArray(url);
            } while(serialNos.size() != 0);

            return false;
        }).collect(Collectors.toCollection(JSONArray::new));
        return filterResult;
    }

    /**
     * 获取未匹配的结果
     *
     * @param imageArray
     * @param cacheKey
     * @return
     */
    private JSONArray getUnMatchedResult(JSONArray imageArray, String cacheKey, String entity, boolean selectMatched) {
        // cacheKey names a cached JSON list of URLs; a missing entry parses to null and yields an
        // empty result without touching the images.
        String urls = this.getPageCache().get(this.getView().getPageId() + cacheKey);
        JSONArray billMatchedArray = JSONArray.parseArray(urls);
        JSONArray result = new JSONArray();
        if (billMatchedArray == null) {
            return result;
        } else {
            String billId = this.getPageCache().get(this.getView().getPageId() + "billId");
            // For each cached URL and each image holding a non-empty list under it, the cached
            // invoices of that URL are re-checked by freshMatchStatus, which matches on serial_no
            // for type bill and on bds_serial_no for type match.
            billMatchedArray.forEach((f) -> {
                imageArray.forEach((i) -> {
                    JSONObject image = (JSONObject)i;
                    JSONArray serialArray = image.getJSONArray((String)f);
                    if (serialArray != null && serialArray.size() > 0) {
                        JSONArray matchedSerialNos = new JSONArray();
                        String type;
                        String cacheInvoiceInfoStr;
                        if ("bds_bill_invoice".equals(entity)) {
                            type = "bill";
                            cacheInvoiceInfoStr = this.getPageCache().get(this.getView().getPageId() + "billInvoiceInfoMap");
                        } else {
                            type = "match";
                            cacheInvoiceInfoStr = this.getPageCache().get(this.getView().getPageId() + "bdsInvoiceInfoMap");
                        }

                        // Reads the url-to-invoice map written when init ran with refreshCache
                        // true; it must already be cached, and a URL absent from it is skipped
                        // without adding the image.
                        JSONObject billInvoiceInfoMap = JSONObject.parseObject(cacheInvoiceInfoStr);
                        List<Map<String, Object>> invoiceList = (List)billInvoiceInfoMap.get(f);
                        if (invoiceList != null) {
                            JSONArray invoiceArray = new JSONArray();
                            Iterator invoiceIterator = invoiceList.iterator();

                            while(invoiceIterator.hasNext()) {
                                Map<String, Object> invoice = (Map)invoiceIterator.next();
                                JSONObject invoiceObject = JSONObject.parseObject(JSONObject.toJSONString(invoice));
                                invoiceArray.add(invoiceObject);
                            }

                            JSONArray freshArray = this.freshMatchStatus(billId, invoiceArray, type);
                            freshArray.forEach((e) -> {
                                JSONObject invoiceInfo = (JSONObject)e;
                                String matchStatus = (String) invoiceInfo.get("match_status");
                                // selectMatched true keeps serials whose status is 3 or 4, false
                                // keeps all others. E.g. statuses {a:3, b:1} give [a] in the
                                // matched view and [b] in the unmatched view.
                                boolean matchFinish = "3".equals(matchStatus) || "4".equals(matchStatus);
                                if (selectMatched) {
                                    if (matchFinish) {
                                        matchedSerialNos.add(invoiceInfo.get("serial_no"));
                                    }
                                } else if (!matchFinish) {
                                    matchedSerialNos.add(invoiceInfo.get("serial_no"));
                                }

                            });
                            // The image object is rewritten in place with the kept serials, so the
                            // caller's array sees the narrowed list; an image whose serials were
                            // all filtered out is still added, with an empty list, for
                            // getFilterResult to remove.
                            image.put((String)f, matchedSerialNos);
                            result.add(image);
                        }
                    }
                });
            });
            return result;
        }
    }



    /**
     * 获取已匹配部分匹配的结果集
     *
     * @param imageArray
     * @param cacheKey
     * @return
     */
    private JSONArray getMatchedResult(JSONArray imageArray, String cacheKey) {
        // Returns images that have a non-empty serial list under any cached URL, without
        // re-checking status. An image is added once per cached URL it matches, so repeated URLs
        // in the cache give repeated entries, which the callers remove with distinct.
        String urls = this.getPageCache().get(this.getView().getPageId() + cacheKey);
        JSONArray billMatchedArray = JSONArray.parseArray(urls);
        JSONArray result = new JSONArray();
        if (billMatchedArray == null) {
            return result;
        }
        billMatchedArray.forEach((f) -> {
            imageArray.forEach((i) -> {
                JSONObject image = (JSONObject)i;
                JSONArray serialArray = image.getJSONArray((String)f);
                if (serialArray != null && serialArray.size() > 0) {
                    result.add(image);
                }
            });
        });
        return result;
    }

    /**
     * 按钮事件
     *
     * @param evt
     */
    public void click(EventObject evt) {
        // checkPrem from LicenseFormPlugin runs before anything else; when it returns false the
        // click is dropped. Only the two card buttons are handled here.
        String key = ((Control) evt.getSource()).getKey();
        if (!super.checkPrem(evt)){
            return;
        }
        if (this.DEL_BDS_INV_BTN.equals(key)) {
            this.showDeleteInvoiceConfirm();
        } else if (this.EDIT_BDS_INV_BTN.equals(key)) {
            this.showEditInvoiceView();
        }
    }

    /**
     * 操作事件
     *
     * @param evt
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Reacts only to operations that succeeded and have a key; match, release_match, erp_push
        // and rescan each map to one handler, and other keys are ignored.
        String key = evt.getOperateKey();
        if (evt.getOperationResult().isSuccess() && !StringUtils.isEmpty(key)) {
            switch (key) {
                case "match":
                    this.conformMatch();
                    break;
                case "release_match":
                    this.reliveMatch();
                    break;
                case "erp_push":
                    this.confirmPushErp();
                    break;
                case "rescan":
                    openRescan();
                    break;
            }
        }
    }

    private void openRescan(){
        // Opens the scanner in a new main tab with this bill's id and image_no and isEdit 0;
        // nothing opens when the bill cannot be loaded.
        Map<String, Object> customParam = new HashMap<>(8);
        customParam.put("billId", getBillId());
        customParam.put("isEdit", "0");
        DynamicObject billInfo = getBillInfoById();
        if (null == billInfo) {
            return;
        }
        String imageNo = billInfo.getString("image_no");
        customParam.put("imageNo", imageNo);
        ViewUtil.openMainNewTabPage(this, customParam, "bds_scanner", "bds_scanner");
    }

    /**
     * 发票编辑
     */
    private void showEditInvoiceView() {
        // Uses only the first selected scan card, even when several are selected.
        int[] matchRows = ((CardEntry)this.getControl(ENTRYENTITY1)).getSelectRows();
        if (matchRows.length == 0) {
            this.getView().showTipNotification("请先选中需要编辑的发票信息行", 3000);
            return;
        }

        DynamicObject matchObject = (DynamicObject)this.getModel().getEntryRowEntity(ENTRYENTITY1, matchRows[0]);
        String scanSerialNo = matchObject.getString("match_serial_no");
        // getBillId returns 0 when no bill id is cached, which skips the status check; otherwise a
        // bds_invoice row of this bill with this serial at status 3 blocks editing.
        if(getBillId() != 0l){
            String billId = getBillId().toString();
            QFilter billidFilter = new QFilter("billid", QCP.equals, Long.parseLong(billId));
            QFilter serialFilter = new QFilter("serial_no",QCP.equals,scanSerialNo);
            DynamicObject invoice = QueryServiceHelper.queryOne("bds_invoice", "id,match_status", new QFilter[]{billidFilter, serialFilter});
            // 已匹配的发票不能编辑
            if(invoice != null && "3".equals(invoice.getString("match_status"))){
                getView().showErrorNotification("已匹配的发票，不能编辑");
                return;
            }
        }
        HashMap<String, Object> customParam = new HashMap<>(1);
        customParam.put("serialNo", scanSerialNo);
        // The dialog's close comes back through closedCallBack with CALLBACK_SAVE_INVOICE, which
        // reads invoiceInfo from the returned data.
        ViewUtil.openDialog(this,customParam,"bds_edit_invoice",CALLBACK_SAVE_INVOICE);
    }

    /**
     * 发票删除
     */
    private void showDeleteInvoiceConfirm(){
        // Checks the selection before asking; the user's answer arrives later in confirmCallBack
        // under CALLBACK_DEL_INVOICE.
        int[] matchRows = ((CardEntry)this.getControl(ENTRYENTITY1)).getSelectRows();
        if (matchRows.length == 0) {
            this.getView().showTipNotification("请先选中需要删除的发票信息行", 3000);
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_DEL_INVOICE, this);
        this.getView().showConfirm("删除后不可恢复,确认删除？", MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /**
     * 发票删除
     */
    private void deleteInvoice(MessageBoxClosedEvent evt){
        // Repeats the routing check of confirmCallBack, so this overload acts only on the delete
        // confirm.
        String callBackId = evt.getCallBackId();
        if (!StringUtils.equals(CALLBACK_DEL_INVOICE, callBackId)) {
            return;
        }
        String resultValue = evt.getResultValue();
        // Only an explicit No cancels; the selection is read again after the box closes and must
        // still be present.
        if ("No".equals(resultValue)) {
            return;
        }

        int[] matchRows = ((CardEntry)this.getControl(ENTRYENTITY1)).getSelectRows();
        if (matchRows.length == 0) {
            this.getView().showTipNotification("请先选中需要删除的发票信息行", 3000);
            return;
        }

        DynamicObject matchObject = (DynamicObject)this.getModel().getEntryRowEntity(ENTRYENTITY1, matchRows[0]);
        String scanSerialNo = matchObject.getString("match_serial_no");
        String billId = getBillId().toString();
        // The String overload does the database work and returns a ResultContant object whose
        // data.delFileFlag is 1 when the whole scanned file was removed as well.
        JSONObject result = this.deleteInvoice(billId, scanSerialNo);
        if (ResultContant.isSuccess(result)){
            this.getView().showSuccessNotification("删除发票成功", 3000);
            JSONObject data = result.getJSONObject("data");

            //删除双方影像
            int matchIndex = getModel().getEntryCurrentRowIndex(MATCHIMAGEENTITY);
            if("1".equals(data.getString("delFileFlag"))) {
                this.getModel().deleteEntryRow(MATCHIMAGEENTITY,matchIndex);
                this.getModel().deleteEntryRow(ENTRYENTITY1, matchRows[0]);
            } else {
                this.getModel().deleteEntryRow(ENTRYENTITY1, matchRows[0]);
            }

            //修改缓存
            removeCacheForBdsInvoice(scanSerialNo);
        } else {
            this.getView().showErrorNotification("删除失败，" + result.getString("description"));
        }
    }

    /**
     * 删除未匹配的扫描发票，文件中仅剩该发票时一并删除文件
     * @param billId
     * @param scanSerialNo
     * @return
     */
    private JSONObject deleteInvoice(String billId, String scanSerialNo){
        // Runs in this order: find the bds_invoice with this serial among this bill's invoice
        // files; refuse when missing or at status 3; delete the file when it holds only this
        // invoice and recount the bill's images; delete the invoice; refresh the bill's handle
        // status. Codes 0000 and 0001 come from ResultContant.
        String delFileFlag = "0";
        logger.info("【影像管理】删除未匹配发票{} {}", billId, scanSerialNo);
        //删除发票
        QFilter billIdFilter = new QFilter("fileid", QCP.in, getInvoiceFileId(Long.parseLong(billId)));
        QFilter serialNoFilter = new QFilter("serial_no",QCP.equals,scanSerialNo);
        DynamicObject scanInvoice = BusinessDataServiceHelper.loadSingle("bds_invoice", MetadataUtil.getFields("bds_invoice"), new QFilter[]{billIdFilter, serialNoFilter});
        if (scanInvoice == null){
            return ResultContant.createJSONObject("0001","没有待删除的发票");
        }
        if ("3".equals(scanInvoice.getString("match_status"))){
            return ResultContant.createJSONObject("0001","已匹配的发票，不能删除");
        }

        //判断文件中是否都是这一张发票，是才删除
        long fileid = scanInvoice.getLong("fileid");
        QFilter fileidFilter = new QFilter("fileid", QCP.equals, fileid);
        // Counts invoices in the same file, still limited to this bill's invoice files; exactly
        // one means the invoice being deleted is the last in it.
        DynamicObjectCollection billColl = QueryServiceHelper.query("bds_invoice", "id", new QFilter[]{fileidFilter, billIdFilter});
        if (billColl != null && billColl.size() == 1) {
            DeleteServiceHelper.delete("bds_file", new QFilter[]{new QFilter("id", QCP.equals, fileid)});
            delFileFlag = "1";
            RecognitionService.updateImageCount(Long.parseLong(billId));
        }

        DeleteServiceHelper.delete("bds_invoice", new QFilter[]{new QFilter("id", QCP.equals, scanInvoice.getLong("id"))});
        //更新状态
        MatchService.updateImageHandleStatus(Long.parseLong(billId), true);
        JSONObject data = new JSONObject();
        data.put("delFileFlag", delFileFlag);
        return ResultContant.createJSONObject("0000","成功", data);
    }

    /**
     * 匹配成功后,界面是否解除匹配逻辑
     */
    private void reliveMatch() {
        // Needs a selected bill card and scan card; their serials go to
        // MatchService.updateMatchStatus with the arguments 2,1,0 (conformMatch passes 3,1,1). On
        // success both cards leave the grids and reliveSwitchAnotherOne adjusts the cached URL
        // lists.
        int[] billRows = ((CardEntry)this.getControl(ENTRYENTITY)).getSelectRows();
        int[] matchRows = ((CardEntry)this.getControl(ENTRYENTITY1)).getSelectRows();
        if (billRows.length != 0 && matchRows.length != 0) {
            DynamicObject billObject = (DynamicObject)this.getModel().getEntryRowEntity(ENTRYENTITY, billRows[0]);
            DynamicObject matchObject = (DynamicObject)this.getModel().getEntryRowEntity(ENTRYENTITY1, matchRows[0]);
            String billSerialNo = billObject.getString("serial_no");
            String matchSerialNo = matchObject.getString("match_serial_no");
            String billId = this.getPageCache().get(this.getView().getPageId() + "billId");
            JSONObject result = MatchService.updateMatchStatus(Long.valueOf(billId), billSerialNo, matchSerialNo, "2", "1", "0", false);
            if (ResultContant.isSuccess(result)) {
                this.getView().showSuccessNotification("解除匹配成功", 3000);
                this.getModel().deleteEntryRow(ENTRYENTITY, billRows[0]);
                this.getModel().deleteEntryRow(ENTRYENTITY1, matchRows[0]);
                this.reliveSwitchAnotherOne();
            } else {
                this.getView().showErrorNotification(result.getString("description"));
            }
        } else {
            this.getView().showTipNotification("请先选中需要解除匹配的发票信息行", 3000);
        }
    }

    /**
     * 更新待匹配
     */
    private void editMatch() {
        // Called after an edited invoice went through auto match: finds the bill invoice of this
        // bill whose bds_serial_no is the selected card's serial and, when found, removes both
        // cards before editSwitchAnotherOne updates the caches.
        String matchnone = this.getPageCache().get("matchnone");
        int[] matchRows = ((CardEntry)this.getControl(ENTRYENTITY1)).getSelectRows();
        // matchnone=1, set when no scan image is left, blocks this just as a missing selection
        // does.
        if (matchRows.length != 0 && !"1".equals(matchnone)) {
            DynamicObject matchObject = (DynamicObject)this.getModel().getEntryRowEntity(ENTRYENTITY1, matchRows[0]);
            String matchSerialNo = matchObject.getString("match_serial_no");
            String billId = this.getPageCache().get(this.getView().getPageId() + "billId");

            String fields = MetadataUtil.getFields(RIM_INVOICE);
            QFilter seriaNoFilter = new QFilter("bds_serial_no", QCP.equals, matchSerialNo);
            QFilter idFilter = new QFilter("billid", QCP.equals, Long.parseLong(billId));

            DynamicObject billInvoice = QueryServiceHelper.queryOne(RIM_INVOICE, fields, new QFilter[]{seriaNoFilter, idFilter});
            if (null != billInvoice) {
                String serialNo = billInvoice.getString("serial_no");
                int num = this.getModel().getEntryRowCount(ENTRYENTITY);
                this.getModel().deleteEntryRow(ENTRYENTITY1, matchRows[0]);
                // Removes only the first bill card with that serial; breaking right after the
                // delete keeps the loop from reading shifted indices.
                for (int i = 0; i < num; i++) {
                    DynamicObject billObject = (DynamicObject)getModel().getEntryRowEntity(ENTRYENTITY, i);
                    if (billObject.getString("serial_no").equals(serialNo)) {
                        this.getModel().deleteEntryRow(ENTRYENTITY, i);
                        break;
                    }
                }
            }
            this.editSwitchAnotherOne(null);
            // When the bill's handle_status is now 7, offers the ERP push with the same confirm
            // box used after a manual match.
            if (this.allMatchSuccess()) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID, this);
                String confirmTip = "当前单据所有发票均已签收成功，是否立即提交ERP？如你还需核对数据，请点击取消";
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        } else {
            this.getView().showTipNotification("请先选中需要匹配的发票信息行", 3000);
        }
    }

    /**
     * 解除匹配后判断是否自动切换到下一个匹配
     */
    private void reliveSwitchAnotherOne() {
        // After a release, moves the current scan image URL from bdsMatchedUrls to
        // bdsUnMatchedUrls; a cache entry that is absent is left untouched, while an empty list is
        // still updated.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        JSONArray billImageArray = getImageArr("billImages", Boolean.FALSE);
        JSONArray matchImageArray = getImageArr("matchImages", Boolean.FALSE);

        int matchIndex = getModel().getEntryCurrentRowIndex(MATCHIMAGEENTITY);
        DynamicObject bdsRowEntity = this.getModel().getEntryRowEntity(MATCHIMAGEENTITY, matchIndex);
        if (bdsRowEntity != null) {
            String snapshot_url = bdsRowEntity.getString("match_snapshot_url");
            String bdsUnMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "bdsUnMatchedUrls");
            if (StringUtils.isNotEmpty(bdsUnMatchedUrls)) {
                JSONArray bdsUnMatchedArray = JSONArray.parseArray(bdsUnMatchedUrls);
                bdsUnMatchedArray.add(snapshot_url);
                this.getPageCache().put(this.getView().getPageId() + "bdsUnMatchedUrls", bdsUnMatchedArray.toJSONString());
            }
            String bdsMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "bdsMatchedUrls");
            if (StringUtils.isNotEmpty(bdsMatchedUrls)) {
                JSONArray bdsMatchedArray = JSONArray.parseArray(bdsMatchedUrls);
                bdsMatchedArray.remove(snapshot_url);
                this.getPageCache().put(this.getView().getPageId() + "bdsMatchedUrls", bdsMatchedArray.toJSONString());
            }
        }
        // When no bill card remains for the current bill image, that image moves to
        // billUnMatchedUrls too; with no matched bill image left the view switches to unmatched,
        // otherwise the matched view is rebuilt. While bill cards remain, the first one is
        // selected.
        if (CollectionUtils.isEmpty(entryEntity)) {
            int billIndex = this.getModel().getEntryCurrentRowIndex(BILLIMAGEENTITY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(BILLIMAGEENTITY, billIndex);
            if(entryRowEntity != null) {
                
                String snapshot_url = entryRowEntity.getString("snapshot_url");
                String billUnMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "billUnMatchedUrls");
                if (StringUtils.isNotEmpty(billUnMatchedUrls)) {
                    JSONArray billUnMatchedArray = JSONArray.parseArray(billUnMatchedUrls);
                    billUnMatchedArray.add(snapshot_url);
                    this.getPageCache().put(this.getView().getPageId() + "billUnMatchedUrls", billUnMatchedArray.toJSONString());
                }
                String billMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "billMatchedUrls");
                if (StringUtils.isNotEmpty(billMatchedUrls)) {
                    JSONArray billMatchedArray = JSONArray.parseArray(billMatchedUrls);
                    // distinct comes before remove because List.remove drops only the first
                    // occurrence and conformSwitchAnotherOne appends URLs without checking for
                    // duplicates.
                    billMatchedArray = (JSONArray) billMatchedArray.stream().distinct().collect(Collectors.toCollection(JSONArray::new));
                    billMatchedArray.remove(snapshot_url);
                    this.getPageCache().put(this.getView().getPageId() + "billMatchedUrls", billMatchedArray.toJSONString());
                    if (billMatchedArray.size() == 0) {
                        this.getModel().deleteEntryData(BILLIMAGEENTITY);
                        this.getModel().deleteEntryData(MATCHIMAGEENTITY);
                        this.getModel().setValue("radiogroup", "2");
                    } else {
                        this.getModel().deleteEntryData(BILLIMAGEENTITY);
                        this.getModel().deleteEntryData(MATCHIMAGEENTITY);
                        showMatchedList(billImageArray, matchImageArray);
                    }
                }
            }
        } else {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            entryGrid.selectRows(0);
        }
    }

    /**
     * 根据发票信息进行匹配逻辑
     */
    private void conformMatch() {
        // Passes the selected bill and scan serials to MatchService.updateMatchStatus with 3,1,1;
        // on success both cards are removed, then conformSwitchAnotherOne updates the caches and
        // may move on, and finally the ERP prompt is offered when handle_status is 7.
        String matchnone = this.getPageCache().get("matchnone");
        int[] billRows = ((CardEntry)this.getControl(ENTRYENTITY)).getSelectRows();
        int[] matchRows = ((CardEntry)this.getControl(ENTRYENTITY1)).getSelectRows();
        if (billRows.length != 0 && matchRows.length != 0 && !"1".equals(matchnone)) {
            DynamicObject billObject = (DynamicObject)this.getModel().getEntryRowEntity(ENTRYENTITY, billRows[0]);
            DynamicObject matchObject = (DynamicObject)this.getModel().getEntryRowEntity(ENTRYENTITY1, matchRows[0]);
            String billSerialNo = billObject.getString("serial_no");
            String matchSerialNo = matchObject.getString("match_serial_no");
            String billId = this.getPageCache().get(this.getView().getPageId() + "billId");
            JSONObject result = MatchService.updateMatchStatus(Long.valueOf(billId), billSerialNo, matchSerialNo, "3", "1", "1", false);
            if (ResultContant.isSuccess(result)) {
                this.getView().showSuccessNotification("匹配成功", 3000);
                this.getModel().deleteEntryRow(ENTRYENTITY, billRows[0]);
                this.getModel().deleteEntryRow(ENTRYENTITY1, matchRows[0]);

                // Must run after the two cards are removed, because it decides by whether either
                // card list is now empty.
                this.conformSwitchAnotherOne();
                if (this.allMatchSuccess()) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID, this);
                    String confirmTip = "当前单据所有发票均已签收成功，是否立即提交ERP？如你还需核对数据，请点击取消";
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
            } else {
                this.getView().showErrorNotification(result.getString("description"));
            }
        } else {
            this.getView().showTipNotification("请先选中需要匹配的发票信息行", 3000);
        }
    }

    /**
     * 确认推送到erp
     */
    private void confirmPushErp() {
        // Entry point of the erp_push operation: the confirm box is shown only when handle_status
        // is 7, otherwise a tip explains the bill is not fully matched.
        if (this.allMatchSuccess()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID, this);
            String confirmTip = "当前单据所有发票均已签收成功，是否立即提交ERP？如你还需核对数据，请点击取消";
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else {
            this.getView().showTipNotification("单据未完全匹配成功，不能提交erp", 3000);
        }
    }

    /**
     * 判断单据内所有发票是否已全匹配
     *
     * @return
     */
    private boolean allMatchSuccess() {
        // Reloads the bill each call; true only for handle_status 7, false for a missing bill or
        // empty status.
        DynamicObject billInfo = getBillInfoById();
        if (null == billInfo || StringUtils.isEmpty(billInfo.getString("handle_status"))) {
            return false;
        }
        if (billInfo.getString("handle_status").equals("7")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isPushErp() {
        // True when the bill's image_status is reported as pushed by BdsBillStatusEnum; false for
        // a missing bill or empty status.
        DynamicObject billInfo = getBillInfoById();
        if (null == billInfo || StringUtils.isEmpty(billInfo.getString("image_status"))) {
            return false;
        }
        return BdsBillStatusEnum.isPushErp(billInfo.getString("image_status"));
    }

    /**
     * 根据影像id获取影像资源
     *
     * @return DynamicObject
     */
    private DynamicObject getBillInfoById() {
        // Loads the full bds_bill by the cached id string; returns null when no id is cached, so
        // every caller checks for null.
        String billId = getPageCache().get(getView().getPageId() + "billId");
        if (StringUtils.isEmpty(billId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        // Calls super first; only the edit dialog's action id is handled, other dialogs close
        // without effect here.
        super.closedCallBack(e);
        if (StringUtils.equals(e.getActionId(), CALLBACK_SAVE_INVOICE)) {
            saveEditInvoice(e);
            return;
        }
    }

    /**
     * 确认框回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The delete confirm is routed first; any other callback except the push confirm is
        // ignored.
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_DEL_INVOICE)) {
            deleteInvoice(messageBoxClosedEvent);
            return;
        }
        if (!StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACKID)) {
            return;
        }
        //若点击确定则进行推送
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 推送状态到影像平台，更新影像状态并插入操作日志
            DynamicObject billInfo = getBillInfoById();
            if (null == billInfo) {
                return;
            }
            String imageNo = billInfo.getString("image_no");
            String prevStatus = billInfo.getString("image_status");
            Map<String, Object> param = new HashMap<>(8);
            param.put("imageNo", imageNo);
            logger.info("MatchDetailPlugin confirmCallBack pushStatusToImagePlatform imageNo={}", param.get("imageNo"));
            // pushStatusToImagePlatform returns the status that is then saved on the bill and
            // written to the operation log.
            String currentImageStatus = ImagePlatformHelper.pushStatusToImagePlatform(param, prevStatus);
            String operateType = "push_erp";
            billInfo.set("image_status", currentImageStatus);
            logger.info("MatchDetailPlugin 更新状态,影像{},imageStatus:{}", imageNo, currentImageStatus);
            SaveServiceHelper.save(new DynamicObject[]{billInfo});
            BillLogService service = new BillLogService();
            service.insertOprateLog(billInfo.getLong("id"), operateType, currentImageStatus, prevStatus);
            // This form is closed, the parent view is asked to run its refresh operation, and
            // sendFormAction delivers that action to the parent.
            this.getView().close();
            IFormView parentView = this.getView().getParentView();
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        } else {
            getView().setVisible(Boolean.TRUE, "relive_btn");
        }

    }

    /**
     * 发票编辑 callback 回调保存
     * @param e
     */
    private void saveEditInvoice(ClosedCallBackEvent e){
        // Applies the edited invoice to the selected card, patches the cached bdsInvoiceInfoMap,
        // reruns auto match for the bill and then editMatch; returns quietly when the dialog
        // returned no data or no invoiceInfo.
        String callBackId = e.getActionId();
        if (!StringUtils.equals(CALLBACK_SAVE_INVOICE, callBackId)) {
            return;
        }

        int[] matchRows = ((CardEntry)this.getControl(ENTRYENTITY1)).getSelectRows();
        if (matchRows.length == 0) {
            this.getView().showTipNotification("请先选中需要编辑的发票信息行", 3000);
            return;
        }

        Map<String, Object> returnData = (Map)e.getReturnData();
        if (returnData == null) {
            return;
        }
        DynamicObject invoiceInfo = (DynamicObject)returnData.get("invoiceInfo");
        if (invoiceInfo == null) {
            return;
        }

        // Serialized into the page cache because editCacheData, reached a few lines below through
        // editCacheForBdsInvoice, reads it back from there.
        String editinvoice = SerializationUtils.toJsonString(invoiceInfo);
        getPageCache().put(getView().getPageId() + "editInvoice", editinvoice);

        int row = matchRows[0];
        InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceInfo.getLong("invoice_type"));
        if (typeEnum != null) {
            this.getModel().setValue("match_invoice_type", typeEnum.getName(), row);
        }
        this.getModel().setValue("match_invoice_code", invoiceInfo.get("invoice_code"), row);
        this.getModel().setValue("match_invoice_no", invoiceInfo.get("invoice_no"), row);
        this.getModel().setValue("match_total_amount", invoiceInfo.get("total_amount"), row);

        DynamicObject matchObject = (DynamicObject)this.getModel().getEntryRowEntity(ENTRYENTITY1, matchRows[0]);
        String scanSerialNo = matchObject.getString("match_serial_no");
        editCacheForBdsInvoice(scanSerialNo);
        String billId = getPageCache().get(getView().getPageId() + "billId");
        // autoMatch may pair the edited invoice; editMatch then checks whether the selected card
        // now has a bill partner and removes the pair if so.
        MatchService.autoMatch(Long.parseLong(billId), false);
        editMatch();
    }

    /**
     * 确认匹配后电票是否切换至下一组匹配
     */
    private void conformSwitchAnotherOne() {
        // freshflag records that the unmatched view must be rebuilt, which happens once at the end
        // after both sides are processed.
        boolean freshflag = false;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObjectCollection bdsEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);
        JSONArray billImageArray = getImageArr("billImages", Boolean.FALSE);
        JSONArray matchImageArray = getImageArr("matchImages", Boolean.FALSE);

        //设置普票影像的缓存数据
        int billIndex = this.getModel().getEntryCurrentRowIndex(BILLIMAGEENTITY);
        DynamicObject billEntryRowEntity = this.getModel().getEntryRowEntity(BILLIMAGEENTITY, billIndex);
        if (billEntryRowEntity != null) {
            String snapshot_url = billEntryRowEntity.getString("snapshot_url");
            String billMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "billMatchedUrls");
            if (StringUtils.isNotEmpty(billMatchedUrls)) {
                JSONArray billMatchedArray = JSONArray.parseArray(billMatchedUrls);
                billMatchedArray.add(snapshot_url);
                this.getPageCache().put(this.getView().getPageId() + "billMatchedUrls", billMatchedArray.toJSONString());
            }
            if (CollectionUtils.isEmpty(entryEntity)) {
                String billUnMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "billUnMatchedUrls");
                if (StringUtils.isNotEmpty(billUnMatchedUrls)) {
                    JSONArray billUnMatchedArray = JSONArray.parseArray(billUnMatchedUrls);
                    billUnMatchedArray.remove(snapshot_url);
                    this.getPageCache().put(this.getView().getPageId() + "billUnMatchedUrls", billUnMatchedArray.toJSONString());
                    // No unmatched bill image left: the all-success panel and finish button
                    // appear, and allsuccessflexshow=1 tells the scan side below which placeholder
                    // to show.
                    if (billUnMatchedArray.size() == 0) {
                        this.getPageCache().put(this.getView().getPageId() + "allsuccessflexshow", "1");
                        this.getView().setVisible(Boolean.TRUE, "allsuccessflex");
                        this.getView().setVisible(Boolean.TRUE, "finish_btn");
                        this.getView().setVisible(Boolean.FALSE, "conform_btn");
                        this.getView().setVisible(Boolean.TRUE, "relive_btn");
                        this.getView().setVisible(Boolean.FALSE, "businessflex");
                    } else {
                        this.getPageCache().remove(this.getView().getPageId() + "allsuccessflexshow");
                        this.getView().setVisible(Boolean.FALSE, "allsuccessflex1");
                        freshflag = true;
                    }
                }
            } else {
                // Bill cards remain for this image: the first one is selected for the next match.
                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                entryGrid.selectRows(0);
            }
        }
        //设置发票影像的缓存数据
        int matchIndex = this.getModel().getEntryCurrentRowIndex(MATCHIMAGEENTITY);
        // Same bookkeeping for the current scan image against bdsMatchedUrls and bdsUnMatchedUrls.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MATCHIMAGEENTITY, matchIndex);
        if (entryRowEntity != null) {
            String snapshot_url = entryRowEntity.getString("match_snapshot_url");
            String bdsMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "bdsMatchedUrls");
            if (StringUtils.isNotEmpty(bdsMatchedUrls)) {
                JSONArray bdsMatchedArray = JSONArray.parseArray(bdsMatchedUrls);
                bdsMatchedArray.add(snapshot_url);
                this.getPageCache().put(this.getView().getPageId() + "bdsMatchedUrls", bdsMatchedArray.toJSONString());
            }
            if (CollectionUtils.isEmpty(bdsEntryEntity)) {
                String bdsUnMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "bdsUnMatchedUrls");
                if (StringUtils.isNotEmpty(bdsUnMatchedUrls)) {
                    JSONArray bdsUnMatchedArray = JSONArray.parseArray(bdsUnMatchedUrls);
                    bdsUnMatchedArray.remove(snapshot_url);
                    this.getPageCache().put(this.getView().getPageId() + "bdsUnMatchedUrls", bdsUnMatchedArray.toJSONString());
                    // Scan side exhausted: the scan area is hidden and placeholder 1 shown when
                    // the bill side also finished, otherwise placeholder 2.
                    if (bdsUnMatchedArray.size() == 0) {
                        this.getView().setVisible(Boolean.FALSE, "businessflex1");
                        String showCache = getPageCache().get(getView().getPageId() + "allsuccessflexshow");
                        if (StringUtils.isNotEmpty(showCache)){
                            this.getView().setVisible(Boolean.TRUE, "allsuccessflex1");
                            this.getView().setVisible(Boolean.FALSE, "allsuccessflex2");
                        } else {
                            this.getView().setVisible(Boolean.TRUE, "allsuccessflex2");
                            this.getView().setVisible(Boolean.FALSE, "allsuccessflex1");
                        }
                    } else {
                        // Other scan images remain unmatched, so the unmatched view is rebuilt at
                        // the end.
                        this.getModel().deleteEntryData(BILLIMAGEENTITY);
                        this.getModel().deleteEntryData(MATCHIMAGEENTITY);
                        freshflag = true;
                    }
                }
            } else {
                EntryGrid entryGrid = this.getControl(ENTRYENTITY1);
                entryGrid.selectRows(0);
            }
        }
        // The rebuild reuses the parameter arrays; showUnMatchedList narrows them with the cache
        // lists just updated.
        if (freshflag){
            this.getView().showSuccessNotification("已为您自动切换至下一张需要匹配的发票",2000);
            logger.info("确认匹配后的刷新");
            this.getModel().deleteEntryData(BILLIMAGEENTITY);
            this.getModel().deleteEntryData(MATCHIMAGEENTITY);
            showUnMatchedList(billImageArray,matchImageArray);
        }
    }

    /**
     * 编辑发票后判断是否自动切换到下一个匹配
     */
    private void editSwitchAnotherOne(String fileid) {
        // Unlike conformSwitchAnotherOne this works per file rather than per card: every image row
        // is tied to a file record by URL, and that file's invoices are checked in the database.
        boolean freshflag = false;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObjectCollection bdsEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);

        JSONArray billImageArray = getImageArr("billImages", Boolean.FALSE);
        JSONArray matchImageArray = getImageArr("matchImages", Boolean.FALSE);

        // 根据billid从附件表获取普票的附件id集合
        String billId = getPageCache().get(getView().getPageId() + "billId");
        // Needs a cached bill id; the same filter is reused below for the bds_file query.
        QFilter BillIdFilter = new QFilter("billid", QCP.equals, Long.parseLong(billId));
        String fields = MetadataUtil.getFields("bds_bill_file");
        DynamicObjectCollection files = QueryServiceHelper.query("bds_bill_file", fields, new QFilter[]{BillIdFilter});

        //普票
        int num = this.getModel().getEntryRowCount(BILLIMAGEENTITY);
        for(int i = 0; i < num; ++i) {
            String fileId = null;
            DynamicObject billEntryRowEntity = this.getModel().getEntryRowEntity(BILLIMAGEENTITY, i);
            if (billEntryRowEntity != null) {
                String nowSnapshotUrl = billEntryRowEntity.getString("snapshot_url");
                for(DynamicObject billFile : files) {
                    // A row belongs to the first file whose snapshot_url is contained in the row's
                    // URL; rows with no such file are skipped.
                    if(nowSnapshotUrl.contains(billFile.getString("snapshot_url"))) {
                        fileId = billFile.getString("id");
                        break;
                    }
                }
                if(fileId!=null) {
                    //获取当前处理文件中是否有匹配发票
                    boolean hasMatchFlag = getHasMatchFlag(fileId, "bds_bill_invoice");
                    //如果有匹配发票则调整顺序为后面
                    String billMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "billMatchedUrls");
                    // A file holding any invoice at status 3 or 4 is moved, or appended, to the
                    // end of billMatchedUrls, keeping its URL once if it was listed once.
                    if (StringUtils.isNotEmpty(billMatchedUrls) && hasMatchFlag) {
                        JSONArray billMatchedArray = JSONArray.parseArray(billMatchedUrls);
                        billMatchedArray.remove(nowSnapshotUrl);
                        billMatchedArray.add(nowSnapshotUrl);
                        this.getPageCache().put(this.getView().getPageId() + "billMatchedUrls", billMatchedArray.toJSONString());
                    }

                    //根据fileId判断当前处理的文件是否已完全匹配
                    boolean flag = getAllMatchFlag(fileId, "bds_bill_invoice");
                    logger.info("当前处理文件fileid：{},是否有匹配文件：{}，是否完全匹配：{}",fileId,hasMatchFlag,flag);
                    if(flag) {
                        String billUnMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "billUnMatchedUrls");
                        if (StringUtils.isNotEmpty(billUnMatchedUrls)) {
                            JSONArray billUnMatchedArray = JSONArray.parseArray(billUnMatchedUrls);
                            //文件已经完全匹配则从未匹配中剔除
                            billUnMatchedArray.remove(nowSnapshotUrl);
                            this.getPageCache().put(this.getView().getPageId() + "billUnMatchedUrls", billUnMatchedArray.toJSONString());

                            if (billUnMatchedArray.size() == 0) {
                                this.getPageCache().put(this.getView().getPageId() + "allsuccessflexshow", "1");
                                this.getView().setVisible(Boolean.TRUE, "allsuccessflex");
                                this.getView().setVisible(Boolean.TRUE, "finish_btn");
                                this.getView().setVisible(Boolean.FALSE, "conform_btn");
                                this.getView().setVisible(Boolean.TRUE, "relive_btn");
                                this.getView().setVisible(Boolean.FALSE, "businessflex");
                            } else {
                                this.getPageCache().remove(this.getView().getPageId() + "allsuccessflexshow");
                                this.getView().setVisible(Boolean.FALSE, "allsuccessflex1");
                                freshflag = true;
                            }
                        }
                    } else {
                        // A file not fully matched selects the first bill card; the loop then
                        // continues with later rows.
                        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                        entryGrid.selectRows(0);
                    }
                }
            }
        }

        // 根据billid从附件表获取发票的附件id集合
        String bdsfields = MetadataUtil.getFields("bds_file");
        // Same steps for the scan images against this bill's bds_file rows, using bds_invoice
        // statuses.
        DynamicObjectCollection bdsFiles = QueryServiceHelper.query("bds_file", bdsfields, new QFilter[]{BillIdFilter});

        //发票
        num = this.getModel().getEntryRowCount(MATCHIMAGEENTITY);
        for(int i = 0; i < num; ++i) {
            String fileId = null;
            DynamicObject bdsEntryRowEntity = this.getModel().getEntryRowEntity(MATCHIMAGEENTITY, i);
            if (bdsEntryRowEntity != null) {
                String nowSnapshotUrl = bdsEntryRowEntity.getString("match_snapshot_url");
                for(DynamicObject billFile : bdsFiles) {
                    if(nowSnapshotUrl.contains(billFile.getString("snapshot_url"))) {
                        fileId = billFile.getString("id");
                        break;
                    }
                }
                if(fileId != null) {
                    //获取当前处理文件中是否有匹配发票
                    boolean hasMatchFlag = getHasMatchFlag(fileId, "bds_invoice");
                    //如果有匹配发票则调整顺序为后面
                    String bdsMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "bdsMatchedUrls");
                    if (StringUtils.isNotEmpty(bdsMatchedUrls) && hasMatchFlag) {
                        JSONArray bdsMatchedArray = JSONArray.parseArray(bdsMatchedUrls);
                        bdsMatchedArray.remove(nowSnapshotUrl);
                        bdsMatchedArray.add(nowSnapshotUrl);
                        this.getPageCache().put(this.getView().getPageId() + "bdsMatchedUrls", bdsMatchedArray.toJSONString());
                    }

                    //根据fileId判断当前处理的文件是否已完全匹配
                    boolean flag = getAllMatchFlag(fileId, "bds_invoice");
                    logger.info("当前处理文件fileid:{},是否有匹配发票:{}，是否完全匹配:{}",fileId,hasMatchFlag,flag);
                    if(flag) {
                        String bdsUnMatchedUrls = this.getPageCache().get(this.getView().getPageId() + "bdsUnMatchedUrls");
                        if (StringUtils.isNotEmpty(bdsUnMatchedUrls)) {
                            JSONArray bdsUnMatchedArray = JSONArray.parseArray(bdsUnMatchedUrls);
                            //文件已经完全匹配则从未匹配中剔除
                            bdsUnMatchedArray.remove(nowSnapshotUrl);
                            this.getPageCache().put(this.getView().getPageId() + "bdsUnMatchedUrls", bdsUnMatchedArray.toJSONString());

                            if (bdsUnMatchedArray.size() == 0) {
                                this.getView().setVisible(Boolean.FALSE, "businessflex1");
                                String showCache = getPageCache().get(getView().getPageId() + "allsuccessflexshow");
                                if (StringUtils.isNotEmpty(showCache)){
                                    this.getView().setVisible(Boolean.TRUE, "allsuccessflex1");
                                    this.getView().setVisible(Boolean.FALSE, "allsuccessflex2");
                                } else {
                                    this.getView().setVisible(Boolean.TRUE, "allsuccessflex2");
                                    this.getView().setVisible(Boolean.FALSE, "allsuccessflex1");
                                }
                            } else {
                                freshflag = true;
                            }
                        }
                    } else {
                        EntryGrid entryGrid = this.getControl(ENTRYENTITY1);
                        entryGrid.selectRows(0);
                    }
                }
            }
        }

        if (freshflag){
            this.getView().showSuccessNotification("已为您自动切换至下一张需要匹配的发票",2000);
            logger.info("确认匹配后的刷新");
            this.getModel().deleteEntryData(BILLIMAGEENTITY);
            this.getModel().deleteEntryData(MATCHIMAGEENTITY);
            showUnMatchedList(billImageArray,matchImageArray);
        }
    }

    /**
     * 根据发票fileId获取当前处理文件是否已全部匹配
     * @param fileid
     * @param resource
     * @return true已完全匹配;false未完全匹配
     */
    private boolean getAllMatchFlag(String fileid, String resource) {
        // Queries the given entity's invoices for this file and bill; true when every status is 3
        // or 4, which includes the case of no invoices at all.
        QFilter fileIdFilter = new QFilter("fileid", QCP.equals, Long.parseLong(fileid));
        String billId = this.getPageCache().get(this.getView().getPageId() + "billId");
        String fields = MetadataUtil.getFields(resource);
        QFilter billIdFilter = new QFilter("billid", QCP.equals, Long.parseLong(billId));
        DynamicObjectCollection invoices = QueryServiceHelper.query(resource, fields, new QFilter[]{fileIdFilter,billIdFilter});
        Iterator invoiceIterator = invoices.iterator();
        while(invoiceIterator.hasNext()) {
            DynamicObject invoice = (DynamicObject)invoiceIterator.next();
            String matchStatus = invoice.getString("match_status");
            if (!matchStatus.equals("3") && !matchStatus.equals("4")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据发票fileId获取当前处理文件中是否存在已匹配的发票
     * @param fileid
     * @param resource
     * @return true存在已匹配发票;false不存在
     */
    private boolean getHasMatchFlag(String fileid, String resource) {
        // True at the first invoice with status 3 or 4; false when none has it or the file has no
        // invoices.
        QFilter fileIdFilter = new QFilter("fileid", QCP.equals, Long.parseLong(fileid));
        String billId = this.getPageCache().get(this.getView().getPageId() + "billId");
        String fields = MetadataUtil.getFields(resource);
        QFilter billIdFilter = new QFilter("billid", QCP.equals, Long.parseLong(billId));
        DynamicObjectCollection invoices = QueryServiceHelper.query(resource, fields, new QFilter[]{fileIdFilter,billIdFilter});
        Iterator invoiceIterator = invoices.iterator();
        while(invoiceIterator.hasNext()) {
            DynamicObject invoice = (DynamicObject)invoiceIterator.next();
            String matchStatus = invoice.getString("match_status");
            if (!matchStatus.equals("3") && !matchStatus.equals("4")) {
            } else {
                return true;
            }
        }
        return false;
    }

    //行点击事件
    public void entryRowClick(RowClickEvent evt) {
        // Dispatches by grid: bill image rows rebuild the bill side, scan image rows rebuild the
        // scan cards, bill cards locate their partner, and scan cards show their region on the
        // scan image.
        CardEntry source = (CardEntry)evt.getSource();
        String entryKey = source.getEntryKey();
        if ("billimageentity".equals(entryKey)) {
            showScan();
            this.billImageEntityShow(null);
        } else if ("matchimageentity".equals(entryKey)) {
            //全部已匹配时不响应
            String radioGroup = (String)this.getModel().getValue("radiogroup");
            // In matched view scan image clicks are ignored, so the scan cards keep the list built
            // from the bill side.
            if ("1".equals(radioGroup)) {
                return;
            }

            // firstCreate steps: 1 becomes 2 on the first click without changing panels; at 2 each
            // click hides the tip and shows the scan image area; any other value removes the
            // "firstCreate" entry.
            String firstCreate = this.getPageCache().get(this.getView().getPageId()+"firstCreate");
            if ("1".equals(firstCreate)) {
                this.getPageCache().put(this.getView().getPageId()+"firstCreate", "2");
            } else if ("2".equals(firstCreate)) {
                this.getView().setVisible(Boolean.FALSE, "unmatchtips");
                this.getView().setVisible(Boolean.TRUE, "invoice_flex_show1","flexpanelap51");
            } else {
                this.getPageCache().remove("firstCreate");
            }
            // A null index makes matchImageEntityShow use the grid's own selection.
            this.matchImageEntityShow((Integer)null, true);
        } else if (ENTRYENTITY.equals(entryKey)) {
            this.choseMappingMatched();
        } else if (ENTRYENTITY1.equals(entryKey)) {
            this.markMatchImage();
        }
    }

    /**
     * 标记当前发票影像
     */
    private void markMatchImage() {
        // For each selected scan card, finds the image holding its serial and shows it with the
        // file's pixel and rotation plus the card's region, which makes showBigImage send the
        // markImage display flag.
        JSONArray matchImageArray = getImageArr("matchImages", Boolean.FALSE);
        String radioGroup = (String)this.getModel().getValue("radiogroup");
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY1);
        int[] selectRows = cardEntry.getSelectRows();
        for(int i = 0; i < selectRows.length; ++i) {
            String matchSerialNo = (String)this.getModel().getValue("match_serial_no", selectRows[i]);
            String matchRegion = (String) this.getModel().getValue("match_region", selectRows[i]);
            String fileid = (String) this.getModel().getValue("match_fileid", selectRows[i]);
            String url = this.getUrlBySerialNo(matchImageArray, matchSerialNo);
            Map<String, Object> fileInfo = getMatchFileInfo(fileid);
            fileInfo.put("region", matchRegion);
            this.showBigImage(url, "customcontrolap1", "#invoice_flex_show1", fileInfo);
            // In matched view also selects the scan image row whose URL equals the one shown.
            if (("1").equals(radioGroup)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MATCHIMAGEENTITY);
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    int index = 0;
                    for (DynamicObject object : entryEntity) {
                        String match_snapshot_url = object.getString("match_snapshot_url");
                        if (url.equals(match_snapshot_url)){
                            break;
                        }
                        index++;
                    }
                    EntryGrid entryGrid = this.getControl(MATCHIMAGEENTITY);
                    entryGrid.selectRows(index);
                }
            }
        }
    }

    /**
     * Returns pixel and rotateDeg of a bds_file, or an empty map when the id is empty or unknown;
     * the caller adds region to the same map.
     */
    private Map<String, Object> getMatchFileInfo(String fileid) {
        Map<String, Object> fileInfo = Maps.newHashMap();
        if (StringUtils.isEmpty(fileid)) { return fileInfo; }
        QFilter idFilter = new QFilter("id", QCP.equals, Long.valueOf(fileid));
        DynamicObject object = QueryServiceHelper.queryOne("bds_file", "pixel, rotation_angle", new QFilter[]{idFilter});
        if (object != null) {
            fileInfo.put("pixel", object.getString("pixel"));
            fileInfo.put("rotateDeg", object.getString("rotation_angle"));
        }
        return fileInfo;
    }

    /**
     * 票据发票行选中后显示影像并定位匹配的发票
     */
    private void choseMappingMatched() {
        // For each selected bill card, shows its image with rotation, pixel and region from
        // rim_invoice_file, then locates the partner: at status 3 in matched view, at status 1 in
        // unmatched view.
        String radioGroup = (String)this.getModel().getValue("radiogroup");
        JSONArray billImageArray = getImageArr("billImages", Boolean.FALSE);
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = cardEntry.getSelectRows();
        for(int i = 0; i < selectRows.length; ++i) {
            String serialNo = (String)this.getModel().getValue("serial_no", selectRows[i]);
            String url = this.getUrlBySerialNo(billImageArray, serialNo);
            Map<String, Object> fileInfo = this.getBillFileInfo(serialNo);
            this.showBigImage(url, "customcontrolap", "#invoice_flex_show", fileInfo);
            if (("1").equals(radioGroup)) {
                this.mappingMatchByBillSerial(serialNo);
            } else if ("2".equals(radioGroup)) {
                this.mappingMatchFailByBillSerial(serialNo);
            }
        }
    }

    /**
     * Same lookup as mappingMatchByBillSerial, but for bill invoices at status 1 and with no
     * return value.
     */
    private void mappingMatchFailByBillSerial(String serialNo) {
        if (StringUtils.isEmpty(serialNo)) { return; }
        String billId = getPageCache().get(getView().getPageId() + "billId");
        QFilter billIdFilter = new QFilter("billid", QCP.equals, Long.valueOf(billId));
        QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
        QFilter matchStatusFilter = new QFilter("match_status", QCP.equals, "1");
        DynamicObject billInvoice = QueryServiceHelper.queryOne(RIM_INVOICE, "bds_serial_no", new QFilter[]{serialFilter, matchStatusFilter, billIdFilter});
        if (null == billInvoice) { return; }

        String bdsSerialNo = billInvoice.getString("bds_serial_no");
        JSONArray matchImageArray = this.getImageArr("matchImages", Boolean.FALSE);
        String url = this.getUrlBySerialNo(matchImageArray, bdsSerialNo);
        if (StringUtils.isNotEmpty(url)) {
            getPageCache().put(getView().getPageId() + "currentMatchedSerialNo", bdsSerialNo);
            this.showCurrentImage("", url, false);
        }

        this.choseBdsInvoiceEntity(bdsSerialNo);
    }

    /**
     * Reads rotation, pixel and region of the rim_invoice_file with this serial; no serial or no
     * row gives an empty map, and showBigImage then uses its defaults.
     */
    private Map<String, Object> getBillFileInfo(String serialNo) {
        if (StringUtils.isEmpty(serialNo)) { return Maps.newHashMap(); }
        Map<String, Object> fileInfo = Maps.newHashMap();
        QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
        String fields = MetadataUtil.getFields("rim_invoice_file");
        DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", fields, new QFilter[]{serialFilter});
        if (object != null) {
            fileInfo.put("rotateDeg", object.getString("rotation_angle"));
            fileInfo.put("pixel", object.getString("pixel"));
            fileInfo.put("region", object.getString("region"));
            return fileInfo;
        } else {
            return Maps.newHashMap();
        }
    }

    /**
     * Finds the first image whose first value, turned into text, contains the serial and returns
     * its first key; an empty serial or no hit returns "".
     */
    private String getUrlBySerialNo(JSONArray imageArray, String serialNo) {
        if (StringUtils.isEmpty(serialNo)) { return "";}
        String url = "";
        JSONArray targetArray = imageArray.stream().filter(e -> {
            Optional<Object> first1 = ((JSONObject)e).values().stream().findFirst();
            return first1.filter(o -> {
                return (o + "").contains(serialNo);
            }).isPresent();
        }).collect(Collectors.toCollection(JSONArray::new));

        if (targetArray.size() > 0) {
            Optional<String> first = targetArray.getJSONObject(0).keySet().stream().findFirst();
            if (first.isPresent()) {
                url = (String)first.get();
            }
        }
        return url;
    }

    /**
     * 选中发票缓存对应的发票编辑GRID行号
     */
    private void matchImageEntityShow(Integer currentIndex, boolean isMixEntry) {
        // With an index only that row is shown; with null every selected row is. The image is
        // shown without file data, so no region marking, and isMixEntry also rebuilds the scan
        // cards from the cached map.
        CardEntry cardEntry = this.getView().getControl(MATCHIMAGEENTITY);
        int[] selectRows = new int[1];
        if (currentIndex == null) {
            selectRows = cardEntry.getSelectRows();
        } else {
            selectRows[0] = currentIndex;
        }
        String radioGroup = (String)this.getModel().getValue("radiogroup");
        for(int i = 0; i < selectRows.length; ++i) {
            String snapshot_url = (String)this.getModel().getValue("match_snapshot_url", selectRows[i]);
            this.showBigImage(snapshot_url, "customcontrolap1", "#invoice_flex_show1", Maps.newHashMap());
            if (isMixEntry) {
                this.mixMatchEntry(snapshot_url, radioGroup);
            }
        }
    }

    private void mixMatchEntry(String snapshot_url, String radioGroup) {
        // Rebuilds ENTRYENTITY1 from bdsInvoiceInfoMap for one image; nothing happens when the map
        // is not cached, and an unknown URL gives an empty card list.
        String bdsInvoiceInfoMapStr = getPageCache().get(getView().getPageId() + "bdsInvoiceInfoMap");
        JSONObject bdsInvoiceInfoMap = JSONObject.parseObject(bdsInvoiceInfoMapStr);
        if(bdsInvoiceInfoMap != null) {
            List<Map<String, Object>> bdsInvoiceInfoList = (List)bdsInvoiceInfoMap.getOrDefault(snapshot_url, new JSONArray());
            //编辑中匹配的发票集合
            this.getModel().deleteEntryData(ENTRYENTITY1);
            String billId = this.getPageCache().get(this.getView().getPageId() + "billId");
            //判断是否需要选中第一条
            boolean choseFirst = true;
            JSONArray invoiceArray = new JSONArray();
            Iterator invoiceIterator = bdsInvoiceInfoList.iterator();

            while(invoiceIterator.hasNext()) {
                Map<String, Object> stringObjectMap = (Map)invoiceIterator.next();
                JSONObject invoiceInfo = JSONObject.parseObject(JSONObject.toJSONString(stringObjectMap));
                invoiceArray.add(invoiceInfo);
            }
            // Statuses are re-read from bds_bill_invoice so the cards reflect matches made since
            // the cache was built.
            JSONArray freshArray = this.freshMatchStatus(billId, invoiceArray, "match");

            //选中普票发票匹配的发票
            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
            // Finds the partner at status 1 of the selected bill card so its scan card can be
            // preselected.
            int[] selectRows = cardEntry.getSelectRows();
            String bds_serial_no = "";
            if (selectRows.length > 0) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows[0]);
                logger.info("影像匹配，当前选中行:" + selectRows[0]);
                if(entryRowEntity != null) {
                    String serial_no = entryRowEntity.getString("serial_no");
                    QFilter billIdFilter = new QFilter("billid", QCP.equals, Long.valueOf(billId));
                    QFilter serialFilter = new QFilter("serial_no", QCP.equals, serial_no);
                    QFilter matchStatusFilter = new QFilter("match_status", QCP.equals, "1");

                    DynamicObject billInvoice = QueryServiceHelper.queryOne(RIM_INVOICE, "bds_serial_no", new QFilter[]{serialFilter, matchStatusFilter, billIdFilter});
                    if (null != billInvoice) {
                        bds_serial_no = billInvoice.getString("bds_serial_no");
                    }
                }
            }

            for(int i = 0; i < freshArray.size(); ++i) {
                JSONObject invoiceInfo = freshArray.getJSONObject(i);
                String matchStatus = invoiceInfo.getString("match_status");
                // Matched view keeps only status 3, unmatched view only statuses other than 3, any
                // other radio value keeps all. E.g. cards with statuses [3,1] give one card in
                // each view, a different one each time.
                if (!("1".equals(radioGroup)) || "3".equals(matchStatus)) {
                    if (!("2".equals(radioGroup)) || !"3".equals(matchStatus)) {
                        int row = this.getModel().createNewEntryRow(ENTRYENTITY1);
                        InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceInfo.getLong("invoice_type"));
                        if (typeEnum != null) {
                            this.getModel().setValue("match_invoice_type", typeEnum.getName(), row);
                        }
                        this.getModel().setValue("match_invoice_code", invoiceInfo.get("invoice_code"), row);
                        this.getModel().setValue("match_invoice_no", invoiceInfo.get("invoice_no"), row);
                        this.getModel().setValue("match_total_amount", invoiceInfo.get("total_amount"), row);
                        this.getModel().setValue("match_serial_no", invoiceInfo.get("serial_no"), row);
                        this.getModel().setValue("bds_match_status", invoiceInfo.get("match_status"), row);
                        this.getModel().setValue("match_region", invoiceInfo.get("region"), row);
                        this.getModel().setValue("match_fileid", invoiceInfo.get("fileid"), row);
                        this.showHideMatchIcon(ENTRYENTITY1, invoiceInfo.getString("match_status"), row);
                        // Preselection order: the bill card's partner when one was found,
                        // otherwise matchSerialNo from the params; choseFirst stays true when
                        // neither hits, and row 0 is selected.
                        if (StringUtils.isNotEmpty(bds_serial_no)) {
                            if (bds_serial_no.equals(invoiceInfo.get("serial_no"))) {
                                choseFirst = false;
                                EntryGrid entryGrid = this.getControl(ENTRYENTITY1);
                                entryGrid.selectRows(row);
                            }
                        } else {
                            Map<String, Object> customParams = selfCustomParams();
                            String matchSerialNo = (String)customParams.get("matchSerialNo");
                            if(StringUtils.isNotEmpty(matchSerialNo)) {
                                if (invoiceInfo.get("serial_no").equals(matchSerialNo)) {
                                    choseFirst = false;
                                    EntryGrid entryGrid = this.getControl(ENTRYENTITY1);
                                    entryGrid.selectRows(row);
                                }
                            }
                        }
                    }
                }
            }

            if (choseFirst) {
                EntryGrid entryGrid = this.getControl(ENTRYENTITY1);
                entryGrid.selectRows(0);
            }
            //选中缓存中已匹配的发票
            String bdsSerialNo = getPageCache().get(getView().getPageId() + "currentMatchedSerialNo");
            if (!StringUtils.isEmpty(bdsSerialNo) && "1".equals(radioGroup)) {
                int currentIndex = 0;
                boolean isFind = false;
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY1);
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    for (DynamicObject object : entryEntity) {
                        if (bdsSerialNo.equals(object.getString("match_serial_no"))) {
                            isFind = true;
                            break;
                        }

                        ++currentIndex;
                    }
                }

                if (!isFind) {
                    currentIndex = 0;
                }

                EntryGrid entryGrid = this.getControl(ENTRYENTITY1);
                entryGrid.selectRows(currentIndex);
            }

        }
    }

    private void billImageEntityShow(Integer currentIndex) {
        // Shows each chosen bill image and rebuilds its cards; in matched view also rebuilds the
        // scan cards from the bill cards' serials and locates the partner of billSerialNo from the
        // params, or of the first card when that is empty.
        String radioGroup = (String)this.getModel().getValue("radiogroup");
        CardEntry cardEntry = this.getView().getControl(BILLIMAGEENTITY);
        int[] selectRows = new int[1];
        if (currentIndex == null) {
            selectRows = cardEntry.getSelectRows();
        } else {
            selectRows[0] = currentIndex;
        }
        for(int i = 0; i < selectRows.length; ++i) {
            String snapshot_url = (String)this.getModel().getValue("snapshot_url", selectRows[i]);
            this.showBigImage(snapshot_url, "customcontrolap", "#invoice_flex_show", Maps.newHashMap());
            this.mixBillEntry(snapshot_url, radioGroup);
            if (("1").equals(radioGroup)) {
                Map<String, Object> customParams = this.selfCustomParams();
                // Reads the cards mixBillEntry has just built; an empty list skips the scan side
                // entirely.
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    List<String> serialNoList = entryEntity.stream().map((m) -> {
                        return m.getString("serial_no");
                    }).collect(Collectors.toList());
                    this.makeBdsEntityBySerialNo((JSONArray)null, serialNoList);
                    String billSerialNo = (String)customParams.get("billSerialNo");
                    String firstSerialNo;
                    if (StringUtils.isEmpty(billSerialNo)) {
                        firstSerialNo = serialNoList.get(0);
                    } else {
                        firstSerialNo = billSerialNo;
                    }
                    this.mappingMatchByBillSerial(firstSerialNo);
                }
            }
        }
    }

    /**
     * 根据票据影像刷新票据发票列表
     */
    private void mixBillEntry(String snapshot_url, String radioGroup) {
        // Rebuilds ENTRYENTITY from billInvoiceInfoMap for one image, keeping statuses 3 or 4 in
        // matched view and the rest in unmatched view; the card matching billSerialNo from the
        // params is preselected, otherwise row 0.
        String billInvoiceInfoMapStr = getPageCache().get(getView().getPageId() + "billInvoiceInfoMap");
        JSONObject billInvoiceInfoMap = JSONObject.parseObject(billInvoiceInfoMapStr);
        if(billInvoiceInfoMap != null) {

            // An unknown URL yields null, leaving the grid empty after the delete below; nothing
            // happens at all when the map is not cached.
            List<Map<String, Object>> billInvoiceInfoList = (List)billInvoiceInfoMap.get(snapshot_url);
            this.getModel().deleteEntryData(ENTRYENTITY);
            String billId = this.getPageCache().get(this.getView().getPageId() + "billId");
            //判断是否需要选中第一条
            boolean choseFirst = true;
            JSONArray invoiceArray = new JSONArray();
            if (!CollectionUtils.isEmpty(billInvoiceInfoList)) {
                for(int i = 0; i < billInvoiceInfoList.size(); ++i) {
                    Map<String, Object> stringObjectMap = (Map)billInvoiceInfoList.get(i);
                    JSONObject invoiceInfo = JSONObject.parseObject(JSONObject.toJSONString(stringObjectMap));
                    invoiceArray.add(invoiceInfo);
                }
            }

            JSONArray freshArray = this.freshMatchStatus(billId, invoiceArray, "bill");
            for(int i = 0; i < freshArray.size(); ++i) {
                JSONObject invoiceInfo = freshArray.getJSONObject(i);
                String matchStatus = invoiceInfo.getString("match_status");
                if(!("1".equals(radioGroup)) || billMatchSuccess(matchStatus)) {
                    if (!("2".equals(radioGroup)) || !billMatchSuccess(matchStatus)) {
                        int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                        InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceInfo.getLong("invoice_type"));
                        if (typeEnum != null) {
                            this.getModel().setValue("invoice_type", typeEnum.getName(), row);
                        }
                        this.getModel().setValue("invoice_code", invoiceInfo.get("invoice_code"), row);
                        this.getModel().setValue("invoice_no", invoiceInfo.get("invoice_no"), row);
                        this.getModel().setValue("total_amount", invoiceInfo.get("total_amount"), row);
                        this.getModel().setValue("serial_no", invoiceInfo.get("serial_no"), row);
                        this.getModel().setValue("match_status", invoiceInfo.get("match_status"), row);
                        this.showHideMatchIcon(ENTRYENTITY, invoiceInfo.getString("match_status"), row);
                        Map<String, Object> customParams = this.selfCustomParams();
                        String billSerialNo = (String)customParams.get("billSerialNo");
                        if (StringUtils.isNotEmpty(billSerialNo)) {
                            if (invoiceInfo.get("serial_no").equals(billSerialNo)) {
                                choseFirst = false;
                                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                                entryGrid.selectRows(row);
                            }
                        }
                    }
                }
            }

            if (choseFirst) {
                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                entryGrid.selectRows(0);
            }

        }
    }

    /**
     * Re-reads each invoice's status from bds_bill_invoice, by serial_no for type bill and by
     * bds_serial_no otherwise. A row at 3 wins; else the last row's status stays; no row or a
     * failed query gives 2. E.g. rows [1,3] give 3, rows [1,4] give 4. Objects are updated in
     * place and returned in input order.
     */
    private JSONArray freshMatchStatus(String billId, JSONArray invoiceArray, String type) {
        if (invoiceArray == null || invoiceArray.size() == 0) {
            return new JSONArray();
        }
        JSONArray result = new JSONArray();

        for(int i = 0; i < invoiceArray.size(); ++i) {
            JSONObject invoiceInfo = invoiceArray.getJSONObject(i);
            String serialNo = (String)invoiceInfo.get("serial_no");
            QFilter serialNoFilter;
            if ("bill".equals(type)) {
                serialNoFilter = new QFilter("serial_no", QCP.equals, serialNo);
            } else {
                serialNoFilter = new QFilter("bds_serial_no", QCP.equals, serialNo);
            }
            QFilter billIdFilter = new QFilter("billid", QCP.equals, Long.parseLong(billId));
            try {
                DynamicObjectCollection bdsInvoices = QueryServiceHelper.query(RIM_INVOICE, "match_status", new QFilter[]{serialNoFilter, billIdFilter});
                if (bdsInvoices != null && !bdsInvoices.isEmpty()) {
                    Iterator bdsInvoiceIterator = bdsInvoices.iterator();

                    while(bdsInvoiceIterator.hasNext()) {
                        DynamicObject bdsInvoice = (DynamicObject)bdsInvoiceIterator.next();
                        if ("3".equals(bdsInvoice.getString("match_status"))) {
                            invoiceInfo.put("match_status", "3");
                            break;
                        }

                        invoiceInfo.put("match_status", bdsInvoice.getString("match_status"));
                    }
                } else {
                    invoiceInfo.put("match_status", "2");
                }
            } catch (Exception e) {
                logger.info("【匹配详情列表】查询单据的匹配状态失败", e);
                invoiceInfo.put("match_status", "2");
            }

            result.add(invoiceInfo);
        }

        return result;
    }

    /**
     * Scan cards use match_-prefixed child keys; bill cards count 3 or 4 as matched, scan cards
     * only 3. Matched cards show ypp and hide wpp plus the edit and delete buttons; unmatched
     * cards swap the icons and leave the buttons unchanged.
     */
    private void showHideMatchIcon(String entryEntity, String matchStatus, int row) {
        CardEntry cardEntry = this.getControl(entryEntity);
        String visibleTag = "";
        if (ENTRYENTITY1.equals(entryEntity)) {
            visibleTag = "match_";
        }

        boolean matchSuccess;
        if (ENTRYENTITY.equals(entryEntity)) {
            matchSuccess = this.billMatchSuccess(matchStatus);
        } else {
            matchSuccess = this.scanMatchSuccess(matchStatus);
        }

        if (matchSuccess) {
            cardEntry.setChildVisible(false, row, new String[]{visibleTag + "wpp"});
            cardEntry.setChildVisible(true, row, new String[]{visibleTag + "ypp"});
            cardEntry.setChildVisible(false, row, new String[]{EDIT_BDS_INV_BTN});
            cardEntry.setChildVisible(false, row, new String[]{DEL_BDS_INV_BTN});
        } else {
            cardEntry.setChildVisible(true, row, new String[]{visibleTag + "wpp"});
            cardEntry.setChildVisible(false, row, new String[]{visibleTag + "ypp"});
        }
    }


    /**
     * 显示左右影像
     *
     * @param url
     * @param controlKey
     * @param flexKey
     */
    private void showBigImage(String url, String controlKey, String flexKey, Map<String, Object> fileInfo) {
        // Sends one image to the custom control: an empty URL sends nothing, and a noimage_ URL is
        // replaced by a placeholder picture. Rotation defaults to "0", pixel and region to "".
        List<Map<String, Object>> urlList = Lists.newArrayList();
        Map<String, Object> urlMap = Maps.newHashMap();
        if (StringUtils.isEmpty(url)) {
            return;
        } else if (url.startsWith("noimage_")) {
            urlMap.put("url", "images/pc/emotion/rcgyy_delete_280_160.png");
        } else {
            urlMap.put("url", url);
        }
        urlMap.put("rotateDeg", Optional.ofNullable(fileInfo.get("rotateDeg")).orElse("0"));
        urlMap.put("pixel", Optional.ofNullable(fileInfo.get("pixel")).orElse(""));
        urlMap.put("region", Optional.ofNullable(fileInfo.get("region")).orElse(""));
        urlList.add(urlMap);
        CustomControl customcontrol = (CustomControl)this.getControl(controlKey);
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", flexKey);
        // markImage is sent only for a real URL with a non-empty region, so the control draws the
        // region; every other case uses showImage.
        if (!url.startsWith("noimage_") && !ObjectUtils.isEmpty(fileInfo.get("region"))) {
            map.put("displayFlag", DISPLAY_FLAG_MARKIMAGE);
        } else {
            map.put("displayFlag", DISPLAY_FLAG_SHOWIMAGE);
        }
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }


    /**
     * 初始化图片
     */
    private void initBillImageView(JSONArray billImageArray, boolean refreshCache) {
        // Gathers every serial across all images first so the invoice rows come from one query,
        // then creates one grid row per image and maps each URL to its invoices.
        if (billImageArray == null || billImageArray.size() == 0) {
            return;
        }
        boolean scanUploadMatch = BdsConfigContant.scanUploadMatch();

        JSONArray matchedArray = new JSONArray();
        JSONArray unMatchedArray = new JSONArray();
        Map<String, List<Map<String, Object>>> billInvoiceInfoMap = Maps.newHashMap();
        List<String> billAllSerials = Lists.newArrayList();
        billImageArray.forEach(f -> {
            JSONObject billImage = (JSONObject)f;
            Set<String> keySet = billImage.keySet();
            keySet.forEach(k -> {
                List<String> serialNos = (List)billImage.get(k);
                billAllSerials.addAll(serialNos);
            });
        });
        List<Map<String, Object>> rimAllInvoices = getInvoiceBySerialNos(billAllSerials, RIM_INVOICE);

        billImageArray.forEach((f) -> {
            JSONObject billImage = (JSONObject)f;
            Set<String> keySet = billImage.keySet();
            // One row per image object; an object with several keys leaves the row holding the
            // last key set.
            int index = this.getModel().createNewEntryRow("billimageentity");
            keySet.forEach((k) -> {
                this.getModel().setValue("snapshot_url", k, index);
                List<String> serialNos = (List)billImage.get(k);
                List<Map<String, Object>> rimInvoices = rimAllInvoices.stream().filter(t -> serialNos.contains(t.get("serial_no") + "")).collect(Collectors.toList());
                billInvoiceInfoMap.put(k, rimInvoices);
                // Classifies each URL once per invoice: 3 goes to matched, 4 to matched only when
                // the scanUploadMatch config is on, anything else to unmatched. A URL with mixed
                // statuses lands in both lists, e.g. [3,1]; [4] with the config off lands in
                // neither.
                if (refreshCache) {
                    Iterator invoiceIterator = rimInvoices.iterator();

                    while(invoiceIterator.hasNext()) {
                        Map<String, Object> invoice = (Map)invoiceIterator.next();
                        String matchStatus = (String)invoice.get("match_status");
                        if ("4".equals(matchStatus)) {
                            if (scanUploadMatch) {
                                matchedArray.add(k);
                            }
                        } else if (!"3".equals(matchStatus)) {
                            unMatchedArray.add(k);
                        } else {
                            matchedArray.add(k);
                        }
                    }
                }
            });
        });
        // Both lists are deduplicated before caching, and the url-to-invoice map is cached beside
        // them.
        if (refreshCache) {
            this.getPageCache().put(this.getView().getPageId() + "billUnMatchedUrls", ((JSONArray)unMatchedArray.stream().distinct().collect(Collectors.toCollection(JSONArray::new))).toJSONString());
            this.getPageCache().put(this.getView().getPageId() + "billMatchedUrls", ((JSONArray)matchedArray.stream().distinct().collect(Collectors.toCollection(JSONArray::new))).toJSONString());
            this.getPageCache().put(this.getView().getPageId() + "billInvoiceInfoMap", JSONObject.toJSONString(billInvoiceInfoMap));
        }
    }

    /**
     * Same shape as initBillImageView over bds_invoice, but each URL lands in exactly one list:
     * unmatched when any invoice is not at 3, otherwise matched, which includes a URL with no
     * invoices. These lists are cached without deduplication.
     */
    private void initMatchImageView(JSONArray matchImageArray, boolean refreshCache) {
        if (matchImageArray == null || matchImageArray.size() == 0) {
            return;
        }
        JSONArray matchedArray = new JSONArray();
        JSONArray unMatchedArray = new JSONArray();
        Map<String, List<Map<String, Object>>> bdsInvoiceInfoMap = Maps.newHashMap();
        List<String> matchAllSerials = Lists.newArrayList();
        matchImageArray.forEach(f -> {
            JSONObject matchImage = (JSONObject)f;
            Set<String> keySet = matchImage.keySet();
            keySet.forEach(k -> {
                List<String> serialNos = (List)matchImage.get(k);
                matchAllSerials.addAll(serialNos);
            });
        });
        List<Map<String, Object>> bdsAllInvoices = getInvoiceBySerialNos(matchAllSerials, "bds_invoice");

        matchImageArray.forEach((f) -> {
            JSONObject matchImage = (JSONObject)f;
            Set<String> keySet = matchImage.keySet();
            int index = this.getModel().createNewEntryRow("matchimageentity");
            keySet.forEach((k) -> {
                this.getModel().setValue("match_snapshot_url", k, index);
                List<String> serialNos = (List)matchImage.get(k);
                List<Map<String, Object>> bdsInvoices = bdsAllInvoices.stream().filter(t -> serialNos.contains(t.get("serial_no")+"")).collect(Collectors.toList());
                bdsInvoiceInfoMap.put(k, bdsInvoices);
                if (refreshCache) {
                    boolean unMatchedFlag = false;
                    Iterator invoiceIterator = bdsInvoices.iterator();

                    while(invoiceIterator.hasNext()) {
                        Map<String, Object> invoice = (Map)invoiceIterator.next();
                        String matchStatus = (String)invoice.get("match_status");
                        if (!"3".equals(matchStatus)) {
                            unMatchedFlag = true;
                            break;
                        }
                    }

                    if (unMatchedFlag) {
                        unMatchedArray.add(k);
                    } else {
                        matchedArray.add(k);
                    }
                }
            });
        });
        if (refreshCache) {
            this.getPageCache().put(this.getView().getPageId() + "bdsUnMatchedUrls", unMatchedArray.toJSONString());
            this.getPageCache().put(this.getView().getPageId() + "bdsMatchedUrls", matchedArray.toJSONString());
            this.getPageCache().put(this.getView().getPageId() + "bdsInvoiceInfoMap", JSONObject.toJSONString(bdsInvoiceInfoMap));
        }
    }

    /**
     * 根据流水号查询发票信息并刷新匹配状态
     *
     * @return 发票信息集合
     */
    private List<Map<String, Object>> getInvoiceBySerialNos(List<String> serialNos, String entity) {
        // bds_invoice rows are limited to this bill's invoice files, other entities to billid; an
        // empty serial list returns an empty list without querying.
        if (serialNos == null || serialNos.size() == 0) { return Lists.newArrayList(); }
        Map<String, Map<String, Object>> invoiceFromRimMap = new HashMap<>(0);
        List<Map<String, Object>> invoiceList = Lists.newArrayList();
        String billId = getPageCache().get(this.getView().getPageId() + "billId");
        String fields = MetadataUtil.getFields(entity);
        DynamicObjectCollection invoices;
        if ("bds_invoice".equals(entity)) {
            invoices = QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("serial_no", QCP.in, serialNos).and("fileid", QCP.in, getInvoiceFileId(Long.parseLong(billId)))});
        } else {
            invoices = QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("serial_no", QCP.in, serialNos).and("billid", QCP.equals, Long.parseLong(billId))});
        }
        // For bds_bill_invoice, rim_invoice rows with the same serials are loaded too, keyed by
        // serial with the later row kept on duplicates.
        if("bds_bill_invoice".equals(entity)){
        // bds_bill_invoice 来源于rim_invoice 判断发票json tag字段是否存在 如果有优先使用json tag
            DynamicObjectCollection invoicesFromRim = QueryServiceHelper.query("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[]{new QFilter("serial_no", QCP.in, serialNos) });
            invoiceFromRimMap = (Map) DynamicObjectUtil.dynamicObjectColletction2ListMap(invoicesFromRim).stream().collect(Collectors.toMap(t -> t.get("serial_no"), t -> t, (a, b) -> b));
        }
        if (!CollectionUtils.isEmpty(invoices)) {
            invoiceList = DynamicObjectUtil.dynamicObjectColletction2ListMap(invoices);
            Iterator invoiceIterator = invoiceList.iterator();

            while(invoiceIterator.hasNext()) {
                Map<String, Object> invoice = (Map)invoiceIterator.next();
                String serialNo = (String)invoice.get("serial_no");
                String invoiceJsonTag = (String)invoice.get("invoice_json_tag");
                // Code, number, amount and region come from invoice_json_tag when present;
                // otherwise the whole rim_invoice row, if one exists, is merged over the invoice,
                // overwriting fields of the same name.
                if(StringUtils.isNotEmpty(invoiceJsonTag)) {
                    JSONObject invoiceJson = JSONObject.parseObject(invoiceJsonTag);
                    invoice.put("invoice_code", invoiceJson.getString("invoiceCode"));
                    invoice.put("invoice_no", invoiceJson.getString("invoiceNo"));
                    invoice.put("total_amount", invoiceJson.getString("totalAmount"));
                    invoice.put("region", invoiceJson.getString("region"));
                }else {
                    if(invoiceFromRimMap.containsKey(serialNo)){
                        invoice.putAll(invoiceFromRimMap.get(serialNo));
                    }
                }
                // Status is then set from bds_bill_invoice with one query per invoice; no row or a
                // failed query gives 2.
                QFilter serialNoFilter;
                if ("bds_bill_invoice".equals(entity)) {
                    serialNoFilter = new QFilter("serial_no", QCP.equals, serialNo);
                } else {
                    serialNoFilter = new QFilter("bds_serial_no", QCP.equals, serialNo);
                }

                QFilter billIdFilter = new QFilter("billid", QCP.equals, Long.parseLong(billId));

                try {
                    DynamicObject bdsInvoice = QueryServiceHelper.queryOne(RIM_INVOICE, "match_status", new QFilter[]{serialNoFilter, billIdFilter});
                    if (bdsInvoice != null) {
                        invoice.put("match_status", bdsInvoice.getString("match_status"));
                    } else {
                        invoice.put("match_status", "2");
                    }
                } catch (Exception e) {
                    logger.error("【匹配详情列表】查询发票的匹配状态失败", e);
                    invoice.put("match_status", "2");
                }
            }
        }
        return invoiceList;
    }

    /**
     * 从页面参数中获取影像
     *
     * @return JSONArray
     */
    private JSONArray getImageArr(String imagesKey, boolean needCache) {
        // Parses the JSON string stored under imagesKey; a missing key gives null, which the init
        // methods treat as an empty array.
        Map<String, Object> customParams = this.selfCustomParams();
        String imageStr = (String)customParams.get(imagesKey);
        return JSONArray.parseArray(imageStr);
    }

    private Map<String, Object> selfCustomParams() {
       // With onlyBillId=1 the form was opened with just an id: match details are loaded once
       // through ViewUtil.getMatchDetail, after resolving scanBillNo to a bill id through image_no
       // when given, and cached under selfCustomParams; later calls parse that cache. Otherwise,
       // or when no details are found, the show parameters are returned.
       Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if ("1".equals(customParams.get("onlyBillId"))) {
           String selfCustomParams = this.getView().getPageCache().get("selfCustomParams");
           if(StringUtils.isNotEmpty(selfCustomParams)) {
               customParams = JSONObject.parseObject(selfCustomParams);
           } else {
               Object billId = customParams.get("billId");
               Object scanBillNo = customParams.get("scanBillNo");
               if (scanBillNo != null) {
                   DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter("image_no", QCP.equals, scanBillNo).toArray());
                   if (billObj != null) {
                       billId = billObj.get("id");
                   }
               }
               Map<String, Object> matchDetail = ViewUtil.getMatchDetail(billId);
               if(matchDetail != null) {
                   customParams = matchDetail;
                   this.getView().getPageCache().put("selfCustomParams", JSONObject.toJSONString(matchDetail));
               }
           }
        }
        return customParams;
    }

    /**
     * 删除该发票
     * @param scanSerialNo
     */
    private void removeCacheForBdsInvoice(String scanSerialNo) {
        // Locates the first cached scan invoice with this serial and removes it: the whole URL
        // entry when it was that URL's only invoice, else just that element.
        String pageKey = getView().getPageId() + "bdsInvoiceInfoMap";
        String bdsInvoiceInfoMapStr = getPageCache().get(pageKey);
        JSONObject bdsInvoiceInfoMap = JSONObject.parseObject(bdsInvoiceInfoMapStr);
        findAndDeal(bdsInvoiceInfoMap, (url, delIndex) -> delCacheData(pageKey, bdsInvoiceInfoMapStr, url, delIndex)
                , findBdsInvoice -> StringUtils.equals(findBdsInvoice.getString("serial_no"), scanSerialNo));
    }

    /**
     * delIndex -1 means drop the URL key, any other value removes that position from its array;
     * the map is reparsed from the string before the change and written back whole.
     */
    private void delCacheData(String cacheKey, String bdsInvoiceInfoMapStr, String delKey, Integer delIndex) {
        JSONObject bdsInvoiceInfoMap = JSONObject.parseObject(bdsInvoiceInfoMapStr);
        if(StringUtils.isNotEmpty(delKey) && delIndex == -1) {
            bdsInvoiceInfoMap.remove(delKey);
        }

        if(StringUtils.isNotEmpty(delKey) && delIndex != -1) {
            bdsInvoiceInfoMap.getJSONArray(delKey).remove(delIndex.intValue());
        }
        getPageCache().put(cacheKey, bdsInvoiceInfoMap.toJSONString());
    }

    /**
     * 编辑发票后更新缓存
     * @param scanSerialNo
     */
    private void editCacheForBdsInvoice(String scanSerialNo){
        // Locates the edited invoice in the cached map and copies type, code, number and amount
        // from the editInvoice cache into it, so rebuilt cards show the edited values.
        String pageKey = getView().getPageId() + "bdsInvoiceInfoMap";
        String bdsInvoiceInfoMapStr = getPageCache().get(pageKey);
        JSONObject bdsInvoiceInfoMap = JSONObject.parseObject(bdsInvoiceInfoMapStr);
        findAndDeal(bdsInvoiceInfoMap, (url, delIndex) -> editCacheData(pageKey, bdsInvoiceInfoMapStr, url, delIndex)
                , findBdsInvoice -> StringUtils.equals(findBdsInvoice.getString("serial_no"), scanSerialNo));
    }

    private void editCacheData(String cacheKey, String bdsInvoiceInfoMapStr, String editKey, Integer editIndex) {
        JSONObject bdsInvoiceInfoMap = JSONObject.parseObject(bdsInvoiceInfoMapStr);
        // -1 means the URL had a single invoice, so index 0 addresses the same element.
        if (editIndex == -1 ) { editIndex = 0; }
        if(StringUtils.isNotEmpty(editKey)) {
            JSONObject o = bdsInvoiceInfoMap.getJSONArray(editKey).getJSONObject(editIndex);
            String s = getPageCache().get(getView().getPageId() + "editInvoice");
            JSONObject ss = JSONObject.parseObject(s);
            o.put("invoice_type", ss.getLong("invoice_type"));
            o.put("invoice_code", ss.getString("invoice_code"));
            o.put("invoice_no", ss.getString("invoice_no"));
            o.put("total_amount", ss.getString("total_amount"));
        }
        getPageCache().put(cacheKey, bdsInvoiceInfoMap.toJSONString());
    }

    /**
     * 找到符合条件的发票，信息
     * @param infoMap
     * @param deal
     * @param predicate
     */
    private static void findAndDeal(JSONObject infoMap, BiConsumer<String, Integer> deal, Predicate<JSONObject> predicate) {
        // Stops at the first invoice the predicate accepts and calls deal once; index -1 signals a
        // one-element array. E.g. {u1:[a], u2:[b,c]} with serial c gives deal("u2",1), with serial
        // a gives deal("u1",-1); no match calls nothing.
        String delUrl = "";
        int delIndex = -1;
        for (String url : infoMap.keySet()) {
            JSONArray bdsInvoiceArr = infoMap.getJSONArray(url);
            for (int findI = 0; findI < bdsInvoiceArr.size(); findI++) {
                JSONObject findBdsInvoice = bdsInvoiceArr.getJSONObject(findI);
                if (predicate.test( findBdsInvoice )) {
                    if(bdsInvoiceArr.size() == 1) {
                        delUrl = url;
                    }else {
                        delUrl = url;
                        delIndex = findI;
                    }
                    deal.accept(delUrl, delIndex);
                    return;
                }
            }
        }
    }

    /**
     * 获取单据id
     *
     * @return Long
     */
    private Long getBillId() {
        // Returns 0 when no bill id is cached, which showEditInvoiceView treats as "skip the
        // status check".
        String billId = getPageCache().get(getView().getPageId() + "billId");
        if (StringUtils.isNotEmpty(billId)) {
            return Long.parseLong(billId);
        } else {
            return 0L;
        }
    }

    /**
     * 获取单据下发票附件id集合
     *
     * @return List<Long>
     */
    private List<Long> getInvoiceFileId(Long billid) {
        // Ids of this bill's bds_file rows of type invoice with delete_status 0 and file_parentid
        // 0; an empty list when none exist.
        ArrayList<Long> fileIds = new ArrayList(8);
        QFilter billidFilter = new QFilter("billid", QCP.equals, billid);
        QFilter fileTypeFilter = new QFilter("file_type",QCP.equals,"invoice");
        QFilter delStatusqf = new QFilter("delete_status", QCP.equals, "0");
        QFilter bdsParentIdFilter = new QFilter("file_parentid", QCP.equals, 0L);
        DynamicObjectCollection bdsFiles = QueryServiceHelper.query("bds_file", "id", new QFilter[]{billidFilter, delStatusqf, bdsParentIdFilter, fileTypeFilter});
        if (CollUtils.isNotEmpty(bdsFiles)) {
            Iterator fileIterator = bdsFiles.iterator();

            while(fileIterator.hasNext()) {
                DynamicObject bdsFile = (DynamicObject)fileIterator.next();
                fileIds.add(bdsFile.getLong("id"));
            }
        }
        return fileIds;
    }

    /**
     * Bill invoices count 3 and 4 as matched; scanMatchSuccess below counts only 3 for scan
     * invoices.
     */
    private boolean billMatchSuccess(String matchStatus) {
        return "3".equals(matchStatus) || "4".equals(matchStatus);
    }

    private boolean scanMatchSuccess(String matchStatus) {
        return "3".equals(matchStatus);
    }

    /**
     * 显示发票影像展示区
     */
    private void showScan() {
        // Shows the scan image area and hides both all-done placeholders.
        this.getView().setVisible(Boolean.TRUE, "businessflex1");
        this.getView().setVisible(Boolean.FALSE, "allsuccessflex2", "allsuccessflex1");
    }

    /**
     * 未匹配发票影像区完成图
     */
    private void notShowScan() {
        // Hides the scan image area and placeholder 1 and shows placeholder 2 instead.
        this.getView().setVisible(Boolean.FALSE, "businessflex1", "allsuccessflex1");
        this.getView().setVisible(Boolean.TRUE, "allsuccessflex2");
    }
}
