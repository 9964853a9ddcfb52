/*
 * Builds a view of collected images for one or more bills. initView reads bill ids or scan numbers
 * from the show parameters, or from an event code. For each bill, createRootMeuns queries the
 * image service and appends a collapsible image panel and a detail-list panel. State for the page
 * lives in the PageCache: running totals, a merged lookup of records by serial number and file
 * index, the first serial number, and the last selection for each tab. Tab, image and container
 * clicks decode a prefix, a four-digit bill index and a serial number from control keys, then
 * highlight that image and show its details.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.model.ViewImageDTO;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.utils.BigDecimalUtil;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.DynamicObjectUtil;
import kd.imc.bds.common.utils.ViewUtil;
import kd.imc.bds.formplugin.collect.viewimagefilter.IViewImageFilter;

/**
 * 明细查看界面
 */
public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener, SearchEnterListener {
    /**
     * Keys of the buttons that open the original file or snapshot of the image whose serial number
     * is held in v_serial_no; click compares the event source key against these.
     */
    private static String VIEW_ORIGINAL_FILE_V = "view_original_file_v";
    private static String SHOW_SALESLIST_V = "v_show_saleslist";
    private static String SHOW_IMAGE_V = "v_show_image";
    private static String VIEW_SNAPSHOT_FILE_V = "view_snapshot_file_v";
    /**
     * Queries the image data for one bill, by billId or scanNo, and appends one image panel to
     * rootImgPanelAp and one list panel to rootListPanelAp. The four-digit index, 1001 upward from
     * initView, goes into the panel keys so each bill's panels stay distinct. Nothing is added
     * when the query fails or when all five category arrays are empty.
     */
    private void createRootMeuns(FlexPanelAp rootImgPanelAp,FlexPanelAp rootListPanelAp, Long billId, String scanNo, String resource, String pageId,
                                 int index,Boolean manualSign) {
        JSONObject expenseMessage = ImageQueryService.queryImageInfo(scanNo, billId, resource,manualSign);
        if (ResultContant.isSuccess(expenseMessage)) {
            JSONObject expenseData = expenseMessage.getJSONObject("data");
            putChildData(expenseData);
            JSONArray coverArray = expenseData.getJSONArray("cover");
            JSONArray attachmentArray = expenseData.getJSONArray("attachment");
            JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
            JSONArray paperInvoiceArray = expenseData.getJSONArray("paperInvoice");
            JSONArray overSeaInvoiceArray = expenseData.getJSONArray("overSeaInvoice");
            String signFlag = expenseData.getString("signFlag");
            String imageMode=expenseData.getString("imageMode");
            PageCache pageCache = new PageCache(pageId);
            pageCache.put("signFlag",signFlag);
            pageCache.put("imageMode",imageMode);
            // Totals are added to the cache before the empty check, so a bill with no images still
            // adds its counts and amounts.
            updateTotalData(expenseMessage, pageId);
            if (CollectionUtils.isEmpty(coverArray) && CollectionUtils.isEmpty(electronicInvoiceArray)
                    && CollectionUtils.isEmpty(paperInvoiceArray) && CollectionUtils.isEmpty(attachmentArray) && CollectionUtils.isEmpty(overSeaInvoiceArray)) {
                return;
            }
            // The panel title prefers the imageNo from the service, then the number looked up by
            // billId, then a fixed label.
            scanNo = expenseData.getString("imageNo");
            String invoiceFormCount = expenseData.getString("invoiceFormCount");
            String deductionFormCount = expenseData.getString("deductionFormCount");
            if (StringUtils.isEmpty(scanNo)) {
                scanNo = ImageQueryService.queryImageNoBybillid(billId);
            }
            if (StringUtils.isEmpty(scanNo)) {
                scanNo = "影像单据";
            }

            //影像列表主panel
            FlexPanelAp imgPanelAp = new FlexPanelAp();
            imgPanelAp.setKey("typeflexpanel_img" + index);
            imgPanelAp.setCollapsible(true);
            imgPanelAp.setName(new LocaleString(scanNo));
            imgPanelAp.setDirection("column");
            imgPanelAp.setAlignItems("stretch");
            imgPanelAp.setGrow(0);
            // One Style object is built here and is also set on the list panel, so changing it
            // changes both panels.
            Style style1 = new Style();
            Border border1 = new Border();
            border1.setTop("1px solid #e2e7ef");
            style1.setBorder(border1);
            Padding padding1 = new Padding();
            padding1.setRight("0px");
            style1.setPadding(padding1);
            Margin margin1 = new Margin();
            margin1.setLeft("-20px");
            style1.setMargin(margin1);
            imgPanelAp.setStyle(style1);
            imgPanelAp.setOverflow("scroll");
            imgPanelAp.setCollapsible(true);
            imgPanelAp.setDefaultcollapse(false);
            //明细列表主panel
            FlexPanelAp listPanelAp = new FlexPanelAp();
            listPanelAp.setKey("typeflexpanel_list" + index);
            listPanelAp.setCollapsible(true);
            listPanelAp.setName(new LocaleString(scanNo));
            listPanelAp.setDirection("column");
            listPanelAp.setAlignItems("stretch");
            listPanelAp.setGrow(0);
            listPanelAp.setStyle(style1);
            listPanelAp.setOverflow("scroll");
            // Unlike the image panel, which starts expanded, the list panel starts collapsed.
            listPanelAp.setDefaultcollapse(true);
            // Linked maps keep the groups in the order createMenus adds them, which is the order
            // the group panels are added below.
            Map<String, List<Map<String, String>>> imageGroupMap = new LinkedHashMap<>();
            Map<String, List<Map<String, String>>> listGroupMap = new LinkedHashMap<>();
            // Only the first serial number seen across the page's bills is kept. Once it is
            // cached, later calls leave it as it is; otherwise it is taken from the first row of
            // the first group in this call.
            String imgSerialNo = pageCache.get("first_serial_no");
            String finalScanNo = scanNo;
            // The callback lets a configured IViewImageFilter change the full data set before
            // grouping. finalScanNo is needed because scanNo is reassigned above, so the lambda
            // cannot capture it.
            List<ViewImageDTO> viewImageDTOS = ImageQueryService.groupViewImageDTO(expenseMessage,
                    allData-> viewImageFilter(finalScanNo,allData));
            String unitMsg= getUnitMsg();
            JSONArray viewDataAll=new JSONArray();
            for(ViewImageDTO dto:viewImageDTOS){
                JSONArray nowGroup=dto.getGroupData();
                String groupName=dto.getGroupName();
                JSONArray viewData=dto.getViewData();
                // groupName plus unitMsg is used as a format string with the group size as its
                // only argument, so a placeholder in the unit text is filled with the row count,
                // for example 3 for a three-row group.
                String viewName = String.format(groupName + unitMsg, nowGroup.size());
                insertDataToCache(nowGroup, pageId);
                viewDataAll.addAll(viewData);
                // The same view data is turned into menus twice: prefix 1_ for the image tab and
                // 2_ for the list tab. This prefix is what click and getSerialNoInfo later cut out
                // of control keys.
                createMenus(imageGroupMap, viewData, viewName, true, "1_", index);
                createMenus(listGroupMap, viewData, viewName, true, "2_", index);
                if(StringUtils.isEmpty(imgSerialNo)){
                    imgSerialNo=nowGroup.getJSONObject(0).getString("serialNo");
                }
            }
            putImageListCache(viewDataAll, null, null, null, scanNo, index, pageCache, invoiceFormCount, deductionFormCount, expenseData);
            if(StringUtils.isNotEmpty(imgSerialNo)){
                pageCache.put("first_serial_no",imgSerialNo);
            }
            // indexJson is a counter object shared with the panel builders. It is reset to 1
            // before the list groups so that both tabs number their items from the same start.
            JSONObject indexJson = new JSONObject();
            indexJson.put("index", 1);
            Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = imageGroupMap.entrySet().iterator();
            int num = 0;
            while (iterator.hasNext()) {
                num += 1;
                Map.Entry<String, List<Map<String, String>>> entry = iterator.next();
                FlexPanelAp taxArchivesGroup = createGroupPanel(num, index, entry.getKey(), entry.getValue(), indexJson);
                imgPanelAp.getItems().add(taxArchivesGroup);
            }
            rootImgPanelAp.getItems().add(imgPanelAp);
            indexJson.put("index", 1);
            Iterator<Map.Entry<String, List<Map<String, String>>>> iterator2 = listGroupMap.entrySet().iterator();
            // Image groups are numbered 1, 2, … and list groups 10001, 10002, …, so the two ranges
            // do not overlap for any realistic group count.
            int num2 = 10000;
            while (iterator2.hasNext()) {
                num2 += 1;
                Map.Entry<String, List<Map<String, String>>> entry = iterator2.next();
                FlexPanelAp taxArchivesGroup = createListGroupPanel(num2, index, entry.getKey(), entry.getValue(), pageId, indexJson);
                listPanelAp.getItems().add(taxArchivesGroup);
            }
            rootListPanelAp.getItems().add(listPanelAp);
        }
    }

    /**
     * Runs the filter returned by BdsConfigContant.viewImageFilter() on allData for this scan
     * number. With no filter configured, the data is left unchanged.
     */
    private void viewImageFilter(String scanNo, JSONArray allData) {
        IViewImageFilter thirdViewImageFilter= (IViewImageFilter) BdsConfigContant.viewImageFilter();
        if(thirdViewImageFilter!=null)
            thirdViewImageFilter.filter(getView(),scanNo,allData);
    }



    /**
     * 将总数据存放到缓存
     */
    private void insertDataToCache(JSONArray array,String pageId){
        // Merges the rows into one JSON object cached under viewdata plus pageId, so rows from
        // every bill on the page accumulate. A null or empty array leaves the cache untouched.
        if(!CollectionUtils.isEmpty(array)){
            PageCache pageCache = new PageCache(pageId);
            String cache=pageCache.get("viewdata"+pageId);
            JSONObject invoiceMap=null;
            if(StringUtils.isNotEmpty(cache)){
                invoiceMap=JSONObject.parseObject(cache);
            }else {
                invoiceMap=new JSONObject();
            }
            for(int i=0;i<array.size();i++){
                JSONObject electronic=array.getJSONObject(i);
                // Each row is stored twice, under serialNo and under view_file_index, so either
                // key finds it. A later row with the same key replaces the earlier one.
                invoiceMap.put(electronic.getString("serialNo"), electronic);
                invoiceMap.put(electronic.getString("view_file_index"), electronic);
            }
            pageCache.put("viewdata"+pageId, SerializationUtils.toJsonString(invoiceMap));
        }
    }
    /**
     * 更新页面缓存表头合计值
     */
    private void updateTotalData(JSONObject expenseMessage,String pageId) {
        // Adds this response's totals to the values already cached for the page. For example, a
        // cached invoice_count of 3 and a response invoiceCount of 2 store 5. Amounts are summed
        // the same way and written back through BigDecimalUtil.format.
        PageCache pageCache = new PageCache(pageId);
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        int invoiceCount = 0;
        int attachmentCount = 0;
        int coverCount = 0;
        String totalTaxAmountCache = pageCache.get("total_tax_amount");
        String totalAmountCache = pageCache.get("invoice_total_amount");
        String invoiceCountCache = pageCache.get("invoice_count");
        String attachmentCountCache = pageCache.get("attach_count");
        String coverCountCache = pageCache.get("cover_count");
        if(StringUtils.isNotEmpty(totalTaxAmountCache)){
            totalTaxAmount=totalTaxAmount.add(BigDecimalUtil.transDecimal(totalTaxAmountCache));
        }
        if(StringUtils.isNotEmpty(totalAmountCache)){
            totalAmount=totalAmount.add(BigDecimalUtil.transDecimal(totalAmountCache));
        }
        if(StringUtils.isNotEmpty(invoiceCountCache)){
            invoiceCount+=Integer.parseInt(invoiceCountCache);
        }
        if(StringUtils.isNotEmpty(attachmentCountCache)){
            attachmentCount+=Integer.parseInt(attachmentCountCache);
        }
        if(StringUtils.isNotEmpty(coverCountCache)){
            coverCount+=Integer.parseInt(coverCountCache);
        }
        totalTaxAmount=totalTaxAmount.add(expenseMessage.getBigDecimal("totalTaxAmount"));
        totalAmount=totalAmount.add(expenseMessage.getBigDecimal("totalAmount"));
        invoiceCount+=expenseMessage.getInteger("invoiceCount");
        attachmentCount+= expenseMessage.getInteger("attachmentCount");
        coverCount+= expenseMessage.getInteger("coverCount");
        pageCache.put("total_tax_amount", BigDecimalUtil.format(totalTaxAmount));
        pageCache.put("invoice_total_amount", BigDecimalUtil.format(totalAmount));
        pageCache.put("invoice_count", String.valueOf(invoiceCount));
        pageCache.put("attach_count", String.valueOf(attachmentCount));
        pageCache.put("cover_count", String.valueOf(coverCount));
    }
    /**
     * Reads the request parameters and builds panels for each bill, then reads the accumulated
     * totals back to fill the header. When an eventCode is present it supplies scanBillNo and
     * resource, and the direct expenseId, scanBillNo and resource parameters are not read.
     */
    private void initView() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String pageId = showParameter.getPageId();
        Map<String, Object> customParams = showParameter.getCustomParams();

        String expenseId = "";
        String scanBillNo = "";
        String resource = "";
        String eventCode = (String) customParams.get("eventCode");
        if (StringUtils.isNotBlank(eventCode)) {
            JSONObject param4EventCode = EventCodeUtils.getParam4EventCode(eventCode);
            if (param4EventCode != null) {
                scanBillNo = (String) param4EventCode.get("scanBillNo");
                resource = (String) param4EventCode.get("resource");
            }
        } else {
            expenseId = (String) customParams.get("expenseId");
            scanBillNo = (String) customParams.get("scanBillNo");
            resource = (String) customParams.get("resource");
        }
        //是否手动打标
        String manualSignStr=(String)customParams.get("manualSign");
        Boolean manualSign=Boolean.FALSE;
        // Only the string 1 turns manual signing on; any other value, or no value, leaves it off.
        if(StringUtils.isNotEmpty(manualSignStr)&&"1".equals(manualSignStr)){
            manualSign=Boolean.TRUE;
        }
        List<Long> billIds = (List<Long>) customParams.get("billIds");
        // At least one of scanBillNo or billIds must be given; otherwise an error is shown and
        // flex_single is hidden.
        if(StringUtils.isBlank(scanBillNo)&&CollectionUtils.isEmpty(billIds)){
            this.getView().showErrorNotification(ResManager.loadKDString("请传入影像单据ID或影像编号", "ViewImagePlugin_4", "imc-bds-formplugin"));
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_single"});
            return;
        }
        List<String> scanBillNoList = CommonUtils.getMultiValues(scanBillNo);
        // Each bill gets a four-digit index starting at 1001 (1001, 1002, …), which matches the
        // four characters that click and getSerialNoInfo read back. When billIds are present they
        // are used and scanBillNoList is ignored.
        int index = 1001;
        if (!CollectionUtils.isEmpty(billIds)) {
            for (Long billid : billIds) {
                refreshRootMeuns(billid, null, resource, pageId, index,manualSign);
                index += 1;
            }
        } else {
            for (String scanNo : scanBillNoList) {
                refreshRootMeuns(null, scanNo, resource, pageId, index,manualSign);
                index += 1;
            }
        }
        // The totals are read back from the page cache, where each bill's call to updateTotalData
        // added its share.
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        int invoiceCount = 0;
        int attachmentCount = 0;
        int coverCount = 0;
        String totalTaxAmountCache = this.getPageCache().get("total_tax_amount");
        String totalAmountCache = this.getPageCache().get("invoice_total_amount");
        String invoiceCountCache = this.getPageCache().get("invoice_count");
        String attachmentCountCache = this.getPageCache().get("attach_count");
        String coverCountCache = this.getPageCache().get("cover_count");
        if(StringUtils.isNotEmpty(totalTaxAmountCache)){
            totalTaxAmount=BigDecimalUtil.transDecimal(totalTaxAmountCache);
        }
        if(StringUtils.isNotEmpty(totalAmountCache)){
            totalAmount=BigDecimalUtil.transDecimal(totalAmountCache);
        }
        if(StringUtils.isNotEmpty(invoiceCountCache)){
            invoiceCount=Integer.parseInt(invoiceCountCache);
        }
        if(StringUtils.isNotEmpty(attachmentCountCache)){
            attachmentCount=Integer.parseInt(attachmentCountCache);
        }
        if(StringUtils.isNotEmpty(coverCountCache)){
            coverCount=Integer.parseInt(coverCountCache);
        }
        // When all bills together have no invoices, attachments or covers, an error replaces the
        // header and panels.
        if (invoiceCount == 0 && attachmentCount == 0 && coverCount == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先采集影像再操作", "ViewImagePlugin_5", "imc-bds-formplugin"));
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_single"});
            return;
        }
        this.getModel().setValue("total_tax_amount", totalTaxAmount);
        this.getModel().setValue("invoice_total_amount", totalAmount);
        Label invoiceCountLabel = (Label) this.getControl("invoice_count");
        invoiceCountLabel.setText(String.valueOf(invoiceCount));
        Label attachCountLabel = (Label) this.getControl("attach_count");
        attachCountLabel.setText(String.valueOf(attachmentCount));
        //默认选中第一项影像信息
        String imgSerialNo = this.getPageCache().get("first_serial_no");
        // The first cached serial number is selected on the image tab with prefix 1_ and index
        // 1001.
        setImageStyle(imgSerialNo, "1_", String.valueOf(1001));
        showInvoiceInfo(imgSerialNo, "1_");
        //加载当前用户的查看配置
        QFilter filter = new QFilter("creater", "=", Long.parseLong(RequestContext.get().getUserId()));
        DynamicObject config = QueryServiceHelper.queryOne("bds_view_config", "id,creater,image_info,summary_info", filter.toArray());
        showViewFlex(DynamicObjectUtil.dynamicObjectToMap(config));
        this.getPageCache().get("imageMode");
        // In manual-sign mode the add, sign-result and settings buttons are hidden.
        if("1".equals(manualSignStr)){
            this.getView().setVisible(Boolean.FALSE, "add_image","view_sign_result","view_config");
        }
        // The two mark-rescan buttons are shown or hidden according to the openMarkRescan setting.
        this.getView().setVisible(BdsConfigContant.openMarkRescan(), "mark_rescan","cancel_mark_rescan");
    }

    /**
     * When a tab is switched, the selection stored for that tab is restored by re-highlighting it
     * and showing its details. When nothing is stored, changeImageSelect receives the tab key
     * instead.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Map<String, String> serialNoInfo = getSerialNoInfo(tabSelectEvent.getTabKey());
        if (serialNoInfo != null && !ObjectUtils.isEmpty(serialNoInfo)) {
            String serialNo = serialNoInfo.get("serialNo");
            String perfix = serialNoInfo.get("perfix");
            setImageStyle(serialNo, perfix, serialNoInfo.get("index"));
            showInvoiceInfo(serialNo, perfix);
        } else {
            changeImageSelect(tabSelectEvent.getTabKey());
        }
    }

    /**
     * Decodes the selection cached under selectpanel1_ for image_tab or selectpanel2_ for
     * list_tab. Characters 15–16 are the prefix (1_ or 2_), 17–20 the four-digit bill index such
     * as 1001, and the rest the serial number. The value therefore has the same layout as a
     * container key and must be at least 21 characters long. Returns null for other tabs or when
     * nothing is cached.
     */
    private Map<String, String> getSerialNoInfo(String tabKey) {
        String serialNo = "";
        if ("image_tab".equals(tabKey)) {
            serialNo = (String) this.getView().getPageCache().get("selectpanel1_");
        }
        "list_tab".equals(tabKey);
        if ("list_tab".equals(tabKey)) {
            serialNo = (String) this.getView().getPageCache().get("selectpanel2_");
        }
        if (StringUtils.isBlank(serialNo)) {
            return null;
        }
        Map<String, String> info = new HashMap<>(4);
        info.put("perfix", serialNo.substring(15, 17));
        info.put("index", serialNo.substring(17, 21));
        info.put("serialNo", serialNo.substring(21));
        return info;
    }

    /**
     * Toolbar items run only when checkPrem from LicenseFormPlugin accepts the event. Item keys
     * other than the four listed are ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (super.checkPrem(evt)) {
            String itemKey = evt.getItemKey();
            if (StringUtils.equals(itemKey, "view_config")) {
                ViewUtil.openDialog(this, null, "bds_view_config_edit", "view_config");
            } else if (StringUtils.equals(itemKey, "down_one")) {
                downOneFile();
            } else if (StringUtils.equals(itemKey, "down_bill")) {
                downBillFile();
            } else if (StringUtils.equals(itemKey, "down_batch")) {
                downBatchFile();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Handles clicks on images, image containers and the view-file buttons. For images and
        // containers, the serial number, prefix and index are cut out of the control key at fixed
        // offsets.
        String key = ((Control) evt.getSource()).getKey();
        String typeId = "";
        String index = "";
        String perfix="1_";
        if ((evt.getSource() instanceof Image) || evt.getSource() instanceof Container) {
            if ((evt.getSource() instanceof Image)) {
                Image image = (Image) evt.getSource();
                // Image keys hold the prefix at characters 11–12, the four-digit index at 13–16
                // and the serial number from 17. Container keys hold the same parts four
                // characters later, at 15, 17 and 21.
                typeId = image.getKey().substring(17, image.getKey().length());
                index = image.getKey().substring(13, 17);
                perfix = image.getKey().substring(11, 13);
            } else if ((evt.getSource() instanceof Container)) {
                Container imageContainer = (Container) evt.getSource();
                typeId = imageContainer.getKey().substring(21, imageContainer.getKey().length());
                index = imageContainer.getKey().substring(17, 21);
                perfix = imageContainer.getKey().substring(15, 17);
            }
            // The decoded parts choose which image is highlighted in which tab and bill, and whose
            // details are shown.
            setImageStyle(typeId, perfix, index);
            showInvoiceInfo(typeId,perfix);
        }
        // These buttons act on the serial number currently in the v_serial_no field, not on
        // anything decoded from the clicked key.
        if (VIEW_ORIGINAL_FILE_V.equals(key) || VIEW_SNAPSHOT_FILE_V.equals(key)) {
            String serialNo = (String) this.getModel().getValue("v_serial_no");
            showSingleImg(key, serialNo);
        }else if ("create_image_file_v".equals(key)) {
        } else if (StringUtils.equals(SHOW_SALESLIST_V, key) || StringUtils.equals(SHOW_IMAGE_V, key)) {
        }
    }

}
