/*
 * Drives an image-viewing form: while the form metadata loads it builds one root menu per bill id
 * or scan number into the image and list flex containers, and at runtime it moves the selected
 * image backwards or forwards when the custom image control reports navigation. refreshRootMeuns
 * queries image data for one bill, writes it into the page cache, builds grouped image and list
 * menus from the same view data, and sets each row's rescan and warning icons. The page cache is
 * the shared state between these steps, holding the current selection, per-index image lists, the
 * first serial number, signFlag and imageMode. registerListener must run before events arrive so
 * that this instance receives search, tab, hyperlink, click and toolbar events.
 *
 * Builds a view of collected images for one or more bills. initView reads bill ids or scan numbers
 * from the show parameters, or from an event code. For each bill, createRootMeuns queries the
 * image service and appends a collapsible image panel and a detail-list panel. State for the page
 * lives in the PageCache: running totals, a merged lookup of records by serial number and file
 * index, the first serial number, and the last selection for each tab. Tab, image and container
 * clicks decode a prefix, a four-digit bill index and a serial number from control keys, then
 * highlight that image and show its details.
 *
 * Drives an image-viewing form: for one or more comma-separated serial numbers it loads each
 * record's cached data, builds a preview entry per file and sends the list to the
 * "invoice_customcontrolap" custom control. setValueToUrlMap picks the preview URL and returns a
 * display flag, and showImg adjusts that flag against the "show_mark_image" config. A single
 * serial also fills the detail panel through showSingleInfo, which gathers field ids into show and
 * hide lists and applies both at the end. Several serials switch to the mixture panel and fill
 * detail rows instead.
 *
 * Turns invoice, cover and attachment image records, held as JSON objects, into rows of a
 * card-entry view. showInfo is the main path: it appends one row per record, chooses a field set
 * from the record's "type" ("1" cover, "2" or "3" invoice, anything else attachment), labels each
 * field through getFieldName, fills its value through getValue or the config-driven lookup, and
 * hides the unused slots and image actions. matchKeyWord fills a separate block of up to six
 * keyword-match labels. getExpenseCacheData reads per-page data from the page cache, and
 * putChildData flattens nested child images into each list of a record.
 *
 * Builds the thumbnail side menu of an image viewer form from JSON lists of invoices and
 * attachments. createMenus turns each JSON entry into a flat map of strings, holding a serial key,
 * picture address, file name, rotation, rescan and warning flags, and stores the list under a menu
 * name in a map the caller supplies. createGroupPanel later reads such a list and builds a
 * collapsible column panel of clickable cards, one per map, whose control keys all end in the
 * serial key from createMenus. The two icon helpers choose a picture when an entry has no
 * snapshot. A JSON holder of a running index is passed to every createGroupPanel call so numbering
 * continues across groups, and the static defaultTypeId keeps the serial key of the first card of
 * group 1.
 *
 * Builds, at run time, the form metadata for one collapsible group of image-file cards, one card
 * per row map in the supplied list. Each card shows either a no-permission notice or the file
 * name, a type icon with a count, a row of status tag images and optional file labels. A running
 * display number is read from and written back to the caller's JSON object, so several groups
 * built one after another are numbered as one continuous sequence. A class-wide static field
 * records the serial number of the first row of the group built with num 1.
 *
 * Builds the display metadata for invoice-type badges and reacts to clicks on an invoice detail
 * page. Badge images come from the invoice type record's icon and name when both are set,
 * otherwise from a fixed table keyed by InputInvoiceTypeEnum codes. onGetControl hands back
 * runtime controls for dynamically keyed type panels, images, labels and group panels, each with
 * this plugin as click listener, so their clicks reach it. setImageStyle highlights one type panel
 * per prefix and uses the page cache to remember it, so the panel highlighted before can be
 * restored. Clicking an original or snapshot hyperlink swaps which link each row shows, builds one
 * URL map per detail row from cached data keyed by serial_no, and passes the list to showImg.
 *
 * Backs the image-viewing page: it reacts when child forms close and after toolbar operations
 * finish, then updates stored file and bill records and refreshes what the page shows. Closing a
 * label selection replaces the selected file's labels. It then patches the cached view data and
 * the label controls of the image selected in the page cache. Closing the view settings form
 * changes which panels are visible and redraws the current tab. Operations set or clear the rescan
 * flag on a collected file, open the supplement page or the match list for the resolved bill, or
 * open the label picker. Most steps rely on page-cache entries and the "tabap" tab that the rest
 * of the plugin keeps filled.
 *
 * Backs an image-viewing form by keeping its state in the page cache. Each bill has a JSON record
 * under VIEW_IMAGE_LIST_KEY_ plus an index, holding its scan number, ordered image list and
 * counts. A selection string under VIEW_IMAGE_LIST_SELECT, written as perfix,index,serialNo,
 * points at the image being viewed. putImageListCache writes the records, showImagePageMsg writes
 * the selection and refreshes the page label, and getSelectImage joins the two so that page
 * search, downloads, merge export and file lookups all read the same current image. Label
 * permissions come from a snapshot map of serial number to "true"/"false" built from the viewdata
 * cache, and every download path refuses when any file it covers maps to "false". The selection
 * must be written before these readers do anything, since each returns early or reports failure
 * when it is empty.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.enums.ViewImageField;
import kd.imc.bds.common.enums.ViewImageFieldConfig;
import kd.imc.bds.common.enums.ViewImageFieldEnum;
import kd.imc.bds.common.expense.IImageExportService;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.expense.constant.SaveImageConstant;
import kd.imc.bds.common.export.DownloadTaskService;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.KeyWordMatchService;
import kd.imc.bds.common.model.ViewImageDTO;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.service.InvoiceTypeService;
import kd.imc.bds.common.service.LabelService;
import kd.imc.bds.common.utils.BigDecimalUtil;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.DynamicObjectUtil;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.JpgUtils;
import kd.imc.bds.common.utils.UrlServiceUtils;
import kd.imc.bds.common.utils.ViewUtil;
import kd.imc.bds.formplugin.collect.viewimagefilter.IViewImageFilter;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Implements the listener interfaces so that registerListener can register this same instance on
 * the search box, the tab, the detail grid and the buttons.
 *
 * 明细查看界面
 *
 * 影像调阅界面插件
 *
 * Form plugin that registers as a listener for tab selection, hyperlink clicks, row clicks and
 * search entry; the code here only assembles panel metadata.
 *
 * Registered for tab-select, hyperlink, row-click and search-enter events; clicks on the dynamic
 * controls reach it because onGetControl adds this plugin as their click listener.
 *
 * Both entry points dispatch on a string key: closedCallBack on the action id of the closed form,
 * afterDoOperation on the operation key.
 *
 * 查看影像明细
 *
 * 影像调阅
 * */
public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener, SearchEnterListener {
    /**
     * Shared logger, used here only to record the snapshot size and the merge-export failure when
     * no image is selected.
     */
	private static Log LOGGER = LogFactory.getLog(ViewImagePlugin.class);
	/**
	 * Static, so one value is shared by every plugin instance; each call with num 1 and a
	 * non-empty list overwrites it with that list's first serial_no.
	 *
     * Static, so it is shared by every instance of this plugin; createGroupPanel overwrites it
     * with the serial key of the first card each time it builds group number 1.
     */
	private static String defaultTypeId=null;
	private static final String INVOICES_CACHE_KEY = "viewdata";
	private static final String CUSTOM_PARAMS_CACHE_KEY = "customParams";
	private static final String INVOICE_IMAGEAP = "invoice_imageap";
	private static final String COVER_IMAGEAP = "cover_imageap";
	private static final String KEY_TYPE_TREE = "treeviewap";
	private static final String TABAP = "tabap";
	private static final String IMAGE_TAB = "image_tab";
	private static final String CREATE_IMAGE_FILE = "create_image_file";
	private static final String CREATE_IMAGE_FILE_V = "create_image_file_v";
    /**
     * Both constants are card-entry control keys: showInfo hides each bare key and its
     * "f_"-prefixed twin by default, then passes VIEW_ORIGINAL_FILE to isShowCreateImg when the
     * record has an image URL.
     *
     * 原文件
     *
     * Hyperlink field key inside detail card entry rows; the _V variant below is the page-level
     * control used when no card entry is available.
     */
    private static String VIEW_ORIGINAL_FILE = "view_original_file"; //查看原影像
    /**
     * Keys of the buttons that open the original file or snapshot of the image whose serial number
     * is held in v_serial_no; click compares the event source key against these.
     *
     * Holds "view_original_file", so StringUtils.contains(opName, VIEW_ORIGINAL_FILE) in
     * setValueToUrlMap is true for this value too, and passing it selects the original-file URL
     * path.
     */
	private static String VIEW_ORIGINAL_FILE_V = "view_original_file_v";
    /**
     * Hidden, together with SHOW_IMAGE_V, whenever showSingleInfo renders a cover or an
     * attachment.
     */
	private static String SHOW_SALESLIST_V = "v_show_saleslist";
	private static String SHOW_IMAGE_V = "v_show_image";
	private static String PERFIX_SINGLE="v_";
	
    /**
     * 快照文件
     */
	private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";
    /**
     * Id of the switch-to-snapshot control; showSingleInfo shows it only when isOriginalView()
     * holds.
     */
	private static String VIEW_SNAPSHOT_FILE_V = "view_snapshot_file_v";
	private static final String LIST_TAB = "list_tab";
	private static final String INVOICE_DETAIL_ENTRYENTITY = "detail_entryentity";
	private static final String ATTACH_ENTRYENTITY = "attach_entryentity";
	private static final String TITLE_LABELAP = "title_labelap";// 顶部单号及明细/附件数量
	private static final String CAHCE_CUSTOM_PARAM = "cahce_custom_param";
    private static final String CURRENT_SERIAL_NO = "current_serial_no";
    private static final String INVOICE_ATTACH_CACHE_KEY = "invoice_attach";
    /**
     * The two prefixes are passed to createMenus with the same view data, so the image panel menu
     * and the list panel menu stay apart even though they are built from identical rows.
     */
    private static final String PERFIX_IMAGE = "1_";
    private static final String PERFIX_LIST = "2_";
    private static final String DISPLAY_FLAG_SHOWIMAGE = "showImage";
    private static final String DISPLAY_FLAG_CUTEIMAGE = "cuteImage";
    private static final String DISPLAY_FLAG_MARKIMAGE = "markImage";
    private static final String DISPLAY_FLAG_SHOWOTHER = "showOther";
	private static final String SINGLE_FLEX_PERFIX = "k_flex_";
	private static final String MIXTURE_FLEX_PERFIX = "f_flex_";
    private static final int FIELD_FLEX_MAX_INDEX = 20;
    /**
     * First menu index handed out in loadCustomControlMetas; each further bill or scan number
     * takes the next value, so two bills get 1001 and 1002.
     */
    private static final int INDEX_START = 1001;
    private static final String KEY_TOTAL_TAX_AMOUNT = "total_tax_amount";
    private static final String KEY_INVOICE_TOTAL_AMOUNT = "invoice_total_amount";
    private static final String KEY_INVOICE_COUNT = "invoice_count";
    private static final String KEY_ATTACH_COUNT = "attach_count";
    private static final String KEY_COVER_COUNT = "cover_count";
    private static final String FIRST_SERIAL_NO = "first_serial_no";
	private static final String LABEL_PERM_SNAPSHOT = "label_perm_snapshot";
	private static final String VIEW_CONFIG = "view_config";
	private static final String ADD_IMAGE = "add_image";
	private static final String MARK_RESCAN = "mark_rescan";
	private static final String CANCEL_MARK_RESCAN = "cancel_mark_rescan";
	private static final String DOWN_ONE = "down_one";
	private static final String DOWN_BILL = "down_bill";//下载当前单据
	private static final String DOWN_BATCH = "down_batch";//批量下载
	private static final String MERGE_IMAGE_EXPORT = "merge_image_export";//智能合票导出
	private static final String VIEW_SIGN_RESULT = "view_sign_result";//人工匹配按钮
	private static final String MATCH_MANUAL = "人工匹配";
	private static final String MATCH_AUTO = "系统匹配";

	/**
	 * Two HTML non-breaking-space entities placed between a card's running number and its text, so
	 * number 3 and file a.pdf display as "3&nbsp;&nbsp;a.pdf".
	 */
	private static final String SPLIT = "&nbsp;&nbsp;";

	/**
	 * Icon font classes for the attachment-count vector that each readable card builds.
	 */
	private static final String FJ_ICON = "kdfont kdfont-fujian";

	@Override
    public void initialize()
    {
    }
	/**
	 * Every control fetched here must exist on the form, otherwise calling a method on the
	 * returned control fails before the later listeners are added.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		Search nextPageEdit =(Search) this.getView().getControl("searchap");
        nextPageEdit.addEnterListener(this);
        Tab tab1 = (Tab)this.getView().getControl(TABAP);
        tab1.addTabSelectListener(this);
        EntryGrid entryGrid = this.getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        // Only the *_v variants of the file and sales-list keys are wired for clicks; the plain
        // keys declared above are not registered here.
        this.addClickListeners(new String[] { CREATE_IMAGE_FILE_V,VIEW_ORIGINAL_FILE_V,VIEW_SNAPSHOT_FILE_V,SHOW_SALESLIST_V,SHOW_IMAGE_V});
        this.addItemClickListeners(new String[] { "toolbarap" });
	}
	/**
	 * initView runs before saveLabelPermSnapshot, so the snapshot is taken after the navigation
	 * bar has been set up.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 底部导航栏控制
		initView();
		saveLabelPermSnapshot();
	}
	
	/**
	 * Acts only on events from invoice_customcontrolap named imageIndex or keyboardOpera; all
	 * other keys and event names fall through without effect.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		// 控件标识
		String key = e.getKey();
		if (StringUtils.equals(key, "invoice_customcontrolap")) {
			// 事件名称
			String eventName = e.getEventName();
			// 事件参数值
			String eventArgs = e.getEventArgs();
			if ("imageIndex".equals(eventName) || "keyboardOpera".equals(eventName)) {
				// The cached selection is read as three comma-separated parts: prefix, list index
				// and serial number of the image now shown; an empty value ends the handler.
				String selectImage = getPageCache().get("VIEW_IMAGE_LIST_SELECT");
				if (StringUtils.isEmpty(selectImage)) {
					return;
				}
				String[] selectIndex = selectImage.split(",");
				String perfix = selectIndex[0];
				String index = selectIndex[1];
				String viewFileIndex = selectIndex[2];
				// The list index from the selection is appended to VIEW_IMAGE_LIST_KEY_ to find
				// the cached JSON whose imageArr holds the images in display order.
				String imageStr = this.getView().getPageCache().get("VIEW_IMAGE_LIST_KEY_" + index);
				if (StringUtils.isEmpty(imageStr)) {
					return;
				}
				JSONObject infoJson = JSONObject.parseObject(imageStr);
				JSONArray imageArr = infoJson.getJSONArray("imageArr");
				if (imageArr == null) {
					return;
				}
				int currPosition = -1;
				for (int i = 0; i < imageArr.size(); i++) {
					JSONObject imageJson = imageArr.getJSONObject(i);
					String tempSerialNo = imageJson.getString("serialNo");
					// An entry holds one serial per invoice of its file, joined by commas; the first
					// entry holding the selected serial whole wins.
					if (("," + tempSerialNo + ",").contains("," + viewFileIndex + ",")) {// 比对单据唯一编码
						currPosition = i;
						break;
					}
				}
				// If the selected serial is not found, or the event carries no arguments, nothing
				// is redrawn.
				if (currPosition != -1 && StringUtils.isNotEmpty(eventArgs)) {
					JSONObject operaJson = JSONObject.parseObject(eventArgs);
					String opera = operaJson.getString("type");
					// Starting from the current position means an unknown type, or a move blocked
					// at either end, redisplays the same image. With three images at position 1,
					// "prev" gives 0 and "next" gives 2; a further "next" at 2 only shows the
					// bottom notification.
					int newPosition = currPosition;
					if (StringUtils.equals(opera, "prev")) {
						if (currPosition - 1 < 0) {
							this.getView().showSuccessNotification(ResManager.loadKDString("已经到顶", "ViewImagePlugin_2",
									"imc-bds-formplugin", new Object[0]));
						} else {
							newPosition = currPosition - 1;
						}
					} else if (StringUtils.equals(opera, "next")) {

						if (currPosition + 1 >= imageArr.size()) {
							this.getView().showSuccessNotification(ResManager.loadKDString("已经到底", "ViewImagePlugin_3",
									"imc-bds-formplugin", new Object[0]));
						} else {
							newPosition = currPosition + 1;
						}
					}
					JSONObject imageJson = imageArr.getJSONObject(newPosition);
					String view_file_index=imageJson.getString("serialNo");
					// The style is set on the new serial before its invoice details are shown,
					// using the prefix and index from the original selection.
					setImageStyle(view_file_index, perfix, index);
					showInvoiceInfo(view_file_index, perfix);
				}
			return;
			}
		}
	}
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		// The event source is the form's show parameter, so the custom params read below are the
		// ones the opener passed in.
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		String pageId = showParameter.getPageId();
		Map<String, Object> customParams = showParameter.getCustomParams();
		String expenseId="";
		String scanBillNo="";
		String resource="";
		//支持外部调阅关联参数
		String eventCode = (String) customParams.get("eventCode");
        // With an event code, scanBillNo and resource come only from the resolved event
        // parameters; if that lookup returns null both stay empty.
        if (StringUtils.isNotBlank(eventCode)) {
        	JSONObject param4EventCode = EventCodeUtils.getParam4EventCode(eventCode);
        	if(param4EventCode!=null) {
        		scanBillNo = (String) param4EventCode.get("scanBillNo");
				resource = (String) param4EventCode.get("resource");
        		LOGGER.info("影像调阅参数:{}", param4EventCode.toJSONString());
    		}
        }else {
        	expenseId = (String) customParams.get("expenseId");
        	scanBillNo = (String) customParams.get("scanBillNo");
        	resource = (String) customParams.get("resource");
        }
		// billIds are always read from the custom params, whichever branch supplied the scan
		// number.
		List<Long> billIds = (List<Long>) customParams.get("billIds");
		LOGGER.info("影像调阅参数:{}", JSONObject.toJSONString(customParams));
		// Without a scan number and without bill ids no menus are built and the flex containers
		// get no items.
		if (StringUtils.isBlank(scanBillNo) && CollectionUtils.isEmpty(billIds)) {
			return;
		}
		List<String> scanBillNoList = CommonUtils.getMultiValues(scanBillNo);
		
		FlexPanelAp rootImgPanelAp = new FlexPanelAp();
		rootImgPanelAp.setKey("typeflexpanel_img_root");
		
		FlexPanelAp rootListPanelAp = new FlexPanelAp();
		rootListPanelAp.setKey("typeflexpanel_list_root");
	
		int index = INDEX_START;
		
		// Manual matching is switched on only by the exact string "1"; any other value, or no
		// value, leaves it false.
		String manualSignStr = (String) showParameter.getCustomParams().get("manualSign");
		Boolean manualSign = Boolean.FALSE;
		if(StringUtils.isNotEmpty(manualSignStr) && "1".equals(manualSignStr)) {
			manualSign = Boolean.TRUE;
		}
		// Bill ids take precedence: when any are present the scan numbers are ignored, and each
		// bill gets its own index starting at INDEX_START.
		if (!CollectionUtils.isEmpty(billIds)) {
			for (Long billid : billIds) {
				createRootMeuns(rootImgPanelAp,rootListPanelAp,billid,null, resource, pageId, index++, manualSign);
			}
		} else {
			for (String scanNo : scanBillNoList) {
				createRootMeuns(rootImgPanelAp,rootListPanelAp,null, scanNo, resource, pageId, index++, manualSign);
			}
		}
	
		// Only the items of the temporary root panels are handed to the client, so they become
		// children of the existing image_flex and list_flex containers rather than new panels.
		Map<String, Object> mapHead = new HashMap<String, Object>();
		mapHead.put("id", "image_flex");
		mapHead.put("items", rootImgPanelAp.createControl().get("items"));
		e.getItems().add(mapHead);
		
		Map<String, Object> mapListHead = new HashMap<String, Object>();
		mapListHead.put("id", "list_flex");
		LOGGER.info("构造参数rootListPanelAp：{}", JSONObject.toJSONString(rootListPanelAp));
		mapListHead.put("items", rootListPanelAp.createControl().get("items"));
		e.getItems().add(mapListHead);
	}
	/**
	 * Does nothing unless the image query reports success; the index must match the one used when
	 * the menus were first built so that the cache and control keys line up.
	 */
	private void refreshRootMeuns(Long billId,String scanNo, String resource, String pageId, int index, Boolean manualSign) {
		
		JSONObject expenseMessage = ImageQueryService.queryImageInfo(scanNo, billId, resource, manualSign);
		if (ResultContant.isSuccess(expenseMessage)) {
			JSONObject expenseData = expenseMessage.getJSONObject("data");
			this.putChildData(expenseData);
			JSONArray coverArray = expenseData.getJSONArray("cover");
			JSONArray attachmentArray = expenseData.getJSONArray("attachment");
			JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
			JSONArray paperInvoiceArray = expenseData.getJSONArray("paperInvoice");
			JSONArray overSeaInvoiceArray = expenseData.getJSONArray("overSeaInvoice");
			String signFlag = expenseData.getString("signFlag");
			String imageMode = expenseData.getString("imageMode");
			// A PageCache is opened for the given pageId, so signFlag and imageMode are stored for
			// that page id rather than through this view's own cache.
			PageCache pageCache = new PageCache(pageId);
			pageCache.put("signFlag", signFlag);
			pageCache.put("imageMode", imageMode);
			// Returns when cover, electronic, paper and overseas invoice and attachment arrays are
			// all empty.
			if (CollectionUtils.isEmpty(coverArray) && CollectionUtils.isEmpty(electronicInvoiceArray)
					&& CollectionUtils.isEmpty(paperInvoiceArray) && CollectionUtils.isEmpty(attachmentArray)
					&& CollectionUtils.isEmpty(overSeaInvoiceArray)) {
				return;
			}
			
			// The menu title falls back from the returned imageNo to a lookup by bill id, and
			// finally to a fixed label, so it is never empty below.
			scanNo = expenseData.getString("imageNo");
			String invoiceFormCount = expenseData.getString("invoiceFormCount");
			String deductionFormCount = expenseData.getString("deductionFormCount");
			if (StringUtils.isEmpty(scanNo)) {
				scanNo = ImageQueryService.queryImageNoBybillid(billId);
			}
			if (StringUtils.isEmpty(scanNo)) {
				scanNo = "影像单据";
			}
			Map<String, List<Map<String, String>>> imageGroupMap = new LinkedHashMap<>();
			Map<String, List<Map<String, String>>> listGroupMap = new LinkedHashMap<>();
			// An already cached first serial number is kept; otherwise it becomes the serial of
			// the first row of the first group, which therefore must not be empty.
			String imgSerialNo = pageCache.get(FIRST_SERIAL_NO);
			
			String unitMsg = ViewImagePlugin.getUnitMsg();
			// scanNo is reassigned above, so the lambda captures this separate effectively final
			// copy.
			String finalScanNo = scanNo;
			List<ViewImageDTO> viewImageDTOS = ImageQueryService.groupViewImageDTO(expenseMessage, allData -> this.viewImageFilter(finalScanNo, allData));
			JSONArray viewDataAll = new JSONArray();
			for (ViewImageDTO dto : viewImageDTOS) {
				JSONArray nowGroup = dto.getGroupData();
				String groupName = dto.getGroupName();
				JSONArray viewData = dto.getViewData();
				// The group size is substituted into the pattern formed by groupName followed by
				// unitMsg, so any format specifier in either string is applied here.
				String viewName = String.format(groupName + unitMsg, nowGroup.size());
				this.insertDataToCache(nowGroup, pageId);
				viewDataAll.addAll(viewData);
				this.createMenus(imageGroupMap, viewData, viewName, true, PERFIX_IMAGE, index);
				this.createMenus(listGroupMap, viewData, viewName, true, PERFIX_LIST, index);
				if (StringUtils.isEmpty(imgSerialNo)) {
					imgSerialNo = nowGroup.getJSONObject(0).getString("serialNo");
				}
			}
			// All groups' view data is cached once, after the loop, under this bill's index
			// together with the form counts.
			this.putImageListCache(viewDataAll, null, null, null, scanNo, index, pageCache, invoiceFormCount, deductionFormCount, expenseData);
			if (StringUtils.isNotEmpty(imgSerialNo)) {
				pageCache.put(FIRST_SERIAL_NO, imgSerialNo);
			}
			
			
			JSONObject indexJson = new JSONObject();
			indexJson.put("index", 1);
			int num = 1;
			// For every image row, rescan status "1" and "2" each pick their own icon and leave
			// the status image visible; any other value sets the default icon and then hides it.
			for (Iterator<Map.Entry<String, List<Map<String, String>>>> it = imageGroupMap.entrySet().iterator(); it.hasNext(); ++num) {
				Map.Entry<String, List<Map<String, String>>> entry = it.next();
				List<Map<String, String>>  list = entry.getValue();
				for (Map<String, String> pictureRow : list) {
					String typeid = pictureRow.get("serial_no");
					String rescanStatus = pictureRow.get("rescanStatus");
					String hasWarning =pictureRow.get("hasWarning");
					Image image = (Image) this.getControl("typeimage3_"+typeid);
					this.getView().setVisible(Boolean.valueOf(true), new String[]{"typeimage3_" + typeid });
					if ("1".equals(rescanStatus)) {
						image.setUrl("/kingdee/imc/images/pc/icons/label/fpy_xts.png");
					}else if("2".equals(rescanStatus)) {
						image.setUrl("/kingdee/imc/images/pc/icons/label/fpy_yts.png");
					}else {
						image.setUrl("/kingdee/imc/images/pc/icons/label/fpy_wts.png");
						image.setInvisible(false);
						this.getView().setVisible(Boolean.valueOf(false), new String[]{"typeimage3_" + typeid });
					}
					Image warningImage = (Image) this.getControl("typeimage_warn_"+typeid);
					// The warning icon is optional per row; when present it is shown only for
					// hasWarning "1".
					if(warningImage!=null) {
						this.getView().setVisible("1".equals(hasWarning), new String[]{"typeimage_warn_" + typeid });
					}
				}
			}
			indexJson.put("index", 1);
			int num2 = 10000;
			// Same status handling for the list menu's label controls, followed by the file-label
			// panel.
			for (Iterator<Map.Entry<String, List<Map<String, String>>>> it = listGroupMap.entrySet().iterator(); it.hasNext(); ++num2) {
				Map.Entry<String, List<Map<String, String>>> entry = it.next();
				List<Map<String, String>>  list = entry.getValue();
				for (Map<String, String> pictureRow : list) {
					String typeid = pictureRow.get("serial_no");
					String rescanStatus = pictureRow.get("rescanStatus");
					Label label = (Label) this.getControl("typelabel8_"+typeid);
					this.getView().setVisible(Boolean.valueOf(true), new String[]{"typelabel8_" + typeid });
					if ("1".equals(rescanStatus)) {
						label.setUrl("/kingdee/imc/images/pc/icons/label/fpy_xts.png");
					}else if("2".equals(rescanStatus)) {
						label.setUrl("/kingdee/imc/images/pc/icons/label/fpy_yts.png");
					}else {
						label.setUrl("/kingdee/imc/images/pc/icons/label/fpy_wts.png");
						label.setInvisible(false);
						this.getView().setVisible(Boolean.valueOf(false), new String[]{"typelabel8_" + typeid });
					}
					String hasWarning =pictureRow.get("hasWarning");
					String fileLabels =pictureRow.get("fileLabels");
					Label fileLabelCtrl = (Label) this.getControl("typelabel_filelabel_"+typeid);
					if(fileLabelCtrl!=null) {
						// Non-empty fileLabels are shown with a "标签：" prefix and reveal the label
						// panel; otherwise the text is cleared and the panel hidden.
						if(StringUtils.isNotEmpty(fileLabels)) {
							fileLabelCtrl.setText("标签："+fileLabels);
							this.getView().setVisible(Boolean.valueOf(true), new String[]{"typeflexpanel_label_" + typeid });
						}else {
							fileLabelCtrl.setText("");
							this.getView().setVisible(Boolean.valueOf(false), new String[]{"typeflexpanel_label_" + typeid });
						}
					}
				}
			}
		}
	}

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
                createMenus(imageGroupMap, viewData, viewName, true, PERFIX_IMAGE, index);
                createMenus(listGroupMap, viewData, viewName, true, PERFIX_LIST, index);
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
        int index = INDEX_START;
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
        setImageStyle(imgSerialNo, PERFIX_IMAGE, String.valueOf(INDEX_START));
        showInvoiceInfo(imgSerialNo, PERFIX_IMAGE);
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
            serialNo = this.getView().getPageCache().get("selectpanel1_");
        }
        "list_tab".equals(tabKey);
        if ("list_tab".equals(tabKey)) {
            serialNo = this.getView().getPageCache().get("selectpanel2_");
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
        String perfix=PERFIX_IMAGE;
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

    /**
     * One preview entry is added per comma-separated serial, in input order, all sent with the
     * fixed prefix "1_". showPdf is overwritten on every pass, so the last serial decides the
     * display flag. A denied serial gets the placeholder icon with previewType "0" and the flag
     * "showImage".
     */
    private void showSingleImg(String opName, String serialNo) {
        String[] serialNos = serialNo.split(",");
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        Map<String, Object> urlMap = null;
        String serialNo1 = null;
        JSONObject invoice = null;
        String showPdf = "markImage";
        for (String serial : serialNos) {
            if (this.isFileNoPermission(serial)) {
                urlMap = new HashMap<>();
                urlMap.put("url", "/kingdee/imc/images/pc/icons/label/fpy_attach_tiny.png");
                urlMap.put("previewType", "0");
                urlList.add(urlMap);
                showPdf = "showImage";
            } else {
                invoice = this.getExpenseCacheData(serial);
                urlMap = new HashMap<>();
                showPdf = this.setValueToUrlMap(urlMap, invoice, opName);
                urlList.add(urlMap);
            }
        }
        // isShowSnapshotImg is called only after the image list has been sent.
        this.showImg(urlList, PERFIX_IMAGE, showPdf);
        isShowSnapshotImg(null, 0, opName);
    }

    /**
     * A single serial is handed to showSingleInfo. Several serials switch to the mixture panel,
     * rebuild the detail rows and send all previews at once.
     */
    private void showInvoiceInfo(String serialNo, String perfix) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        String[] serialNos = serialNo.split(",");
        if (serialNos.length == 1) {
            showSingleInfo(serialNo, perfix);
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"flex_mixture"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flex_single"});

        JSONObject invoice = null;
        // Old detail rows are cleared first, so rows from an earlier selection do not stay next to
        // the new ones.
        this.getModel().deleteEntryData("detail_entryentity");
        // index counts every serial, denied ones included, so a row index matches the position in
        // the list. For "A,B,C" with B denied, showInfo gets 1 for A and 3 for C.
        int index = 1;
        Map<String, Object> urlMap = null;
        List<Map<String, Object>> urlList = new ArrayList<>(serialNos.length);
        String showPdf = "markImage";
        for (String serial : serialNos) {
            if (this.isFileNoPermission(serial)) {
                urlMap = new HashMap<>();
                urlMap.put("url", "/kingdee/imc/images/pc/icons/label/fpy_attach_tiny.png");
                urlMap.put("previewType", "0");
                urlList.add(urlMap);
                showPdf = "showImage";
                index++;
            } else {
                invoice = this.getExpenseCacheData(serial);
                this.setFileLabel(invoice);
                urlMap = new HashMap<>();
                String opName = null;
                // opName stays null outside the original view, which lets setValueToUrlMap fall
                // back to the record's own viewOriginalFile flag.
                if (isOriginalView()) {
                    opName = VIEW_ORIGINAL_FILE_V;
                }
                showPdf = this.setValueToUrlMap(urlMap, invoice, opName);
                urlList.add(urlMap);
                this.showInfo(invoice, index);
                index++;
            }
        }
        showImg(urlList, perfix, showPdf);
    }

    /**
     * Builds the JSON payload for the custom control: page id, URL list, target flex and display
     * flag, plus optional viewer settings.
     */
    private void showImg(List<Map<String, Object>> urlList, String perfix, String displayFlag) {

        CustomControl customcontrol = (CustomControl) this.getControl("invoice_customcontrolap");

        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_flex_show");
        String markImage = ImcConfigUtil.getValue("bds_config", "show_mark_image");
        // A "show_mark_image" value of "0" turns markImage into showImage. Any other value,
        // missing included, turns showImage into markImage. showOther passes through unchanged.
        if ("0".equals(markImage)) {
            if ("markImage".equals(displayFlag)) {
                displayFlag = "showImage";
            }
        } else {
            if ("showImage".equals(displayFlag)) {
                displayFlag = "markImage";
            }
        }
        if (StringUtils.isNotEmpty(displayFlag)) {
            map.put("displayFlag", displayFlag);
        }
        // The timestamp makes every payload differ, even when the URL list is the same as last
        // time.
        map.put("time", System.currentTimeMillis());
        String wpsView = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "wpsView");
        String customjs = ImcConfigUtil.getValue("rim_plugin_viewinvoice", "customjs");
        // The viewer settings are added only when the config returns a non-empty value.
        Optional.ofNullable(wpsView).filter(StringUtils::isNotEmpty).ifPresent(val -> map.put("wpsView", val));
        Optional.ofNullable(customjs).filter(StringUtils::isNotEmpty).ifPresent(val -> map.put("customjs", val));

        customcontrol.setData(map);
    }

    /**
     * Fills urlMap with the preview URL and type, rotation, pixel and region, and returns the
     * display flag. The "view_image_setvaluetourlmap" config chooses between two rule sets: "1"
     * selects the block below, and any other value falls through to the rules after it.
     */
    private String setValueToUrlMap(Map<String, Object> urlMap, JSONObject data, String opName) {
        // A caller-supplied opName wins; only a null one takes the record's viewOriginalFile flag.
        if (opName == null && "1".equals(data.getString("viewOriginalFile"))) {
            opName = VIEW_ORIGINAL_FILE;
        }
        if ("1".equals(ImcConfigUtil.getValue("bds_config", "view_image_setvaluetourlmap"))) {
            boolean isCover = StringUtils.equals(data.getString("imageType"), "cover");
            boolean isAttach = StringUtils.equals(data.getString("imageType"), "attach");
            // An attachment is forced to its original file when "view_image_attach_ori" is "1".
            if (isAttach && "1".equals(ImcConfigUtil.getValue("bds_config", "view_image_attach_ori"))) {
                opName = VIEW_ORIGINAL_FILE;
            }
            urlMap.put("rotateDeg", Optional.ofNullable(data.getString("rotationAngle")).orElse("0"));
            urlMap.put("pixel", Optional.ofNullable(data.getString("pixel")).orElse(""));
            urlMap.put("region", Optional.ofNullable(data.getString("region")).orElse(""));
            String url;
            // The key order sets the preference. The original path tries pdf and download URLs
            // first and the snapshot last, while the default path starts with snapshotUrl.
            if (StringUtils.contains(opName, VIEW_ORIGINAL_FILE)) {
                url = CommonUtils.getJsonValue(data, String.class, true, new String[]{"pdfurl", "pdfUrl", "downloadUrl", "localUrl", "downloadUrl", "imageUrl", "snapshotUrl"});
            } else {
                url = CommonUtils.getJsonValue(data, String.class, true, new String[]{"snapshotUrl", "downloadUrl", "imageUrl", "localUrl", "pdfurl", "pdfUrl", "downloadUrl"});
            }
            // Whether the file is an image is judged from its file name, the chosen URL and
            // fileType together.
            final boolean isImage = FileUtils.isImage("", CommonUtils.getJsonValue(data, String.class, new String[]{"fileName", "originalFileName"}), url, CommonUtils.getJsonValue(data, String.class, new String[]{"fileType"}));

            Map<String, String> urlMapsInfo = new HashMap<>(8);
            String showPdf;
            // Images default to markImage but drop to showImage for original, attachment or cover
            // views. Non-images always return showOther.
            if (isImage) {
                showPdf = "markImage";
                if ((StringUtils.contains(opName, VIEW_ORIGINAL_FILE) || isAttach || isCover)) {
                    showPdf = "showImage";
                }
                // With download-URL viewing enabled, images skip the preview service and use the
                // download URL with previewType "0". Otherwise urlMapsInfo stays empty and the
                // preview service fills it below.
                if (BdsConfigContant.viewImageByDownloadUrl()) {
                    urlMapsInfo.put("url", UrlServiceUtils.getDownloadUrl(url));
                    urlMapsInfo.put("previewType", "0");
                }
            } else {
                showPdf = "showOther";
            }
            if (urlMapsInfo.isEmpty()) {
                urlMapsInfo = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
            }
            urlMap.putAll(urlMapsInfo);
            return showPdf;
        }


        // The second rule set begins here.
        String showPdf = "markImage";// 版式文件 定义为markImage 固化图片定义为showImage
        String snapshotUrl = data.getString("snapshotUrl");

        String fileType = data.getString("fileType");
        String type = data.getString("type");
        // For fileType 1, 5, 6, 7 or 8 with no snapshot, the download URL, or else the local URL,
        // is previewed as showOther.
        if (("1".equalsIgnoreCase(fileType) || "7".equalsIgnoreCase(fileType)
                || "6".equalsIgnoreCase(fileType) || "8".equalsIgnoreCase(fileType)
                || "5".equalsIgnoreCase(fileType)) && StringUtils.isEmpty(snapshotUrl)) {
            showPdf = "showOther";
            snapshotUrl = Optional.ofNullable(data.getString("downloadUrl"))
                    .orElseGet(() -> data.getString("localUrl"));
        }

        // An empty snapshotUrl leaves the snapshot fields unset and forces the original-file path
        // below.
        boolean notSnapshotUrl = false;
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            Map<String, String> urlMapsInfo = UrlServiceUtils.getAttachmentPreviewUrlAndType(snapshotUrl);
            urlMap.putAll(urlMapsInfo);
        } else {
            notSnapshotUrl = true;
        }
        urlMap.put("rotateDeg", Optional.ofNullable(data.getString("rotationAngle"))
                .orElse("0"));
        urlMap.put("pixel", Optional.ofNullable(data.getString("pixel")).orElse(""));
        urlMap.put("region", Optional.ofNullable(data.getString("region")).orElse(""));

        String imageType = data.getString("imageType");
        // The original-file path runs when the original was requested, the file is an attachment
        // or no snapshot exists. fileType "6" never enters it, so it keeps the snapshot result
        // from above.
        if (StringUtils.contains(opName, VIEW_ORIGINAL_FILE) || StringUtils.equals(imageType, "attach")
                || notSnapshotUrl) {
            if (!"6".equals(fileType)) {
                String pdfUrl = CommonUtils.getJsonValue(data, String.class, true, "pdfurl", "pdfUrl", "downloadUrl", "localUrl");

                // An empty or .ofd URL falls back to imageUrl.
                if (StringUtils.isEmpty(pdfUrl)
                        || StringUtils.endsWithIgnoreCase(pdfUrl, "ofd")) {
                    pdfUrl = data.getString("imageUrl");
                }

                // The flag becomes showImage here even if no URL is found after that.
                showPdf = "showImage";
                if (StringUtils.isNotEmpty(pdfUrl) && !"6".equalsIgnoreCase(fileType)) {
                    String fType = FileUtils.getFileType(pdfUrl);
                    // putAll replaces any snapshot entries with this URL's. For fileType "2" and a
                    // .png URL the flag stays showImage. A .pdf URL, or fileType 1, 4, 5, 7 or 8,
                    // gives showOther.
                    if (!"pdf".equalsIgnoreCase(fType)
                            && !"1".equals(fileType)
                            && !"4".equals(fileType)
                            && !"5".equals(fileType)
                            && !"8".equals(fileType)
                            && !"7".equals(fileType)

                    ) {
                        Map<String, String> urlMapsInfo = UrlServiceUtils
                                .getAttachmentPreviewUrlAndType(pdfUrl);
                        urlMap.putAll(urlMapsInfo);
                    } else {
                        showPdf = "showOther";
                        Map<String, String> urlMapsInfo = UrlServiceUtils
                                .getAttachmentPreviewUrlAndType(pdfUrl);
                        urlMap.putAll(urlMapsInfo);
                    }
                }
            }
        }
        return showPdf;
    }

    /**
     * Renders one record: the preview, header values, a type-dependent field grid, verification,
     * keyword matching, warning and the view-switch buttons. Every visibility change is collected
     * first and applied at the end, hidden ids after shown ones, so an id in both lists ends up
     * hidden.
     */
    private void showSingleInfo(String serialNo, String perfix) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }

        // A denied serial shows the no-permission view and nothing else from this method.
        if (this.isFileNoPermission(serialNo)) {
            this.showNoPermissionView(perfix);
            return;
        }

        List<String> show = Lists.newArrayListWithExpectedSize(FIELD_FLEX_MAX_INDEX);
        List<String> hide = Lists.newArrayListWithExpectedSize(FIELD_FLEX_MAX_INDEX);

        this.getModel().deleteEntryData("attach_entryentity");
        show.add("flex_single");
        hide.add("flex_mixture");
        List<Map<String, Object>> urlList = new ArrayList<>(1);

        JSONObject invoice = this.getExpenseCacheData(serialNo);
        JSONArray items = invoice.getJSONArray("items");
        ImageQueryService.getTaxRate(items);

        Map<String, Object> urlMap = new HashMap<>();
        String opName = null;
        if (isOriginalView()) {
            opName = VIEW_ORIGINAL_FILE_V;
        }
        String showPdf = setValueToUrlMap(urlMap, invoice, opName);
        urlList.add(urlMap);
        this.showImg(urlList, perfix, showPdf);

        // invoiceType can be null when the record has no invoice_type; it is still passed to the
        // field and type helpers.
        Long invoiceType = invoice.getLong("invoice_type");
        String type = invoice.getString("type");
        String matchType = invoice.getString("matchType");
        LOGGER.info("【影像调阅】查看单张发票信息 {}", invoice);
        this.getModel().setValue("v_serial_no", serialNo);
        this.getModel().setValue("v_file_resource", invoice.getString("resource"));
        this.getModel().setValue("v_file_collect_type", invoice.getString("fileCollectType"));
        this.getModel().setValue("v_file_collect_node", invoice.getString("fileCollectNode"));
        ViewImageField[] viewImageFieldEnums = ViewImageFieldEnum.getInvoiceViewFields(invoiceType);
        Label label = (Label) this.getControl("title_labelap");
        // The branch comments name the three cases: type 2, 3 or 5 is an invoice, 1 is a cover,
        // and anything else is an attachment.
        if ("2".equals(type) || "3".equals(type) || "5".equals(type)) { // 发票
            show.add("k_expense_status");
            show.add("l_expense_status");
            show.add("v_expense_status");
            show.add("l_invoice_type");
            show.add("k_invoice_type");
            show.add("v_invoice_type");
            this.getModel().setValue("v_invoice_type", invoiceType);

            // An invoice without a matchType is shown as if it were "2".
            if (StringUtils.isEmpty(matchType)){
                matchType = "2";
            }
            show.add("k_match_type");
            Label labelValue = (Label) this.getControl("v_match_type");
            labelValue.setText(getMatchTypeText(matchType));

            label.setText(ResManager.loadKDString("发票信息", "ViewImagePlugin_6", "imc-bds-formplugin"));
            // The checked badge appears only for types that need checking and have checkStatus
            // "1". v_uncheck_imageap is only ever hidden in this method.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                if ("1".equals(invoice.getString("checkStatus"))) {
                    show.add("v_check_imageap");
                } else {
                    hide.add("v_check_imageap");
                }
            } else {
                hide.add("v_uncheck_imageap");
                hide.add("v_check_imageap");
            }
        } else if ("1".equals(type)) { // 封面
            hide.add("k_expense_status");
            hide.add("l_expense_status");
            hide.add("v_expense_status");
            hide.add("l_invoice_type");
            hide.add("k_invoice_type");
            hide.add("v_invoice_type");
            hide.add("v_uncheck_imageap");
            hide.add("v_check_imageap");
            hide.add(SHOW_IMAGE_V);
            hide.add(SHOW_SALESLIST_V);
            hide.add("k_attach_category");
            hide.add("k_match_type");
            // Covers and attachments blank the source fields set a few lines earlier.
            this.getModel().setValue("v_file_resource", "");
            this.getModel().setValue("v_file_collect_type", "");
            this.getModel().setValue("v_file_collect_node", "");
            label.setText(ResManager.loadKDString("封面信息", "ViewImagePlugin_7", "imc-bds-formplugin"));
            viewImageFieldEnums = ViewImageFieldEnum.getCoverViewFields();
        } else { // 附件
            label.setText(ResManager.loadKDString("附件信息", "ViewImagePlugin_8", "imc-bds-formplugin"));
            hide.add("l_expense_status");
            hide.add("v_expense_status");
            hide.add("l_invoice_type");
            hide.add("v_invoice_type");
            hide.add("v_uncheck_imageap");
            hide.add("v_check_imageap");
            hide.add(SHOW_IMAGE_V);
            hide.add(SHOW_SALESLIST_V);
            hide.add("k_match_type");
            this.getModel().setValue("v_file_resource", "");
            this.getModel().setValue("v_file_collect_type", "");
            this.getModel().setValue("v_file_collect_node", "");
            viewImageFieldEnums = ViewImageFieldEnum.getAttachViewFields();
        }

        // The list is copied because Arrays.asList is fixed-size, and FILE_LABEL is appended after
        // the type-specific fields. addViewFieldConfig then gets the mutable list.
        List<ViewImageField> viewFieldEnums = new ArrayList<>(Arrays.asList(viewImageFieldEnums));
        viewFieldEnums.add(ViewImageField.fromEnum(ViewImageFieldEnum.FILE_LABEL));
        List<ViewImageFieldConfig> viewFields = viewFieldEnums.stream().map(t -> new ViewImageFieldConfig(t.getNumber(), t.getName(), t.getClazz(), t.getVisionType(), t.getConfigEntity())).collect(Collectors.toList());
        addViewFieldConfig(viewFields);
        // setFileLabel runs before the loop, so the FILE_LABEL field finds "fileLabel" already
        // set.
        setFileLabel(invoice);

        if (!ObjectUtils.isEmpty(viewFields)) {
            int index = 1;
            for (ViewImageFieldConfig viewImageFieldEnum : viewFields) {
                String fieldName = "";
                String text = "";
                // Fields with visionType "1" take their value through their config entity; the
                // others use getFieldName and getValue with the field's number and class.
                if ("1".equals(viewImageFieldEnum.getVisionType())) {
                    fieldName = viewImageFieldEnum.getName();
                    text = InvoiceTypeService.getValByConfig(invoice, viewImageFieldEnum.getConfigEntity());
                } else {
                    fieldName = getFieldName(invoiceType, viewImageFieldEnum);
                    text = this.getValue(invoice, viewImageFieldEnum.getNumber(), viewImageFieldEnum.getClazz());
                }

                // Field n is written into the slot controls k_flex_n, l_key_n and l_value_n.
                show.add("k_flex_" + index);
                Label labelKey = (Label) this.getControl("l_key_" + index);
                Label labelValue = (Label) this.getControl("l_value_" + index);
                labelKey.setText(fieldName);
                labelValue.setText(text);
                index++;
            }
            // Leftover slots up to 19 are hidden, stopping at the first missing control. Five
            // fields show slots 1 to 5 and hide 6 to 19.
            for (int i = index; i < FIELD_FLEX_MAX_INDEX; i++) {
                Control control = getControl("k_flex_" + i);
                if (control == null) {
                    break;
                }
                hide.add("k_flex_" + i);
            }
        }
        this.showVerify(invoice, null, 0);
        this.matchKeyWord(invoice);
        this.showWarningMessage(invoice, show, hide);
        hide.add("flex_s_attach");

        String imgUrl = CommonUtils.getJsonValue(invoice, String.class, true, "snapshotUrl", "downloadUrl", "localUrl", "pdfurl");
        String imageType = invoice.getString("imageType");
        // The branches are tried in order: attachments hide all switch buttons. Generatable
        // invoice types with no image URL offer image creation. The original view offers the
        // snapshot button. An existing image URL offers the original.
        if (StringUtils.equals(imageType, "attach")) {
            hide.add("create_image_file_v");
            hide.add(VIEW_ORIGINAL_FILE_V);
            hide.add(VIEW_SNAPSHOT_FILE_V);
        } else if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType) && StringUtils.isEmpty(imgUrl)) {// 电子发票，固定电子发票且未生成图片，走实时生成图片逻辑
            show.add("create_image_file_v");
            hide.add(VIEW_ORIGINAL_FILE_V);
            hide.add(VIEW_SNAPSHOT_FILE_V);
        } else if (isOriginalView()) {
            hide.add("create_image_file_v");
            hide.add(VIEW_ORIGINAL_FILE_V);
            show.add(VIEW_SNAPSHOT_FILE_V);
        } else if (StringUtils.isNotEmpty(imgUrl)) {
            show.add(VIEW_ORIGINAL_FILE_V);
            hide.add("create_image_file_v");
            hide.add(VIEW_SNAPSHOT_FILE_V);
        } else {
            hide.add(VIEW_ORIGINAL_FILE_V);
            hide.add("create_image_file_v");
            hide.add(VIEW_SNAPSHOT_FILE_V);
        }

        this.getView().setVisible(Boolean.TRUE, show.toArray(new String[0]));
        this.getView().setVisible(Boolean.FALSE, hide.toArray(new String[0]));
    }

    /**
     * Merges the label names for attachType with the record's own fileLabels, joined with a
     * full-width comma, and always writes the result to "fileLabel", even when it is empty. Labels
     * ["x","y"] and fileLabels "z" give "x，y，z". A non-numeric attachType throws from
     * Long.valueOf.
     */
    private void setFileLabel(JSONObject invoice) {
        String attachTypeStr = invoice.getString("attachType");
        String labels = "";

        if (StringUtils.isNotEmpty(attachTypeStr)) {
            Long attachType = Long.valueOf(attachTypeStr);
            List<String> fileTypeLabelNames = LabelService.getLabelInfos(attachType, Boolean.TRUE);

            if (kd.bos.util.CollectionUtils.isNotEmpty(fileTypeLabelNames)) {
                labels = String.join("，", fileTypeLabelNames);
            }
        }
        if (StringUtils.isNotEmpty(invoice.getString("fileLabels"))) {
            if (StringUtils.isEmpty(labels)) {
                labels = invoice.getString("fileLabels");
            } else {
                labels = labels.concat("，").concat(invoice.getString("fileLabels"));
            }
        }
        invoice.put("fileLabel", labels);
    }

    /**
     * getWarningFieldConfig supplies comma-separated JSON keys in element 0 and a display prefix
     * in element 1. A null config hides the warning row without clearing l_verify_warn1.
     */
    private void showWarningMessage(JSONObject invoice, List<String> show, List<String> hide) {
        String[] warningConfig = getWarningFieldConfig();
        if (warningConfig == null) {
            hide.add("l_verify_flex1");
            return;
        }
        // 预警信息
        String warningMessage = CommonUtils.getJsonValue(invoice, String.class, true,warningConfig[0].split(","));
        // With a prefix "P" and a found value "late", the warning shows "P：late". An empty result
        // hides the row and clears the field.
        if (StringUtils.isNotEmpty(warningMessage)) {
            show.add("l_verify_flex1");
            this.getModel().setValue("l_verify_warn1", warningConfig[1] + "："+ warningMessage);
        } else {
            hide.add("l_verify_flex1");
            this.getModel().setValue("l_verify_warn1", "");
        }

    }

    /**
     * Parses the "viewImageFieldConfig" value of "bds_config" as a JSON array and returns the
     * first entry whose type is "2" and whose number is non-empty, as {number, name}, with a
     * missing name turned into "". For [{"type":"1","number":"a"},{"type":"2","number":"b"}] it
     * returns {"b",""}. It returns null when the config is empty or nothing matches. Malformed
     * JSON makes parseArray throw, and that exception is not caught here.
     */
    private static String[] getWarningFieldConfig() {
        String config = ImcConfigUtil.getValue("bds_config", "viewImageFieldConfig");
        if (StringUtils.isNotEmpty(config)) {
            JSONArray configs = JSONObject.parseArray(config);
            for (int i = 0; i < configs.size(); i++) {
                JSONObject fieldJson = configs.getJSONObject(i);
                // The constant comes first in the comparison, so an entry without a type is
                // skipped instead of failing.
                if ("2".equals(fieldJson.getString("type"))) {
                    String number = fieldJson.getString("number");
                    String name = fieldJson.getString("name");
                    // A type "2" entry with an empty number does not end the search; the loop goes
                    // on to later entries.
                    if (StringUtils.isNotEmpty(number)) {
                        return new String[]{number, StringUtils.isNotEmpty(name) ? name : ""};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes each keyword-match result into label e_value_n, numbered from 1, and marks its
     * e_flex_n container to be shown. The remaining slots up to 6 are hidden. With two results,
     * e_flex_1 and e_flex_2 are shown and e_flex_3 to e_flex_6 are hidden. A null or empty result
     * list hides every slot.
     */
    private void matchKeyWord(JSONObject invoice) {
        List<String> hide = new ArrayList<>(6);
        List<String> show = new ArrayList<>(6);
        List<String> matchResultList = KeyWordMatchService.getKeyWordMatchResult(invoice);
        int index = 1;
        if (matchResultList != null && !matchResultList.isEmpty()) {
            for (String matchResult : matchResultList) {
                show.add("e_flex_" + index);
                Label labelValue = (Label) getControl("e_value_" + index);
                // A missing label control is skipped, but its container is still put on the show
                // list.
                if (labelValue != null) {
                    labelValue.setText(matchResult);
                }
                index++;
            }
        }
        // Hiding stops at the first slot whose control does not exist, so the slots are taken to
        // be numbered without gaps.
        for (int i = index; i < 7; i++) {
            Control control = getControl("e_flex_" + i);
            if (control == null) {
                break;
            }
            hide.add("e_flex_" + i);
        }
        this.getView().setVisible(Boolean.FALSE, hide.toArray(new String[0]));
        this.getView().setVisible(Boolean.TRUE, show.toArray(new String[0]));
    }

    /**
     * Starts from the configured name and replaces only the labels of the invoice-date and
     * total-amount fields, according to the invoice type. For example, a train invoice with the
     * TOTAL_AMOUNT field gets the localized text under key ViewImagePlugin_13. All other fields,
     * and every field when invoiceType is null, keep the configured name.
     */
    private String getFieldName(Long invoiceType, ViewImageFieldConfig viewImageFieldEnum) {
        String fieldKey = viewImageFieldEnum.getNumber();
        String fieldName = viewImageFieldEnum.getName();
        if (invoiceType == null) {
            return fieldName;
        }

        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {// 出租车
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "ViewImagePlugin_9", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) { // 火车票
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "ViewImagePlugin_9", "imc-bds-formplugin");
            } else if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("金额(含税)", "ViewImagePlugin_13", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘机日期", "ViewImagePlugin_10", "imc-bds-formplugin");
            } else if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("总金额", "ViewImagePlugin_14", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "ViewImagePlugin_9", "imc-bds-formplugin");
            } else if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("票价", "ViewImagePlugin_15", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("金额", "ViewImagePlugin_16", "imc-bds-formplugin");
            }

        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {  // 完税证明、海关缴款书
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("填发日期", "ViewImagePlugin_11", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) { // 过路费
            if (ViewImageFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("日期", "ViewImagePlugin_12", "imc-bds-formplugin");
            }
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            if (ViewImageFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("总金额", "ViewImagePlugin_14", "imc-bds-formplugin");
            }
        }
        return fieldName;
    }

    /**
     * 按逗号分隔的字段依次取值并格式化，返回第一个非空值
     *
     * @param invoice 发票
     */
    private String getValue(JSONObject invoice, String fieldKey, Class clazz) {
        String value = "";
        try {
            String[] fieldKeyArr = fieldKey.split(",");
            for (String field : fieldKeyArr) {
                try {
                    if (BigDecimal.class.equals(clazz)) {
                        value = BigDecimalUtil.format(invoice.getBigDecimal(field));
                    } else if (Date.class.equals(clazz)) {
                        value = DateUtils.format(invoice.getDate(field));
                    } else {
                        value = invoice.getString(field);
                    }
                    if (StringUtils.isNotEmpty(value)) {
                        return value;
                    }
                } catch (Exception e) {
                    LOGGER.info("格式化失败{} {} {}", invoice, fieldKey, clazz);
                    LOGGER.error(e);
                }
            }
            return value;
        } catch (Exception e) {
            LOGGER.info("格式化失败{} {} {}", invoice, fieldKey, clazz);
            LOGGER.error(e);
        }
        return value;
    }


    /**
     * 根据每个发票进行显示
     *
     * @param invoice
     * @param index
     */
    private void showInfo(JSONObject invoice, int index) {
        CardEntry cardEntry = (CardEntry) getView().getControl("detail_entryentity");
        Long invoiceType = invoice.getLong("invoice_type");
        // Every call appends a new row, so calling showInfo once per record builds the list. index
        // is only shown as the row's sequence number.
        int row = getModel().createNewEntryRow("detail_entryentity");
        String serialNo = invoice.getString("serialNo");
        getModel().setValue("serial_no", serialNo, row);
        getModel().setValue("seqno", index, row);
        String type = invoice.getString("type");
        String matchType = invoice.getString("matchType");
        // This is the default field set for invoice types; the cover and attachment branches below
        // replace it.
        ViewImageField[] viewImageFieldEnums = ViewImageFieldEnum.getInvoiceViewFields(invoiceType);
        Label label = (Label) getControl("title_labelap");
        // Types "2" and "3" are invoices. An empty matchType falls back to "2" before it is turned
        // into display text.
        if ("2".equals(type) || "3".equals(type)) {
            getModel().setValue("invoice_type", invoiceType, row);
            if (StringUtils.isEmpty(matchType)) {
                matchType = "2";
            }
            cardEntry.setChildVisible(true, row, "f_match_type");
            getModel().setValue("f_v_match_type", getMatchTypeText(matchType), row);
            label.setText(ResManager.loadKDString("发票信息", "ViewImagePlugin_6", "imc-bds-formplugin"));
            // For types that need checking, checkStatus "1" keeps only the checked icon; any other
            // status keeps only the unchecked icon. Types that need no check hide both icons.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                if ("1".equals(invoice.getString("checkStatus"))) {
                    cardEntry.setChildVisible(false, row, "uncheck_imageap");
                } else {
                    cardEntry.setChildVisible(false, row, "check_imageap");
                }
            } else {
                cardEntry.setChildVisible(false, row, "check_imageap", "uncheck_imageap");
            }
            cardEntry.setChildVisible(false, row, "f_attach_category");
        } else if ("1".equals(type)) {
            cardEntry.setChildVisible(false, row, "f_expense_status", "f_invoice_type", "uncheck_imageap", "check_imageap", "f_attach_category", "f_match_type");
            label.setText(ResManager.loadKDString("封面信息", "ViewImagePlugin_7", "imc-bds-formplugin"));

            viewImageFieldEnums = ViewImageFieldEnum.getCoverViewFields();
        } else {
            cardEntry.setChildVisible(false, row, "f_expense_status", "f_invoice_type", "uncheck_imageap", "check_imageap", "f_match_type");
            label.setText(ResManager.loadKDString("附件信息", "ViewImagePlugin_8", "imc-bds-formplugin"));
            viewImageFieldEnums = ViewImageFieldEnum.getAttachViewFields();
        }
        showVerify(invoice, cardEntry, row);
        LOGGER.info("【影像调阅】查看单张发票信息 {}", invoice);
        // Null or empty source values are stored as "", so these four model fields never receive
        // null.
        getModel().setValue("file_label", StringUtils.isEmpty(invoice.getString("fileLabel")) ? "" : invoice.getString("fileLabel"), row);
        getModel().setValue("file_resource", StringUtils.isEmpty(invoice.getString("resource")) ? "" : invoice.getString("resource"), row);
        getModel().setValue("file_collect_type", StringUtils.isEmpty(invoice.getString("fileCollectType")) ? "" : invoice.getString("fileCollectType"), row);
        getModel().setValue("file_collect_node", StringUtils.isEmpty(invoice.getString("fileCollectNode")) ? "" : invoice.getString("fileCollectNode"), row);
        if (!ObjectUtils.isEmpty(viewImageFieldEnums)) {
            int seq = 1;
            // Each field is copied into a ViewImageFieldConfig so the list can go through
            // addViewFieldConfig. Whatever the list holds after that call is exactly what gets
            // rendered.
            List<ViewImageFieldConfig> viewImageFieldConfigList = Arrays.stream(viewImageFieldEnums).map(t -> {
                return new ViewImageFieldConfig(t.getNumber(), t.getName(), t.getClazz(), t.getVisionType(), t.getConfigEntity());
            }).collect(Collectors.toList());
            addViewFieldConfig(viewImageFieldConfigList);
            for (ViewImageFieldConfig viewImageFieldEnum : viewImageFieldConfigList) {
                String fieldName = "";
                String text = "";
                // visionType "1" marks a config-driven field: it keeps its name and takes its
                // value from InvoiceTypeService.getValByConfig with its config entity. Other
                // fields use the type-specific label and the comma-key lookup.
                if ("1".equals(viewImageFieldEnum.getVisionType())) {
                    fieldName = viewImageFieldEnum.getName();
                    text = InvoiceTypeService.getValByConfig(invoice, viewImageFieldEnum.getConfigEntity());
                } else {
                    fieldName = getFieldName(invoiceType, viewImageFieldEnum);
                    text = getValue(invoice, viewImageFieldEnum.getNumber(), viewImageFieldEnum.getClazz());
                }
                // Slots are numbered from 1 in list order, so the list order decides the display
                // order.
                getModel().setValue("f_key_" + seq, fieldName, row);
                getModel().setValue("f_value_" + seq, text, row);
                seq++;
            }
            // 隐藏掉后面行
            for (int i = seq; i < FIELD_FLEX_MAX_INDEX; i++) {
                cardEntry.setChildVisible(false, row, new String[]{"f_flex_" + i});
            }
        }
        // 默认不显示电子发票附件列及影像操作入口
        cardEntry.setChildVisible(false, row, "f_fp_attach_count");
        cardEntry.setChildVisible(false, row, "fp_attach_count");
        cardEntry.setChildVisible(false, row, "f_create_image_file", "f_" + VIEW_ORIGINAL_FILE, "f_" + VIEW_SNAPSHOT_FILE);
        cardEntry.setChildVisible(false, row, "create_image_file", VIEW_ORIGINAL_FILE, VIEW_SNAPSHOT_FILE);
        // 取第一个非空的影像地址
        String imgUrl = (String) CommonUtils.getJsonValue(invoice, String.class, true, "snapshotUrl", "downloadUrl", "localUrl", "pdfurl");
        // 无影像时显示生成影像入口，有影像时显示查看原影像入口
        if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType) && StringUtils.isEmpty(imgUrl)) {
            isShowCreateImg(cardEntry, row, "create_image_file");
        } else if (StringUtils.isNotEmpty(imgUrl)) {
            isShowCreateImg(cardEntry, row, VIEW_ORIGINAL_FILE);
        }
    }

    private void showVerify(JSONObject invoice, CardEntry cardEntry, int row) {
    }

    /**
     * 获取缓存中的单据数据
     */
    private JSONObject getExpenseCacheData(String serialNo) {
        String cache = this.getView().getPageCache().get("viewdata" + this.getView().getPageId());
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            return invoiceMap.getJSONObject(serialNo);
        }
        return new JSONObject();
    }

    /**
     * Modifies expenseData in place: each of the five image lists is replaced by its flattened
     * form, and a missing list becomes an empty array.
     */
    private void putChildData(JSONObject expenseData) {
        expenseData.put("cover", addChildData(expenseData.getJSONArray("cover")));
        expenseData.put("attachment", addChildData(expenseData.getJSONArray("attachment")));
        expenseData.put("electronicInvoice", addChildData(expenseData.getJSONArray("electronicInvoice")));
        expenseData.put("paperInvoice", addChildData(expenseData.getJSONArray("paperInvoice")));
        expenseData.put("overSeaInvoice", addChildData(expenseData.getJSONArray("overSeaInvoice")));
    }

    /**
     * Builds a new flat array in which each image is followed by its direct children, each child
     * marked is_child "1". For [A{children:[B,C]}, D] the result is [A, B, C, D]. Only one level
     * is flattened. Parents keep their own children arrays, and the flag is written onto the
     * original child objects.
     */
    private JSONArray addChildData(JSONArray imageArr) {
        JSONArray newImageArr = new JSONArray();
        if (CollUtils.isNotEmpty(imageArr)) {
            for (int i = 0; i < imageArr.size(); i++) {
                JSONObject imageJson = imageArr.getJSONObject(i);
                newImageArr.add(imageJson);
                JSONArray children = imageJson.getJSONArray("children");
                if (CollUtils.isNotEmpty(children)) {
                    for (int i1 = 0; i1 < children.size(); i1++) {
                        JSONObject child = children.getJSONObject(i1);
                        child.put("is_child", "1");
                        newImageArr.add(child);
                    }
                }
            }
        }
        return newImageArr;
    }

    /**
     * Converts every entry of array into one map of strings and stores the finished list in
     * groupMap under menusName, replacing any list already there; an empty array stores an empty
     * list. perfix and index make the serial keys distinct across menus, which matters because
     * createGroupPanel uses them as control key suffixes. Entries whose type FileContant.isInvoice
     * accepts get count, amount, file name and inner-invoice fields; other entries only get a file
     * name read from attachment keys.
     */
    private void createMenus(Map<String, List<Map<String, String>>> groupMap, JSONArray array, String menusName, boolean isInvoice, String perfix, int index) {
        List<Map<String, String>> groupList = new ArrayList<>(4);
        JSONArray verifyArray = null;
        // Holds the result of ImageQueryService.getInnerTaxS once it has been loaded, so the
        // lookup runs on the first entry that needs it and the value is reused for later entries
        // of this call while it is not the empty string.
        String innerTaxS = "";
        for (int i = 0; i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            String type = invoice.getString("type");
            // The incoming isInvoice flag is replaced here, so each entry chooses the invoice or
            // attachment branch from its own type.
            isInvoice = FileContant.isInvoice(type);
            Long invoiceType = invoice.getLong("invoice_type");
            Map<String, String> map = new HashMap<>(8);
            map.put("invoice_type", String.valueOf(invoiceType));
            String checkStatus = invoice.getString("checkStatus");
            map.put("checkStatus", checkStatus);
            String otherAttach = invoice.getString("otherAttach");
            map.put("otherAttach", otherAttach);
            String serialNo = invoice.getString("serialNo");
            // Any non-empty keyword match list marks the entry with containKeyWord "YES"; the
            // matched words themselves are not kept in the map.
            List<String> matchResultList = KeyWordMatchService.getKeyWordMatchResult(invoice);
            if (!CollectionUtils.isEmpty(matchResultList)) {
                map.put("containKeyWord", "YES");
            }
            // 流水单号前加上前缀和序号
            map.put("serial_no", perfix + index + serialNo);
            // The source address is read from the listed URL keys and is only used to derive the
            // file extension when fileExtension is missing or empty.
            String originalUrl = (String) CommonUtils.getJsonValue(invoice, String.class, true, "xmlUrl", "ofdUrl", "downloadUrl", "localUrl", "downloadUrl");
            String fileExtension = Optional.ofNullable(invoice.getString("fileExtension")).filter(StringUtils::isNotEmpty).orElseGet(() -> FileUtils.getFileTypeByUrl(originalUrl));
            String snapshotUrl = invoice.getString("snapshotUrl");
            // An explicit attachIcon wins; otherwise the icon comes from the extension and is null
            // for extensions getAttachIconUrl does not recognise.
            String iconUrl = Optional.ofNullable(invoice.getString("attachIcon")).filter(StringUtils::isNotEmpty).orElseGet(() -> getAttachIconUrl(fileExtension));
            // 如果不是发票，如果存在iconUrl，则优先使用iconUrl
            if (!isInvoice && StringUtils.isNotEmpty(iconUrl)) {
                snapshotUrl = iconUrl;
            }
            // For example an entry with no snapshot and extension "pdf" gets the PDF icon, and one
            // with extension "zip" gets the generic attachment icon, so picture is never empty
            // after this step.
            if (StringUtils.isEmpty(snapshotUrl)) {
                snapshotUrl = getAttachIconUrlFull(fileExtension);
            }
            map.put("type", type);
            map.put("picture", snapshotUrl);
            String hasLabelPerm = invoice.getString("hasLabelPermission");
            // Only the exact string "false" replaces the picture with the generic icon; a missing
            // flag leaves the snapshot in place.
            if ("false".equals(hasLabelPerm)) {
                map.put("picture", "/kingdee/imc/images/pc/icons/label/fpy_attach_tiny.png");
                map.put("noPermission", "1");
            }
            String fileName = "";
            if (isInvoice) {
                String count = invoice.getString("count");
                // A missing count is shown as one copy in the localised count text.
                if (StringUtils.isEmpty(count)) {
                    count = "1";
                }
                map.put("count", ResManager.loadKDString("共%1$s份", "ViewImagePlugin_17", "imc-bds-formplugin", new Object[]{count}));
                map.put("total_amount", invoice.getString("totalAmount"));
                String verify = "0";
                verifyArray = null;
                if (!CollectionUtils.isEmpty(verifyArray)) {
                    verify = "1";
                }
                map.put("verify", verify);
                fileName = invoice.getString("originalFileName");
                // Without an original file name the label falls back to a document number read
                // from the listed keys, which end with the serial number.
                if (StringUtils.isEmpty(fileName)) {
                    fileName = (String) CommonUtils.getJsonValue(invoice, String.class, true, "invoiceNo", "electronicTicketNum", "printingSequenceNo", "taxPaidProofNo", "customDeclarationNo", "serialNo");
                }
                String innerFlag = null;
                // Only invoice types accepted by ImageQueryService.needJudgeInnerInvoiceType are
                // checked; innerFlag becomes "1" when the seller and buyer tax numbers are judged
                // inner against innerTaxS, and otherwise stays null, which Map.put stores as a
                // null value.
                if (ImageQueryService.needJudgeInnerInvoiceType(invoiceType)) {
                    if ("".equals(innerTaxS)) {
                        innerTaxS = ImageQueryService.getInnerTaxS();
                    }
                    String salerTaxNo = invoice.getString("salerTaxNo");
                    String buyerTaxNo = invoice.getString("buyerTaxNo");
                    if (ImageQueryService.judgeInnerInvoice(innerTaxS, salerTaxNo, buyerTaxNo)) {
                        innerFlag = "1";
                    }
                }
                map.put("innerFlag", innerFlag);
            } else {
                fileName = (String) CommonUtils.getJsonValue(invoice, String.class, true, "originalName", "attachName", "coverNo");
            }
            // Null names become the empty string, so fileName is never null in the map.
            if (StringUtils.isEmpty(fileName)) {
                fileName = "";
            }
            map.put("fileName", fileName);
            map.put("matchType", invoice.getString("matchType"));
            String rotationAngle = "0";
            // A missing rotationAngle becomes "0"; a value that is present is stored as text and
            // parsed as an integer later by createGroupPanel.
            if (invoice.get("rotationAngle") != null) {
                rotationAngle = invoice.getString("rotationAngle");
            }
            map.put("rotationAngle", rotationAngle);
            map.put("rescanStatus", invoice.getString("rescanStatus"));
            String fileLabels = invoice.getString("fileLabels");
            if (StringUtils.isNotEmpty(fileLabels)) {
                map.put("fileLabels", fileLabels);
            }
            // The warning config is read again for every entry. Its first element is a
            // comma-separated list of JSON keys; a non-empty value under those keys sets
            // hasWarning to "1", which createGroupPanel turns into a warning image. A null config
            // turns warnings off.
            String[] warningConfig = getWarningFieldConfig();
            if (warningConfig != null) {
                String warnVal = (String) CommonUtils.getJsonValue(invoice, String.class, true, warningConfig[0].split(","));
                if (StringUtils.isNotEmpty(warnVal)) {
                    map.put("hasWarning", "1");
                }
            }
            groupList.add(map);
        }
        groupMap.put(menusName, groupList);
    }

    /**
     * 根据扩展名获取附件图标，无对应图标时返回默认图标
     *
     * @param fileExtension 文件扩展名
     * @return 图标地址
     */
    private String getAttachIconUrlFull(String fileExtension) {
        // Starts from the office and text icons of getAttachIconUrl, lets pdf, ofd and xml in any
        // letter case take their own icons, and finally falls back to the generic attachment icon,
        // so the result is never blank. For example "PDF" gives the pdf icon, "docx" the Word icon
        // and "zip" the generic one.
        String iconUrl = getAttachIconUrl(fileExtension);
        if (StringUtils.isNotEmpty(fileExtension)) {
            if (fileExtension.equalsIgnoreCase("pdf")) {
                iconUrl = "/icons/pc/label/fpy_pdf.png";
            } else if (fileExtension.equalsIgnoreCase("ofd")) {
                iconUrl = "/kingdee/imc/images/pc/icons/label/fpy_ofd.png";
            } else if (fileExtension.equalsIgnoreCase("xml")) {
                iconUrl = "/kingdee/imc/images/pc/icons/label/fpy_xml.png";
            }
        }
        if (StringUtils.isBlank(iconUrl)) {
            iconUrl = "/kingdee/imc/images/pc/icons/label/fpy_attach_tiny.png";
        }
        return iconUrl;
    }

    /**
     * 根据扩展名获取附件图标
     *
     * @param fileExtension 文件扩展名
     * @return 图标地址，无匹配时返回null
     */
    private String getAttachIconUrl(String fileExtension) {
        // Matching is a case-insensitive substring test in the order ppt, doc, xls, txt, so
        // "pptx", "docx" and "xlsx" get the same icons as their short forms; null or empty input
        // and any other extension return null.
        if (StringUtils.isEmpty(fileExtension)) {
            return null;
        }
        if (fileExtension.toLowerCase().contains("ppt")) {
            return "/icons/pc/label/fpy_ppt.png";
        }
        if (fileExtension.toLowerCase().contains("doc")) {
            return "/icons/pc/label/fpy_word_doc.png";
        }
        if (fileExtension.toLowerCase().contains("xls")) {
            return "/icons/pc/label/fpy_excel_xls.png";
        }
        if (fileExtension.toLowerCase().contains("txt")) {
            return "/icons/pc/label/fpy_txt.png";
        }
        return null;
    }

    /**
     * Builds one collapsible group panel named grouName whose cards follow the order of groupList.
     * num is the group number and billIndex the bill number, and both form the panel key, so
     * billIndex 3 and num 1 give "groupflexpanel31". indexJson carries the running card number: it
     * is read here, raised once per card and written back, so with index 5 and three rows the
     * cards show 5, 6 and 7 and the next call starts at 8. A null or empty groupList gives an
     * empty panel and leaves the index as it was.
     */
    private FlexPanelAp createGroupPanel(int num, int billIndex, String grouName, List<Map<String, String>> groupList, JSONObject indexJson) {

        FlexPanelAp taxArchivesGroup = new FlexPanelAp();
        taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
        taxArchivesGroup.setName(new LocaleString(grouName));
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDirection("column");
        taxArchivesGroup.setAlignItems("stretch");
        taxArchivesGroup.setGrow(0);
        Style style1 = new Style();
        Border border1 = new Border();
        border1.setTop("1px solid #e2e7ef");
        style1.setBorder(border1);
        Padding padding1 = new Padding();
        padding1.setRight("0px");
        style1.setPadding(padding1);
        Margin margin1 = new Margin();
        margin1.setLeft("-30px");
        style1.setMargin(margin1);
        taxArchivesGroup.setStyle(style1);
        taxArchivesGroup.setOverflow("scroll");
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDefaultcollapse(false);

        int index = indexJson.getIntValue("index");
        if (!ObjectUtils.isEmpty(groupList)) {
            boolean groupFlexOne = true;
            Style styleLeft = null;
            for (Map<String, String> pictureRow : groupList) {
                // 流水号作为控件key的后缀
                String typeid = pictureRow.get("serial_no");
                // Only the first card of group 1 sets defaultTypeId; calls for other groups leave
                // it as it is.
                if (groupFlexOne && num == 1) {
                    defaultTypeId = typeid;
                    groupFlexOne = false;
                }
                String type = pictureRow.get("type");
                String typename = pictureRow.get("typename");
                String count = pictureRow.get("count");
                String total_amount = pictureRow.get("total_amount");
                if (StringUtils.isNotEmpty(total_amount)) {
                    total_amount = "¥" + BigDecimalUtil.decimalFormat(new BigDecimal(total_amount));
                }
                String typepicture = pictureRow.get("picture");
                String verify = pictureRow.get("verify");
                String rescanStatus = pictureRow.get("rescanStatus");
                //子组件：里面包含三个横向panel
                FlexPanelAp typeFlexAp = new FlexPanelAp();
                // Each card is a fixed 196 by 152 pixel row of three columns: the card number on
                // the left, the thumbnail in the middle and the status icons on the right. Every
                // key ends in the serial key, so cards in one form stay distinct only while serial
                // keys are distinct.
                typeFlexAp.setKey("typeflexpanel1_" + typeid);
                typeFlexAp.setCollapsible(false);
                typeFlexAp.setDirection("row");
                typeFlexAp.setWidth(new LocaleString("196px"));
                typeFlexAp.setHeight(new LocaleString("152px"));
                Style style = new Style();
                Border border = new Border();
                border.setTop("1px solid #e2e7ef");
                style.setBorder(border);
                Padding padding = new Padding();
                padding.setTop("8px");
                padding.setBottom("8px");
                style.setPadding(padding);
                Margin margin = new Margin();
                margin.setLeft("54px");
                style.setMargin(margin);
                typeFlexAp.setStyle(style);
                typeFlexAp.setOverflow("scroll");
                typeFlexAp.setAlignItems("center");
                typeFlexAp.setAlignContent("center");
                typeFlexAp.setWrap(false);
                typeFlexAp.setClickable(true);
                //子项三个横向panel
                FlexPanelAp typeFlexApLeft = new FlexPanelAp();
                typeFlexApLeft.setKey("typeflexpanel2_" + typeid);
                typeFlexApLeft.setCollapsible(false);
                typeFlexApLeft.setDirection("column");
                typeFlexApLeft.setWidth(new LocaleString("15px"));
                typeFlexApLeft.setOverflow("scroll");
                typeFlexApLeft.setAlignItems("center");
                typeFlexApLeft.setAlignContent("center");
                styleLeft = new Style();
                Margin marginLeft = new Margin();
                marginLeft.setLeft("5px");
                marginLeft.setRight("5px");
                styleLeft.setMargin(marginLeft);
                typeFlexApLeft.setClickable(true);
                // Grow and shrink of 0 keep the 15 pixel number column at its width whatever the
                // thumbnail size.
                typeFlexApLeft.setGrow(0);
                typeFlexApLeft.setShrink(0);

                FlexPanelAp typeFlexApMiddle = new FlexPanelAp();
                typeFlexApMiddle.setKey("typeflexpanel3_" + typeid);
                typeFlexApMiddle.setCollapsible(false);
                typeFlexApMiddle.setDirection("column");
                typeFlexApMiddle.setWidth(new LocaleString("132px"));
                typeFlexApMiddle.setOverflow("scroll");
                typeFlexApMiddle.setAlignItems("center");
                typeFlexApMiddle.setAlignContent("center");
                typeFlexApMiddle.setClickable(true);

                FlexPanelAp typeFlexApError = new FlexPanelAp();
                typeFlexApError.setKey("typeflexpanel7_" + typeid);
                typeFlexApError.setCollapsible(false);
                typeFlexApError.setDirection("column");
                typeFlexApError.setWidth(new LocaleString("15px"));
                typeFlexApError.setOverflow("scroll");
                Style style3 = new Style();
                Margin marginlabel3 = new Margin();
                marginlabel3.setTop("5px");
                marginlabel3.setBottom("20px");
                style3.setMargin(marginlabel3);
                typeFlexApError.setAlignItems("stretch");
                typeFlexApError.setStyle(style3);
                typeFlexApError.setClickable(true);

                //序号
                LabelAp labelApSeq = new LabelAp();
                labelApSeq.setKey("typelabel1_" + typeid);
                // The visible number is the running index from indexJson, not the position within
                // this group, so numbering carries on from the previous group.
                labelApSeq.setName(new LocaleString(String.valueOf(index)));
                labelApSeq.setFontSize(12);
                Style styleSeq = new Style();
                Border borderSeq = new Border();
                borderSeq.setLeft("4px");
                styleSeq.setBorder(borderSeq);
                labelApSeq.setStyle(styleSeq);
                labelApSeq.setForeColor("#666666");
                typeFlexApLeft.getItems().add(labelApSeq);
                //rescan
                ImageAp imageAp2 = new ImageAp();
                imageAp2.setKey("typeimage3_" + typeid);
                imageAp2.setWidth(new LocaleString("38px"));
                imageAp2.setHeight(new LocaleString("14px"));
                imageAp2.setName(new LocaleString(typename));
                imageAp2.setImageZoom(true);
                imageAp2.setClickable(true);
                String hasWarning = pictureRow.get("hasWarning");
                // Rescan status "1" and "2" each have their own badge; any other value, including
                // a missing one, shows the third badge, so every card always gets one rescan image
                // in its right column.
                if ("1".equals(rescanStatus)) {
                    imageAp2.setImageKey("/kingdee/imc/images/pc/icons/label/fpy_xts.png");
                    typeFlexApError.getItems().add(imageAp2);
                } else if ("2".equals(rescanStatus)) {
                    imageAp2.setImageKey("/kingdee/imc/images/pc/icons/label/fpy_yts.png");
                    typeFlexApError.getItems().add(imageAp2);
                } else {
                    imageAp2.setImageKey("/kingdee/imc/images/pc/icons/label/fpy_wts.png");
                    typeFlexApError.getItems().add(imageAp2);
                }
                // The warning image is added after the rescan badge, so it sits below it in the
                // column.
                if ("1".equals(hasWarning)) {
                    ImageAp warningImageAp = new ImageAp();
                    warningImageAp.setKey("typeimage_warn_" + typeid);
                    warningImageAp.setWidth(new LocaleString("29px"));
                    warningImageAp.setHeight(new LocaleString("29px"));
                    warningImageAp.setImageZoom(true);
                    warningImageAp.setImageKey("/kingdee/imc/images/pc/icons/label/fpy_warning.png");
                    typeFlexApError.getItems().add(warningImageAp);
                }
                //缩略图
                ImageAp imageAp = new ImageAp();
                imageAp.setKey("typeimage1_" + typeid);
                int standardWidth = 130;
                int standardHeight = 86;
                imageAp.setWidth(new LocaleString(standardWidth + "px"));
                imageAp.setHeight(new LocaleString(standardHeight + "px"));
                imageAp.setName(new LocaleString(typename));
                imageAp.setImageZoom(true);
                imageAp.setClickable(true);
                // Blank pictures and addresses that FileContant.isIconPicture accepts are used
                // directly at the standard 130 by 86 size; other pictures go through
                // UrlServiceUtils.getDownloadUrl and may be rotated.
                if (StringUtils.isBlank(typepicture) || FileContant.isIconPicture(typepicture)) {
                    imageAp.setImageKey(Optional.ofNullable(typepicture).orElse(""));
                } else {
                    JSONObject jpgInfo = new JSONObject();
                    jpgInfo.put("fileUrl", UrlServiceUtils.getDownloadUrl(typepicture));
                    // An empty or missing angle counts as 0; text that is not an integer, such as
                    // "90.5", makes Integer.parseInt throw NumberFormatException.
                    int angle = Optional.ofNullable(pictureRow.get("rotationAngle")).filter(StringUtils::isNotEmpty).map(Integer::parseInt).orElse(0);
                    // Rotation runs only when the angle is non-zero and
                    // BdsConfigContant.viewImagePicRotation allows it; jpgInfo is handed to
                    // JpgUtils.jpgRotate, and the next lines read fileUrl, height and width back
                    // from it.
                    boolean needRotate = angle != 0 && BdsConfigContant.viewImagePicRotation();
                    if (needRotate) {
                        JpgUtils.jpgRotate(typepicture, angle, jpgInfo);
                    }
                    imageAp.setImageKey(jpgInfo.getString("fileUrl"));
                    // fastjson getIntValue returns 0 for a missing key, so an unrotated picture or
                    // a non-positive size keeps the standard 86 pixel height and 130 pixel width.
                    int height = Optional.of(jpgInfo.getIntValue("height")).filter(h -> h > 0).orElse(standardHeight);
                    imageAp.setHeight(new LocaleString(height + "px"));
                    int width = Optional.of(jpgInfo.getIntValue("width")).filter(w -> w > 0).orElse(standardWidth);
                    imageAp.setWidth(new LocaleString(width + "px"));
                }
                //缩略图无数据图片
                LabelAp imageLabel = new LabelAp();
                // A bordered text placeholder for cards without a picture; it takes the same key
                // as the thumbnail because only one of the two is added to the middle column.
                imageLabel.setKey("typeimage1_" + typeid);
                imageLabel.setName(new LocaleString(typename));
                imageLabel.setFontSize(14);
                imageLabel.setHeight(new LocaleString("100px"));
                imageLabel.setWidth(new LocaleString("100px"));
                imageLabel.setTextAlign("center");
                Style imageStyle = new Style();
                Border imageBorder = new Border();
                imageBorder.setBottom("1px solid #DCDCDC");
                imageBorder.setLeft("1px solid #DCDCDC");
                imageBorder.setRight("1px solid #DCDCDC");
                imageBorder.setTop("1px solid #DCDCDC");
                imageStyle.setBorder(imageBorder);
                imageLabel.setStyle(imageStyle);
                imageLabel.setLabelStyle("2");
                imageLabel.setRadius("0");
                imageLabel.setForeColor("#BEBEBE");
                imageLabel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cblxuJCA+IHNwYW57XG7CoCAgIHRleHQtb3ZlcmZsb3c6IGVsbGlwc2lzO1xuICAgIHdpZHRoOiAxMDAlO1xuICAgIG92ZXJmbG93OiBoaWRkZW47XG7CoH1cblxuIn0=");
                // ObjectUtils.isEmpty picks the placeholder for a null or empty picture address;
                // for lists built by createMenus the picture is always filled, so the image
                // control is the one added.
                if (ObjectUtils.isEmpty(typepicture)) {
                    typeFlexApMiddle.getItems().add(imageLabel);
                } else {
                    typeFlexApMiddle.getItems().add(imageAp);
                }
                typeFlexAp.getItems().add(typeFlexApLeft);
                typeFlexAp.getItems().add(typeFlexApMiddle);
                typeFlexAp.getItems().add(typeFlexApError);
                // Raised after each card, so the value written back is one past the number of the
                // last card shown.
                index++;
                taxArchivesGroup.getItems().add(typeFlexAp);
            }
        }
        // Written back into the caller's object so the next createGroupPanel call continues the
        // numbering.
        indexJson.put("index", index);
        return taxArchivesGroup;
    }

	/**
	 * Returns a new group panel and has the side effect of advancing "index" in indexJson by one
	 * for every row in groupList. Callers that build several groups must pass the same indexJson
	 * in display order so the numbering continues. For example, index 5 with three rows labels the
	 * cards 5, 6 and 7 and stores 8.
	 */
	private FlexPanelAp createListGroupPanel(final int num, int billIndex, String grouName, List<Map<String, String>> groupList, final String pageId, JSONObject indexJson) {
		FlexPanelAp taxArchivesGroup = new FlexPanelAp();// 标签组
		// The key joins billIndex and num with no separator, so billIndex 1 with num 2 gives
		// "groupflexpanel12".
		taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
		taxArchivesGroup.setName(new LocaleString(grouName));
		taxArchivesGroup.setCollapsible(true);

		taxArchivesGroup.setDirection("column");
		taxArchivesGroup.setAlignItems("stretch");
		taxArchivesGroup.setGrow(0);
		Style style1 = new Style();
		Border border1 = new Border();
		border1.setTop("1px solid #e2e7ef");
		style1.setBorder(border1);
		Padding padding1 = new Padding();
		padding1.setRight("0px");
		style1.setPadding(padding1);
		Margin margin1 = new Margin();
		margin1.setLeft("-30px");
		style1.setMargin(margin1);


		taxArchivesGroup.setStyle(style1);

		taxArchivesGroup.setOverflow("scroll");

		taxArchivesGroup.setCollapsible(true);

		taxArchivesGroup.setDefaultcollapse(false);

		// fastjson's getIntValue yields 0 when the key is absent, so numbering then starts at 0.
		int index = indexJson.getIntValue("index");
		// A null or empty list gives an empty group, and the counter is written back unchanged.
		if (!ObjectUtils.isEmpty(groupList)) {
			boolean groupFlexOne = true;
			Style styleLeft = null;
			for (Map<String, String> pictureRow : groupList) {
				String typeid = pictureRow.get("serial_no");

				String invoiceTypeStr = pictureRow.get("invoice_type");
				String checkStatus = pictureRow.get("checkStatus");
				String otherAttach = pictureRow.get("otherAttach");
				String containKeyWord = pictureRow.get("containKeyWord");
				String innerFlag = pictureRow.get("innerFlag");
				String rescanStatus = pictureRow.get("rescanStatus");
				// The flag makes only the first row count, and only for the group with num 1;
				// later groups leave the static value alone.
				if(groupFlexOne && num == 1){
					defaultTypeId = typeid;
					groupFlexOne = false;
				}
				String type = pictureRow.get("type");
				String typename = pictureRow.get("typename");
				String count = pictureRow.get("count");
				// Built before the permission check, but only the readable branch displays it; the
				// no-permission notice uses the same number prefix.
				String fileName = index + SPLIT + pictureRow.get("fileName");
				String typepicture = pictureRow.get("picture");
				String verify = pictureRow.get("verify");
				String typeName = "";
				// Type "2" and type "3" each select their own icon path; any other type gets no
				// image path.
				if ("2".equals(type)) {
					typeName = "/icons/pc/label/fpy_dp.png";
				} else if ("3".equals(type)) {
					typeName = "/icons/pc/label/fpy_zp.png";
				}
				// serial_no must be present and at least six characters long, or substring throws
				// and the whole group fails to build.
				String serialNo = typeid.substring(6);
				CommonUtils.getMultiValues(serialNo);
				int attachCount = 0;

				// Outer card for this row; this key and every child key embed serial_no, so keys
				// stay distinct only while serial_no values are distinct within the form.
				FlexPanelAp typeFlexAp = new FlexPanelAp();
				typeFlexAp.setKey("typeflexpanel1_" + typeid);
				typeFlexAp.setCollapsible(false);
				typeFlexAp.setDirection("row");
				typeFlexAp.setWidth(new LocaleString("196px"));
				typeFlexAp.setGrow(0);
				Style style = new Style();
				Border border = new Border();
				border.setTop("1px solid #e2e7ef");

				style.setBorder(border);
				Padding padding = new Padding();
				padding.setTop("8px");
				padding.setBottom("8px");
				style.setPadding(padding);
				Margin margin = new Margin();
				margin.setLeft("54px");
				style.setMargin(margin);

				typeFlexAp.setStyle(style);
				typeFlexAp.setOverflow("scroll");
				typeFlexAp.setAlignItems("center");
				typeFlexAp.setAlignContent("center");
				typeFlexAp.setWrap(false);
				typeFlexAp.setClickable(true);
				typeFlexAp.setGrow(1);
				typeFlexAp.setShrink((float) 0);

				// Column that fills the card and holds either the notice or the stacked up, down,
				// tag and label panels.
				FlexPanelAp typeFlexApRight = new FlexPanelAp();
				typeFlexApRight.setKey("typeflexpanel3_" + typeid);
				typeFlexApRight.setCollapsible(false);
				typeFlexApRight.setDirection("column");
				typeFlexApRight.setWidth(new LocaleString("100%"));
				typeFlexApRight.setHeight(new LocaleString("100%"));

				typeFlexApRight.setAlignSelf("stretch");
				typeFlexApRight.setOverflow("scroll");
				typeFlexApRight.setAlignItems("center");
				typeFlexApRight.setJustifyContent("center");
				typeFlexApRight.setClickable(true);

				typeFlexApRight.setGrow(1);
				typeFlexApRight.setShrink((float) 0);

				String noPermission = pictureRow.get("noPermission");

				// Rows flagged "1" get only a grey notice label, with no file name, icons or tags.
				if ("1".equals(noPermission)) {

					LabelAp noPermLabel = new LabelAp();
					noPermLabel.setKey("typelabel_noperm_" + typeid);
					noPermLabel.setName(new LocaleString(index + SPLIT + "您无权查看该影像文件内容，请联系管理员，授予对应权限"));

					noPermLabel.setFontSize(12);
					Style noPermStyle = new Style();
					Margin noPermMargin = new Margin();
					noPermMargin.setTop("4px");
					noPermMargin.setLeft("4px");
					noPermStyle.setMargin(noPermMargin);
					noPermLabel.setStyle(noPermStyle);
					noPermLabel.setForeColor("#666666");

					typeFlexApRight.getItems().add(noPermLabel);


					typeFlexAp.getItems().add(typeFlexApRight);

					// The counter advances in both branches, so hidden files still use up a number
					// and the sequence has no gaps.
					index++;

				} else {

					// Upper half of the card: the numbered file name and, when present, the
					// other-attachment badge.
					FlexPanelAp typeFlexApUp = new FlexPanelAp();
					typeFlexApUp.setKey("typeflexpanel4_" + typeid);
					typeFlexApUp.setCollapsible(false);
					typeFlexApUp.setDirection("column");
					typeFlexApUp.setWidth(new LocaleString("100%"));
					typeFlexApUp.setHeight(new LocaleString("50%"));
					typeFlexApUp.setAlignSelf("stretch");
					typeFlexApUp.setOverflow("scroll");
					typeFlexApUp.setJustifyContent("default");
					typeFlexApUp.setAlignItems("left");
					typeFlexApUp.setGrow(0);
					typeFlexApUp.setShrink(0f);
					Style style2 = new Style();
					Margin marginlabel2 = new Margin();
					style2.setMargin(marginlabel2);
					typeFlexApUp.setStyle(style2);
					typeFlexApUp.setClickable(true);

					// Lower half of the card: the type image and the count label, added only when
					// count is non-empty.
					FlexPanelAp typeFlexApDown = new FlexPanelAp();
					typeFlexApDown.setKey("typeflexpanel5_" + typeid);
					typeFlexApDown.setCollapsible(false);
					typeFlexApDown.setDirection("row");
					typeFlexApDown.setWidth(new LocaleString("100%"));
					typeFlexApDown.setHeight(new LocaleString("50%"));
					typeFlexApDown.setOverflow("scroll");
					typeFlexApDown.setJustifyContent("default");
					typeFlexApDown.setAlignItems("center");
					Style style3 = new Style();
					Margin marginlabel3 = new Margin();
					style3.setMargin(marginlabel3);
					typeFlexApDown.setStyle(style3);
					typeFlexApDown.setClickable(true);

					LabelAp labelAp = new LabelAp();
					labelAp.setKey("typelabel6_" + typeid);
					labelAp.setName(new LocaleString(count));
					labelAp.setFontSize(12);
					Style stylelabel = new Style();
					Margin marginlabel = new Margin();
					marginlabel.setTop("4px");
					marginlabel.setLeft("4px");
					stylelabel.setMargin(marginlabel);
					labelAp.setStyle(stylelabel);

					labelAp.setForeColor("#3598FF");

					// 扫描文件附件数量图标
					VectorAp vectorAp = new VectorAp();
					vectorAp.setKey("vectorAp_" + typeid);
					vectorAp.setfontClass(FJ_ICON);
					Style vectorStyle = new Style();
					Margin marginvector = new Margin();
					marginvector.setTop("4px");
					marginvector.setLeft("2px");
					marginvector.setRight("4px");
					vectorStyle.setMargin(marginvector);
					vectorAp.setStyle(vectorStyle);

					ImageAp imageAp = new ImageAp();
					imageAp.setKey("typeimage2_" + typeid);
					imageAp.setWidth(new LocaleString("24px"));
					imageAp.setHeight(new LocaleString("14px"));
					imageAp.setName(new LocaleString(typename));
					Margin marginlabeImage = new Margin();
					marginlabeImage.setLeft("4px");
					marginlabeImage.setTop("4px");

					Style styleImage = new Style();
					styleImage.setMargin(marginlabeImage);
					imageAp.setStyle(styleImage);
					imageAp.setImageZoom(true);
					imageAp.setClickable(true);
					imageAp.setImageKey(typeName);

					// Row of status tag images; it is always added to a readable card, even when
					// no tag qualifies.
					FlexPanelAp typeFlexTest = new FlexPanelAp();
					typeFlexTest.setKey("typeflexpanel6_" + typeid);
					typeFlexTest.setCollapsible(false);
					typeFlexTest.setDirection("row");
					typeFlexTest.setWidth(new LocaleString("100%"));
					typeFlexTest.setHeight(new LocaleString("50%"));
					typeFlexTest.setOverflow("scroll");
					typeFlexTest.setJustifyContent("default");
					typeFlexTest.setAlignItems("center");
					Style style4 = new Style();
					Margin marginlabel4 = new Margin();
					style4.setMargin(marginlabel4);
					typeFlexTest.setStyle(style4);
					typeFlexTest.setClickable(true);

					// isDigits keeps Long.valueOf from seeing letters, though a digit string
					// longer than a long can hold would still throw. The verified tag needs all
					// three conditions: numeric type, a type that needs checking, and checkStatus
					// "1".
					if (NumberUtils.isDigits(invoiceTypeStr) && InputInvoiceTypeEnum.needCheck(Long.valueOf(invoiceTypeStr)) && StringUtils.equals("1", checkStatus)) {
						ImageAp invoiceLabelAp = createImageApByPicture(index, "已验", "/icons/pc/label/fpy_dataxf.png");
						typeFlexTest.getItems().add(invoiceLabelAp);
					}
					// The literal text "null" is treated like an absent invoice type, and a null
					// label return is skipped.
					if (StringUtils.isNotEmpty(invoiceTypeStr) && !StringUtils.equals(invoiceTypeStr, "null")) {
						ImageAp invoiceLabelAp = checkAndCreateLabel(invoiceTypeStr, index);
						if (invoiceLabelAp != null) {
							typeFlexTest.getItems().add(invoiceLabelAp);
						}
					}
					if ("YES".equals(containKeyWord)) {//关键字
						ImageAp imageAp1 = createImageApByPicture(index, "关键字", "/kingdee/imc/images/pc/icons/label/fpy_gjz.png");
						typeFlexTest.getItems().add(imageAp1);
					}
					if ("1".equals(innerFlag)) {//内部交易
						ImageAp imageAp1 = createImageApByPicture(index, "内部交易", "/kingdee/imc/images/pc/icons/label/fpy_inner_invoice.png");
						typeFlexTest.getItems().add(imageAp1);
					}
					// Exactly one of the three rescan tags is always added: "2" and "1" select
					// their own tags, and any other value, including null, falls to the last one.
					String rescanLabelKey = "typelabel8_" + typeid;
					// This key and the next two pass false and a fixed key to the overload, unlike
					// the other tags.
					if ("2".equals(rescanStatus)) {//已退扫
						ImageAp imageAp1 = createImageApByPicture(index, "已退扫", "/kingdee/imc/images/pc/icons/label/fpy_yts.png", false, rescanLabelKey);
						typeFlexTest.getItems().add(imageAp1);
					} else if ("1".equals(rescanStatus)) {//需退扫
						ImageAp imageAp1 = createImageApByPicture(index, "需退扫", "/kingdee/imc/images/pc/icons/label/fpy_xts.png", false, rescanLabelKey);
						typeFlexTest.getItems().add(imageAp1);
					} else {//无退扫
						ImageAp imageAp1 = createImageApByPicture(index, "无退扫", "/kingdee/imc/images/pc/icons/label/fpy_wts.png", false, rescanLabelKey);
						typeFlexTest.getItems().add(imageAp1);
					}
					String hasWarning =  pictureRow.get("hasWarning");
                    if ("1".equals(hasWarning)) {//是否警示
						ImageAp warningAp = createImageApByPicture(index, "警示", "/kingdee/imc/images/pc/icons/label/fpy_warning.png");
						typeFlexTest.getItems().add(warningAp);
					}

					LabelAp labelApFj = new LabelAp();
					labelApFj.setKey("typelabelFj_" + typeid);
					labelApFj.setName(new LocaleString(String.valueOf(attachCount)));
					labelApFj.setFontSize(12);
					labelApFj.setStyle(stylelabel);
					labelApFj.setForeColor("#666666");

					LabelAp labelAp2 = new LabelAp();
					labelAp2.setKey("typelabel7_" + typeid);
					labelAp2.setName(new LocaleString(fileName));
					labelAp2.setFontSize(12);
					labelAp2.setStyle(stylelabel);
					labelAp2.setForeColor("#666666");
					typeFlexApUp.getItems().add(labelAp2);
					//字段其他附件 begin
					if (StringUtils.isNotEmpty(otherAttach)) {
						LabelAp invoiceLabelAp = createLabelApByCode(index, otherAttach, "#ffffff", "#ff991c", "#ff991c");
						typeFlexApUp.getItems().add(invoiceLabelAp);
					}
					//字段其他附件 end
					if (!StringUtils.isEmpty(count)) {
						typeFlexApDown.getItems().add(imageAp);
						typeFlexApDown.getItems().add(labelAp);
						if(attachCount > 0){
							typeFlexApDown.getItems().add(vectorAp);
							typeFlexApDown.getItems().add(labelApFj);
						}
						typeFlexApRight.getItems().add(typeFlexApUp);
						typeFlexApRight.getItems().add(typeFlexApDown);
					} else {
						typeFlexApRight.getItems().add(typeFlexApUp);
					}
					typeFlexApRight.getItems().add(typeFlexTest);
					//标签
					String fileLabels = pictureRow.get("fileLabels");
					// Labels go into a fixed 160px panel with overflow hidden, so long label text
					// is cut off, not wrapped.
					if(StringUtils.isNotEmpty(fileLabels)){
						FlexPanelAp fileLabelFlexAp = new FlexPanelAp();
						fileLabelFlexAp.setKey("typeflexpanel_label_" + typeid);
						fileLabelFlexAp.setCollapsible(false);
						fileLabelFlexAp.setDirection("row");
						fileLabelFlexAp.setWidth(new LocaleString("160px"));
						fileLabelFlexAp.setAlignSelf("stretch");
						fileLabelFlexAp.setOverflow("hidden");
						fileLabelFlexAp.setJustifyContent("default");
						fileLabelFlexAp.setAlignItems("left");
						fileLabelFlexAp.setGrow(0);
						fileLabelFlexAp.setShrink(0f);

						LabelAp fileLabelAp = new LabelAp();
						fileLabelAp.setKey("typelabel_filelabel_" + typeid);
						fileLabelAp.setName(new LocaleString("标签："+fileLabels));
						fileLabelAp.setFontSize(12);
						Style fileLabelStyle=new Style();
						Margin fileLabelMargin=new Margin();
						fileLabelMargin.setTop("4px");
						fileLabelMargin.setLeft("4px");
						fileLabelStyle.setMargin(fileLabelMargin);
						fileLabelAp.setStyle(fileLabelStyle);
						fileLabelAp.setForeColor("#3598FF");

						fileLabelFlexAp.getItems().add(fileLabelAp);
						typeFlexApRight.getItems().add(fileLabelFlexAp);						
					}
					
					typeFlexAp.getItems().add(typeFlexApRight);
					index++;

				}
				// Every row adds a card, including no-permission rows, so the card count always
				// equals the list size.
				taxArchivesGroup.getItems().add(typeFlexAp);

			}
		}
		// Writes the advanced counter back so the caller's next group continues from here.
		indexJson.put("index", index);
		return taxArchivesGroup;
	}

    /**
     * Returns the badge image for a numeric invoice type string at position i, or null when the
     * type record lacks an icon or name and no enum branch matches, so callers must handle null.
     * Long.valueOf throws NumberFormatException for null or non-numeric input.
     */
    private ImageAp checkAndCreateLabel(String invoiceTypeStr, int i) {
        ImageAp imageApByPicture = null;
        Long invoiceType = Long.valueOf(invoiceTypeStr);
        DynamicObject obj = InvoiceTypeService.getById(Long.valueOf(invoiceType));
        if (obj != null) {
            String iconUrl = obj.getString("icon_url");
            String label = obj.getString("name");
            // The stored record wins only when both icon_url and name are non-empty; a record with
            // an icon but no name still falls through to the enum table.
            if (StringUtils.isNotEmpty(iconUrl) && StringUtils.isNotEmpty(label)) {
                return createImageApByPicture(i, label, iconUrl);
            }
        }
        // Each test is Object.equals against the boxed Long, so a branch matches only when getCode
        // yields a Long of equal value; the first matching branch wins and later ones are not
        // checked.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "电票", "/icons/pc/label/fpy_dzfp.png");
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电普", "/kingdee/imc/images/pc/icons/label/fpy_sdp.png");
        } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电专", "/kingdee/imc/images/pc/icons/label/fpy_sdz.png");
        } else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "纸票", "/icons/pc/label/fpy_zhipiao.png");
        } else if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "专票", "/icons/pc/label/fpy_zhuanpiao.png");
        } else if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "卷票", "/icons/pc/label/fpy_zhuanpiao.png");
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "通行", "/icons/pc/label/fpy_txf.png");
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "机打", "/icons/pc/label/fpy_jdp.png");
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "机动", "/icons/pc/label/fpy_djc.png");
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "二手", "/icons/pc/label/fpy_esc.png");
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "火车", "/icons/pc/label/fpy_hcp.png");
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "飞机", "/icons/pc/label/fpy_fjp.png");
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "客运", "/icons/pc/label/fpy_kyp.png");
        } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "轮船", "/icons/pc/label/fpy_lcp.png");
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "的士", "/icons/pc/label/fpy_dsp.png");
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "定额", "/icons/pc/label/fpy_dep.png");
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "过路", "/icons/pc/label/fpy_glgq.png");
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "完税", "/icons/pc/label/fpy_gzsfp.png");
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "海关", "/icons/pc/label/fpy_hg.png");
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "火车", "/icons/pc/label/fpy_hcp.png");
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "财政", "/icons/pc/label/fpy_cz.png");
        } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "海外发票", "/kingdee/imc/images/pc/icons/label/fpy_hwfp_2.png");
        } else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "海外收据", "/kingdee/imc/images/pc/icons/label/fpy_hwsj.png");
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电航空", "/kingdee/imc/images/pc/icons/label/fpy_sdhk.png");
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电铁路", "/kingdee/imc/images/pc/icons/label/fpy_sdtl.png");
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "其他", "/icons/pc/label/fpy_qtp.png");
        } else if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电通行费", "/kingdee/imc/images/pc/icons/label/fpy_sdtxf.png");
        } else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电二手车", "/kingdee/imc/images/pc/icons/label/fpy_sdesc.png");
        } else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)) {
            imageApByPicture = createImageApByPicture(i, "数电机动车", "/kingdee/imc/images/pc/icons/label/fpy_sdjdc.png");
        }
        // Still null here when no branch matched.
        return imageApByPicture;
    }

    /**
     * Default overload: rounded corners and a key generated from the position i.
     */
    private ImageAp createImageApByPicture(int i, String name, String filePath) {
        return createImageApByPicture(i, name, filePath, true, null);
    }

    /**
     * With a null key the image gets "image_label_" + i, so i = 3 gives "image_label_3"; callers
     * that pass the same i twice get duplicate keys. A non-null key is used unchanged. Every image
     * gets a 4px left and 5px top margin, zooming and clicking enabled, and filePath as its image
     * source.
     */
    private ImageAp createImageApByPicture(int i, String name, String filePath, boolean radius, String key) {
        ImageAp imageAp = new ImageAp();
        if (key == null) {
            imageAp.setKey("image_label_" + i);
        } else {
            imageAp.setKey(key);
        }
        imageAp.setName(new LocaleString(name));
        if (radius) {
            imageAp.setRadius("8px");
        }
        Margin marginlabeImage = new Margin();
        marginlabeImage.setLeft("4px");
        marginlabeImage.setTop("5px");
        Style styleImage = new Style();
        styleImage.setMargin(marginlabeImage);
        imageAp.setStyle(styleImage);
        imageAp.setImageZoom(true);
        imageAp.setClickable(true);
        imageAp.setImageKey(filePath);
        return imageAp;
    }

    /**
     * Builds a centred text badge keyed "label_ap" + i, with the given text, fore and back colours
     * and the same colour on all four border sides. Names longer than four characters are cut to
     * four plus "...", so "ABCDEF" becomes "ABCD..."; null, empty or short names are kept as
     * given.
     */
    private LabelAp createLabelApByCode(int i, String name, String foreColor, String backColor, String borderColor) {
        LabelAp labelApFp = new LabelAp();
        labelApFp.setKey("label_ap" + i);
        labelApFp.setTextAlign("center");
        if (StringUtils.isNotEmpty(name) && name.length() > 4) {
            name = name.substring(0, 4) + "...";
        }
        labelApFp.setName(new LocaleString(name));
        labelApFp.setFontSize(4);
        labelApFp.setForeColor(foreColor);
        labelApFp.setBackColor(backColor);
        labelApFp.setRadius("8px");
        Style stylelabel = new Style();
        Margin marginlabel = new Margin();
        Border border = new Border();
        marginlabel.setTop("5px");
        marginlabel.setLeft("5px");
        stylelabel.setMargin(marginlabel);
        border.setTop(borderColor);
        border.setLeft(borderColor);
        border.setRight(borderColor);
        border.setBottom(borderColor);
        stylelabel.setBorder(border);
        labelApFp.setStyle(stylelabel);
        Padding padding = new Padding();
        padding.setLeft("10px");
        padding.setRight("10px");
        stylelabel.setPadding(padding);
        return labelApFp;
    }

    /**
     * Matching is by substring, so any key containing one of these fragments qualifies, and the
     * first matching branch decides the control type. Type panels and group panels both become
     * plain Containers. Every returned control is bound to the current view and uses this plugin
     * as click listener. Keys containing none of the fragments are left untouched.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.contains("typeflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(getView());
            container.addClickListener(this);
            e.setControl(container);
        } else if (key.contains("typeimage")) {
            Image image = new Image();
            image.setKey(key);
            image.setView(getView());
            image.addClickListener(this);
            e.setControl(image);
        } else if (key.contains("typelabel")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);
        } else if (key.contains("groupflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(getView());
            container.addClickListener(this);
            e.setControl(container);
        }
    }


    /**
     * Highlights the type panel for typeId under a given prefix and row index. The key is built as
     * "typeflexpanel1_" + perfix + index + typeId, so perfix "1_", index "0" and typeId "5" give
     * "typeflexpanel1_1_05". An empty typeId returns before the cache or any style is touched.
     */
    private void setImageStyle(String typeId, String perfix, String index) {
        if (StringUtils.isEmpty(typeId)) {
            return;
        }
        String typeFlexPanelKey = "typeflexpanel1_" + perfix + index + typeId;
        // One cache entry per prefix, so each prefix group remembers exactly one selected panel
        // independently of the others.
        String cacheKey = "selectpanel" + perfix;
        String oldPanel = getPageCache().get(cacheKey);
        // Restoring only when the cached key differs avoids resetting and re-highlighting the same
        // panel; on the first selection nothing is cached and nothing is restored.
        if (!typeFlexPanelKey.equals(oldPanel) && StringUtils.isNotEmpty(oldPanel)) {
            restoreImageStyle(oldPanel);
        }
        // The new key is cached before styling, so the next call restores this panel.
        getPageCache().put(cacheKey, typeFlexPanelKey);
        Map<String, Object> colorMap = new HashMap<>();
        // Border values encode width, line style and colour joined by underscores; the left edge
        // is drawn thicker (4px) than the other three sides to mark the selection.
        String linestyle = "1px_solid_#3761ca";
        colorMap.put("followTheme", true);
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("t", linestyle);
        border.put("l", "4px_solid_#5582F3");
        border.put("r", linestyle);
        border.put("b", linestyle);
        colorMap.put("bc", "#f5f5f5");
        style.put("b", border);
        colorMap.put("s", style);
        // showImagePageMsg runs before the panel's metadata update is sent.
        showImagePageMsg(typeId, perfix, index);
        getView().updateControlMetadata(typeFlexPanelKey, colorMap);
    }

    /**
     * Resets a previously highlighted panel: a thin top border, empty values for the other three
     * sides and a white background. A null or empty key does nothing.
     */
    private void restoreImageStyle(String key) {
        if (!ObjectUtils.isEmpty(key)) {
            Map<String, Object> colorMap = new HashMap<>();
            String linestyle = "";
            colorMap.put("followTheme", true);
            Map<String, Object> style = new HashMap<>();
            Map<String, Object> border = new HashMap<>();
            border.put("t", "1px_solid_#e2e7ef");
            border.put("l", linestyle);
            border.put("r", linestyle);
            border.put("b", linestyle);
            style.put("b", border);
            colorMap.put("bc", "#fff");
            colorMap.put("s", style);
            getView().updateControlMetadata(key, colorMap);
        }
    }

    /**
     * Only the two view hyperlinks are handled; clicks on other fields do nothing. The clicked row
     * index is read, but the loop rebuilds the URL list and visibility for every detail row, not
     * only the clicked one.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int index = hyperLinkClickEvent.getRowIndex();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("detail_entryentity", index);
        // When cardEntry is null, isShowSnapshotImg switches the page-level _V controls instead of
        // per-row children.
        CardEntry cardEntry = getView().getControl("detail_entryentity");
        rowEntity.getString("serial_no");
        if (VIEW_ORIGINAL_FILE.equals(fieldName) || VIEW_SNAPSHOT_FILE.equals(fieldName)) {
            List<Map<String, Object>> urlList = new ArrayList<>(8);
            Map<String, Object> urlMap = null;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("detail_entryentity");
            String serialNo1;
            JSONObject invoice = null;
            // Each row overwrites showPdf, so the value returned for the last row is what reaches
            // showImg; with no rows it stays "markImage" and an empty list is passed.
            String showPdf = "markImage";
            for (int i = 0; i < entryEntity.size(); i++) {
                isShowSnapshotImg(cardEntry, i, fieldName);
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                serialNo1 = dynamicObject.getString("serial_no");
                // Cached invoice data is looked up by each row's serial_no.
                invoice = getExpenseCacheData(serialNo1);
                // A fresh map per row keeps entries from sharing state; urlList order matches row
                // order.
                urlMap = new HashMap<>();
                showPdf = setValueToUrlMap(urlMap, invoice, fieldName);
                urlList.add(urlMap);
            }
            String perfix = PERFIX_IMAGE;
            showImg(urlList, perfix, showPdf);
        }
    }

    private void createImgFile(int index, CardEntry cardEntry, String serialNo) {
    }

    /**
     * value is true when opName contains VIEW_ORIGINAL_FILE. After an original-file click the
     * snapshot link is shown and the original hidden, and a snapshot click does the reverse, so
     * each click swaps the row to the other link. Without a card entry the page-level _V controls
     * are toggled and index is ignored.
     */
    private void isShowSnapshotImg(CardEntry cardEntry, int index, String opName) {
        boolean value = StringUtils.contains(opName, VIEW_ORIGINAL_FILE);
        if (cardEntry != null) {
            cardEntry.setChildVisible(value, index, new String[]{VIEW_SNAPSHOT_FILE});
            cardEntry.setChildVisible(!value, index, new String[]{VIEW_ORIGINAL_FILE});
        } else {
            getView().setVisible(value, new String[]{VIEW_SNAPSHOT_FILE_V});
            getView().setVisible(!value, new String[]{VIEW_ORIGINAL_FILE_V});
        }
    }

    /**
     * Same swap pattern keyed on "create_image_file": when opName contains it, the create link is
     * shown, the original link hidden, and the snapshot link hidden as well; otherwise only the
     * first two are swapped back.
     */
    private void isShowCreateImg(CardEntry cardEntry, int index, String opName) {
        boolean value = StringUtils.contains(opName, "create_image_file");
        if (cardEntry != null) {
            cardEntry.setChildVisible(value, index, new String[]{"create_image_file"});
            cardEntry.setChildVisible(!value, index, new String[]{VIEW_ORIGINAL_FILE});
        } else {
            getView().setVisible(value, new String[]{"create_image_file_v"});
            getView().setVisible(!value, new String[]{VIEW_ORIGINAL_FILE_V});
        }
        if (value) {
            if (cardEntry != null) {
                cardEntry.setChildVisible(!value, index, new String[]{"f_" + VIEW_SNAPSHOT_FILE});
            } else {
                getView().setVisible(!value, new String[]{VIEW_SNAPSHOT_FILE_V});
            }
        }
    }

    /**
     * Only rows of attach_entryentity are handled. The row's attach_serial_no is read and passed
     * to showSingleImg together with the page-level snapshot key. The event source is cast to
     * Control, so a source of any other type throws ClassCastException.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int row = evt.getRow();
        if ("attach_entryentity".equals(key)) {
            String serialNo = (String) getModel().getValue("attach_serial_no", row);
            showSingleImg(VIEW_SNAPSHOT_FILE_V, serialNo);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("bds_label".equals(actionId)) {
            // A null collection ends the callback with nothing changed, while an empty collection
            // goes on and clears every label of the file.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows == null) {
                return;
            }
            Long fileId = this.getSelectedFileId();
            // Both null and 0 count as no selection here, so an unsaved id never reaches
            // loadSingle.
            if (fileId == null || fileId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到选中的文件信息", "ViewImagePlugin_SetLabel_02", "imc-bds-formplugin", new Object[0]));
                return;
            }
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(fileId, "bds_file");
            if (fileObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到选中的文件信息", "ViewImagePlugin_SetLabel_02", "imc-bds-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection labelsCollection = fileObj.getDynamicObjectCollection("label");
            // Labels are replaced wholesale rather than merged: choosing two labels leaves exactly
            // two entries, whatever the file had before, each holding the row's primary key in
            // fbasedataid.
            labelsCollection.clear();
            if (selectedRows.size() != 0) {
                Iterator<ListSelectedRow> it = selectedRows.iterator();
                while (it.hasNext()) {
                    ListSelectedRow selectedRow = it.next();
                    labelsCollection.addNew().set("fbasedataid", selectedRow.getPrimaryKeyValue());
                }
            }
            // The file is saved before the display is rebuilt, and the label names shown below are
            // read back by file id afterwards.
            SaveServiceHelper.save(new DynamicObject[] { fileObj });
            this.getView().showSuccessNotification(ResManager.loadKDString("标签修改成功", "ViewImagePlugin_SetLabel_03", "imc-bds-formplugin", new Object[0]));
            // The selected-image entry is a comma-separated string of prefix, index and serial
            // number; "a,1,SN" gives perfix "a", idx "1", serialNo "SN". With fewer than three
            // parts the labels are still saved but nothing on screen is refreshed.
            String selectImage = this.getPageCache().get("VIEW_IMAGE_LIST_SELECT");
            if (StringUtils.isNotEmpty(selectImage)) {
                String[] selectParts = selectImage.split(",");
                if (selectParts.length >= 3) {
                    String perfix = selectParts[0];
                    String idx = selectParts[1];
                    String serialNo = selectParts[2];
                    Map<String, List<String>> labelMap = LabelService.getFileLabels(fileId);
                    List<String> labelNames = labelMap.get("names");
                    // Names are joined with a full-width comma; an empty or missing list yields ""
                    // and hides the label panel below.
                    String fileLabels = !CollectionUtils.isEmpty(labelNames) ? String.join("，", labelNames) : "";
                    String pageId = this.getView().getPageId();
                    // The cached view data is a JSON object keyed by serial number; only that
                    // entry's fileLabels changes, and the whole object is written back so later
                    // reads of the cache see the new labels. If the serial number has no entry,
                    // the cache is left as it was.
                    String cache = this.getView().getPageCache().get("viewdata" + pageId);
                    if (StringUtils.isNotEmpty(cache)) {
                        JSONObject invoiceMap = JSONObject.parseObject(cache);
                        JSONObject invoice = invoiceMap.getJSONObject(serialNo);
                        if (invoice != null) {
                            invoice.put("fileLabels", fileLabels);
                            this.getView().getPageCache().put("viewdata" + pageId, SerializationUtils.toJsonString(invoiceMap));
                        }
                    }
                    // The control suffix joins "2_", the index and the serial number with no
                    // separator; idx "1" and serialNo "SN" give "2_1SN", used for both the label
                    // text and its flex panel.
                    String typeid = PERFIX_LIST + idx + serialNo;
                    Label fileLabelCtrl = (Label) this.getControl("typelabel_filelabel_" + typeid);
                    // If the label control is not on the page, the text is not updated, but the
                    // invoice info below is still redrawn.
                    if (fileLabelCtrl != null) {
                        if (StringUtils.isNotEmpty(fileLabels)) {
                            fileLabelCtrl.setText("标签：" + fileLabels);
                            this.getView().setVisible(true, new String[] { "typeflexpanel_label_" + typeid });
                        } else {
                            fileLabelCtrl.setText("");
                            this.getView().setVisible(false, new String[] { "typeflexpanel_label_" + typeid });
                        }
                    }
                    this.showInvoiceInfo(serialNo, perfix);
                }
            }
        } else if ("view_config".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            // Only reached for non-empty return data; the returned map first sets panel
            // visibility, then the image on the current tab is restyled and its info shown again.
            Map<String, Object> config = (Map) returnData;
            this.showViewFlex(config);
            Tab tab = (Tab) this.getControl("tabap");
            Map<String, String> serialNoInfo = getSerialNoInfo(tab.getCurrentTab());
            // A null or empty result for the current tab skips the redraw, leaving only the
            // visibility change.
            if (serialNoInfo != null && !CollectionUtils.isEmpty(serialNoInfo)) {
                String serialNo = (String) serialNoInfo.get("serialNo");
                String perfix = (String) serialNoInfo.get("perfix");
                this.setImageStyle(serialNo, perfix, (String) serialNoInfo.get("index"));
                this.showInvoiceInfo(serialNo, perfix);
            }
        }
    }

    /**
     * Per-user values override the global settings. A panel is hidden only when the chosen value
     * is exactly "0", and a missing or blank user value falls back to the global one. Example:
     * image_info "" with global show_file_info "0" hides invoice_flex; image_info "1" shows it
     * whatever the global says.
     */
    private void showViewFlex(Map<String, Object> config) {
        String ShowImageInfoGlobal = ImcConfigUtil.getValue("bds_config", "show_file_info");
        Boolean isShowImageInfoGlobal = "0".equals(ShowImageInfoGlobal) ? false : true;
        String showSummaryInfoGlobal = ImcConfigUtil.getValue("bds_config", "show_bill_statistics_info");
        Boolean isShowSummaryInfoGlobal = "0".equals(showSummaryInfoGlobal) ? false : true;
        // With no user config at all, both panels follow the global settings.
        if (!CollectionUtils.isEmpty(config)) {
            if (config.get("image_info") != null && !"".equals(config.get("image_info"))) {
                Boolean isShowImageInfo = "0".equals(config.get("image_info")) ? false : true;
                this.getView().setVisible(isShowImageInfo, new String[] { "invoice_flex" });
            } else {
                this.getView().setVisible(isShowImageInfoGlobal, new String[] { "invoice_flex" });
            }
            if (config.get("summary_info") != null && !"".equals(config.get("summary_info"))) {
                Boolean isShowSummaryInfo = "0".equals(config.get("summary_info")) ? false : true;
                this.getView().setVisible(isShowSummaryInfo, new String[] { "summary_flex" });
            } else {
                this.getView().setVisible(isShowSummaryInfoGlobal, new String[] { "summary_flex" });
            }
        } else {
            this.getView().setVisible(isShowImageInfoGlobal, new String[] { "invoice_flex" });
            this.getView().setVisible(isShowSummaryInfoGlobal, new String[] { "summary_flex" });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // merge_image_export runs whatever the operation result; every other key needs a
        // successful result before it acts.
        String operateKey = evt.getOperateKey();
        if (StringUtils.equals(operateKey, "merge_image_export")) {
            this.mergeImageExport();
        } else if (StringUtils.equals(operateKey, "add_image") && evt.getOperationResult().isSuccess()) {
            addImage(operateKey);
        } else if (StringUtils.equals(operateKey, "view_sign_result") && evt.getOperationResult().isSuccess()) {
            showSignResult();
        } else if (StringUtils.equals(operateKey, "mark_rescan") && evt.getOperationResult().isSuccess()) {
            operaMarkRescan();
        } else if (StringUtils.equals(operateKey, "cancel_mark_rescan") && evt.getOperationResult().isSuccess()) {
            operaCancelMarkRescan();
        } else if (StringUtils.equals(operateKey, "set_label") && evt.getOperationResult().isSuccess()) {
            Long fileId = this.getSelectedFileId();
            // Only null is rejected here; the bds_label callback also rejects 0 after the picker
            // closes.
            if (fileId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择影像文件", "ViewImagePlugin_SetLabel_01", "imc-bds-formplugin", new Object[0]));
                return;
            } else if (!"bds_file".equals(this.getSelectedEntityName())) {
                this.getView().showTipNotification("非系统采集的文件不支持设置标签");
                return;
            }
            // The picker's result comes back through closedCallBack, whose bds_label branch saves
            // the chosen labels.
            LabelService.showFileLabelF7(this, fileId);
        }

    }

    private void operaMarkRescan() {
        // Only the first image whose view_file_index appears in viewFileIndexList is handled, and
        // the method returns right after it. The match is a plain substring test on the index
        // string.
        JSONObject selectImage = this.getSelectImage();
        if (selectImage != null) {
            String viewFileIndexList = selectImage.getString("viewFileIndexList");
            JSONArray imageArr = selectImage.getJSONArray("imageArr");

            for (int i = 0; i < imageArr.size(); i++) {
                JSONObject imageJson = imageArr.getJSONObject(i);
                if (StringUtils.contains(viewFileIndexList, imageJson.getString("view_file_index"))) {
                    String rescanStatus = imageJson.getString("rescanStatus");
                    // A status of "1" means the image is already marked for rescan, so marking it
                    // again is refused.
                    if ("1".equals(rescanStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前状态为需退扫，请勿重复指定退扫", "ViewImagePlugin_28", "imc-bds-formplugin", new Object[0]));
                        return;
                    }
                    JSONObject dbJson = imageJson.getJSONObject("dbJson");
                    // Only images backed by a bds_file record can be marked; any other type falls
                    // through to the tip that the image was generated by sync.
                    if (dbJson != null && "bds_file".equals(dbJson.getString("type"))) {
                        String resource = imageJson.getString("resource");
                        // The collection source must be one of the scan sources from
                        // FileCollectService; for any other source the tip names the source
                        // description.
                        if (!Arrays.asList(FileCollectService.getScanResourceArr()).contains(resource)) {
                            this.getView().showTipNotification(ResManager.loadKDString("该影像的采集方式为%1$s，不支持退扫。", "ViewImagePlugin_35", "imc-bds-formplugin", new Object[]{SaveImageConstant.getResourceDes(resource)}));
                            return;
                        }
                        long id = dbJson.getLongValue("id");
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
                        DynamicObject[] load = BusinessDataServiceHelper.load((Object[]) (new Object[] { id }), mainEntityType);
                        if (load != null && load.length > 0) {
                            // The flag is written straight to the stored file, and the refresh
                            // operation then reloads the page so the cached rescanStatus shows the
                            // change. If no record loads, the success tip and refresh still
                            // happen.
                            load[0].set("rescan_status", "1");
                            SaveServiceHelper.save(load);
                        }

                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ViewImagePlugin_29", "imc-bds-formplugin", new Object[0]));
                        this.getView().invokeOperation("refresh");
                        return;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("同步生成的影像，如需修改请驳回单据", "ViewImagePlugin_30", "imc-bds-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // Reached when nothing is selected or no image in the array matched the selected indexes.
        this.getView().showTipNotification(ResManager.loadKDString("请选择需要指定退扫的影像。", "ViewImagePlugin_31", "imc-bds-formplugin", new Object[0]));
    }

    private void operaCancelMarkRescan() {
        JSONObject selectImage = this.getSelectImage();
        if (selectImage != null) {
            String viewFileIndexList = selectImage.getString("viewFileIndexList");
            JSONArray imageArr = selectImage.getJSONArray("imageArr");

            for (int i = 0; i < imageArr.size(); i++) {
                JSONObject imageJson = imageArr.getJSONObject(i);
                if (StringUtils.contains(viewFileIndexList, imageJson.getString("view_file_index"))) {
                    String rescanStatus = imageJson.getString("rescanStatus");
                    String fileIndex = imageJson.getString("view_file_index");
                    // Mirrors marking: only an image whose rescanStatus is "1" can be cleared, so
                    // cancelling twice is refused.
                    if (!"1".equals(rescanStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前影像无需退扫，请勿重复取消退扫", "ViewImagePlugin_32", "imc-bds-formplugin", new Object[0]));
                        return;
                    }
                    JSONObject dbJson = imageJson.getJSONObject("dbJson");
                    if (dbJson == null || !"bds_file".equals(dbJson.getString("type"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前影像，无需取消指定退扫", "ViewImagePlugin_33", "imc-bds-formplugin", new Object[0]));
                        return;
                    }
                    long id = dbJson.getLongValue("id");
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
                    DynamicObject[] load = BusinessDataServiceHelper.load((Object[]) (new Object[] { id }), mainEntityType);
                    if (load != null && load.length > 0) {
                        // Clearing stores an empty string rather than null as the "no rescan"
                        // value.
                        load[0].set("rescan_status", "");
                        SaveServiceHelper.save(load);
                    }

                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ViewImagePlugin_29", "imc-bds-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                    return;
                }
            }
        }

        // Reached when nothing is selected or no image matched.
        this.getView().showTipNotification(ResManager.loadKDString("请选择需要取消指定退扫的影像。", "ViewImagePlugin_34", "imc-bds-formplugin", new Object[0]));
    }

    /**
     * The bill id is taken from the first source that yields one: the cached invoice's billId,
     * then the first entry of the billIds custom parameter, then the bill whose image_no equals
     * scanBillNo.
     */
    private void addImage(String operateKey) {
        Tab tab = (Tab) this.getControl("tabap");
        Map<String, String> serialNoInfo = getSerialNoInfo(tab.getCurrentTab());
        if (serialNoInfo != null && !CollectionUtils.isEmpty(serialNoInfo)) {
            String serialNo = (String) serialNoInfo.get("serialNo");
            // A serial number holding several comma-separated values uses only its first one, so
            // "A,B" becomes "A"; a lone "," is kept unchanged.
            if (serialNo != null && serialNo.contains(",") && !serialNo.equals(",")) {
                serialNo = serialNo.split(",")[0];
            }
            JSONObject invoice = getExpenseCacheData(serialNo);
            Long billId = invoice.getLong("billId");
            if (billId == null) {
                Object billIds = this.getView().getFormShowParameter().getCustomParam("billIds");
                if (billIds != null) {
                    billId = (Long) ((List) this.getView().getFormShowParameter().getCustomParam("billIds")).get(0);
                }
            }
            if (billId == null) {
                Object scanBillNo = this.getView().getFormShowParameter().getCustomParam("scanBillNo");
                if (scanBillNo != null && StringUtils.isNotEmpty(scanBillNo + "")) {
                    DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "id", (new QFilter("image_no", "=", scanBillNo + "")).toArray());
                    if (billObj != null) {
                        billId = billObj.getLong("id");
                    }
                }
            }
            // The supplement page opens only when the bill's status allows it; isSupplement shows
            // the tip for every refusal, and operateKey is passed on with the bill id.
            if (isSupplement(billId)) {
                Map<String, Object> customParams = new HashMap(8);
                customParams.put("billId", billId);
                ViewUtil.openMainNewTabPage(this, customParams, "bds_supplement", operateKey);
            }

        }
    }

    private void showSignResult() {
        // The page opens only when a bill id could be resolved; otherwise the operation does
        // nothing visible.
        JSONObject billInfo = this.getBillInfoList();
        if (billInfo.get("billid") != null) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(1);
            customParam.put("billIds", Collections.singletonList(billInfo.getLong("billid")));
            // The match list opens for exactly one bill, with needUploadBtn set to "0".
            customParam.put("needUploadBtn", "0");
            fsp.setFormId("bds_match_list");
            fsp.setCustomParams(customParam);
            this.getView().showForm(fsp);
        }
    }

    /**
     * Resolves one bill id and wraps it under "billid", so callers check for null instead of
     * handling an empty Optional.
     */
    private JSONObject getBillInfoList() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();

        String scanBillNo = (String) customParams.get("scanBillNo");
        List<Long> billIds = (List) customParams.get("billIds");
        // The first element of a non-empty billIds list wins; only when that is missing or empty
        // is scanBillNo used.
        Long billId = (Long) Optional.ofNullable(billIds).filter(org.apache.commons.collections4.CollectionUtils::isNotEmpty).map((ids) -> {
            return (Long) ids.get(0);
        }).orElseGet(() -> {
            // scanBillNo is split by CommonUtils.getMultiValues, and its first non-empty value is
            // looked up as an image_no in bds_bill. The id of the first bill returned is used, and
            // any empty step along the chain gives null.
            return (Long) Optional.ofNullable(scanBillNo).filter(StringUtils::isNotEmpty).map(CommonUtils::getMultiValues).filter(org.apache.commons.collections4.CollectionUtils::isNotEmpty).map((list) -> {
                return (String) list.get(0);
            }).filter(StringUtils::isNotEmpty).map((imageNo) -> {
                QFilter filter = new QFilter("image_no", "=", imageNo);
                return QueryServiceHelper.query("bds_bill", "id", new QFilter[] { filter });
            }).filter(org.apache.commons.collections4.CollectionUtils::isNotEmpty).map((t) -> {
                return ((DynamicObject) t.get(0)).getLong("id");
            }).orElse(null);
        });
        JSONObject billInfo = new JSONObject();
        billInfo.put("billid", billId);
        return billInfo;
    }

    /**
     * Reads only image_status and image_mode. The status string is mapped to BdsBillStatusEnum,
     * and supplement is allowed only for statuses in that enum's supplement list.
     */
    private boolean isSupplement(Long billId) {
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billId, "bds_bill", "image_status, image_mode");
        String imageStatus = billInfo.getString("image_status");
        String image_mode = billInfo.getString("image_mode");
        BdsBillStatusEnum statusEnum = BdsBillStatusEnum.getStatus(imageStatus);
        // A status with no matching enum constant is treated as bad data and refused with its own
        // tip.
        if (statusEnum == null) {
            this.getView().showTipNotification(ResManager.loadKDString("影像状态有问题。", "ViewImagePlugin_18", "imc-bds-formplugin", new Object[0]));
            return false;
        } else if (!BdsBillStatusEnum.getStatusOfSupplementList().contains(statusEnum)) {
            // For refusals the tip names the current status, taken from the enum's display name.
            String statusName = statusEnum.getName();
            this.getView().showTipNotification(ResManager.loadKDString("只有提交ERP成功、审核通过和已入账的单据才能操作补改，当前影像状态为%1$s不能操作补改。",
                    "ViewImagePlugin_19", "imc-bds-formplugin", new Object[]{statusName}));
            return false;
        }
        return true;
    }


    /**
     * Reads the current user's bds_view_config by creator id: original_info "1" gives true, and
     * any other non-blank value gives false.
     */
    private boolean isOriginalView() {
        QFilter filter = new QFilter("creater", "=", Long.parseLong(RequestContext.get().getUserId()));
        DynamicObject config = QueryServiceHelper.queryOne("bds_view_config", "id,creater,original_info", filter.toArray());
        if (config != null && !StringUtils.isEmpty(config.getString("original_info"))) {
            return config.getString("original_info").equals("1") ? true : false;
        }
        // With no config record, or a blank original_info, the global setting from
        // BdsConfigContant decides.
        return BdsConfigContant.isOriginalView();
    }

    /**
     * Maps a match-type code to its display text: "1" gives manual matching, "2" gives system
     * matching, and null, empty or any other code gives an empty string.
     */
    private String getMatchTypeText(String matchType) {
        if (StringUtils.isEmpty(matchType)) {
            return "";
        }
        if (matchType.equals("1")) {
            return "人工匹配";
        }
        if (matchType.equals("2")) {
            return "系统匹配";
        }
        return "";
    }

    /**
     * Handles Enter in the searchap box as a jump to a 1-based page within the selected bill's
     * image list, and ignores other search controls. For example, with five images cached and
     * input 3, the element at position 2 is taken, and its serialNo goes to setImageStyle and
     * showInvoiceInfo along with the current perfix and index.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        //定位页码
        if (searchEnterEvent.getSource() instanceof Search) {
            String key = ((Search) searchEnterEvent.getSource()).getKey();
            if ("searchap".equalsIgnoreCase(key)) {
                String text = searchEnterEvent.getText();
                int input;
                try {
                    // Any non-integer text, including empty text, ends here with a format tip and
                    // leaves the selection unchanged.
                    input = Integer.parseInt(text);
                } catch (Exception e) {
                    getView().showTipNotification(ResManager.loadKDString("页码格式有误", "ViewImagePlugin_20", "imc-bds-formplugin"));
                    return;
                }
                String selectImage = this.getView().getPageCache().get("VIEW_IMAGE_LIST_SELECT");
                if (StringUtils.isEmpty(selectImage)) {
                    getView().showTipNotification(ResManager.loadKDString("影像不存在", "ViewImagePlugin_21", "imc-bds-formplugin"));
                    return;
                }
                // The selection string is written as perfix,index,serialNo, so element 0 is the
                // perfix and element 1 selects which cached bill record to read.
                String[] selectIndex = selectImage.split(",");
                String perfix = selectIndex[0];
                String index = selectIndex[1];
                String imageStr = this.getView().getPageCache().get("VIEW_IMAGE_LIST_KEY_" + index);
                JSONObject billJson = JSONObject.parseObject(imageStr);
                JSONArray imageArr = billJson.getJSONArray("imageArr");
                // Pages run from 1 to the image count; 0, negatives and anything past the last
                // image are rejected before indexing.
                if (input > imageArr.size() || input < 1) {
                    getView().showTipNotification(ResManager.loadKDString("页码范围有误", "ViewImagePlugin_22", "imc-bds-formplugin"));
                    return;
                }
                JSONObject imageObj = imageArr.getJSONObject(input - 1);
                String serialNo = imageObj.getString("serialNo");
                setImageStyle(serialNo, perfix, index);
                //展示
                showInvoiceInfo(serialNo, perfix);
            }
        }
    }

    /**
     * 获取当前选中影像关联实体的名称
     * 返回 bds_bill_file 或 bds_file
     * 利用 getSelectImage() 获取更全的信息，直接查影像列表中当前选中的图片行
     */
    private String getSelectedEntityName() {
        // Finds the image whose view_file_index occurs as a substring of the selected
        // viewFileIndex, and returns bds_bill_file only when that image's dbJson type says so. No
        // selection, no image list, no match or a missing dbJson all fall back to bds_file.
        JSONObject selectImageJson = getSelectImage();
        if (selectImageJson != null) {
            JSONArray imageArr = selectImageJson.getJSONArray("imageArr");
            String viewFileIndex = selectImageJson.getString("viewFileIndex");
            if (imageArr != null) {
                for (int i = 0; i < imageArr.size(); i++) {
                    JSONObject imageJson = imageArr.getJSONObject(i);
                    if (StringUtils.contains(viewFileIndex, imageJson.getString("view_file_index"))) {
                        JSONObject dbJson = imageJson.getJSONObject("dbJson");
                        if (dbJson != null && "bds_bill_file".equals(dbJson.getString("type"))) {
                            return "bds_bill_file";
                        }
                        return "bds_file";
                    }
                }
                return "bds_file";
            }
        }
        return "bds_file";
    }

    /**
     * On a tab change, rewrites only the part of the selection before the first comma: image_tab
     * gives "1_" and list_tab gives "2_", and the comma plus the index and serial number after it
     * are kept. For example, "p,1001,S9" becomes "1_,1001,S9" on image_tab. Any other tab key
     * leaves the selection as it was, and an empty selection is left alone.
     */
    private void changeImageSelect(String tabKey) {
        String selectIndex = this.getPageCache().get("VIEW_IMAGE_LIST_SELECT");
        if (StringUtils.isEmpty(selectIndex)) {
            return;
        }
        if ("image_tab".equals(tabKey)) {
            this.getPageCache().put("VIEW_IMAGE_LIST_SELECT", PERFIX_IMAGE + selectIndex.substring(selectIndex.indexOf(",")));
        }
        if ("list_tab".equals(tabKey)) {
            this.getPageCache().put("VIEW_IMAGE_LIST_SELECT", PERFIX_LIST + selectIndex.substring(selectIndex.indexOf(",")));
        }
    }


    /**
     * 展示影像相关内容
     *
     * @param typeId 文件流水号
     * @param perfix 影像文件来源标识
     * @param index  文件的页面index
     */
    private void showImagePageMsg(String typeId, String perfix, String index) {
        //加入全局存储变量
        this.getPageCache().put("VIEW_IMAGE_LIST_SELECT", perfix + "," + index + "," + typeId);
        //缓存
        String imageStr = this.getView().getPageCache().get("VIEW_IMAGE_LIST_KEY_" + index);
        // The selection is stored before the record is read, so it changes even when this index
        // has no cached record; in that case the label keeps its old text.
        JSONObject billJson = JSONObject.parseObject(imageStr);
        if (billJson == null) {
            return;
        }
        String scanNo = billJson.getString("scanNo");
        int imagePage = billJson.getIntValue("imagePage");
        JSONArray imageArr = billJson.getJSONArray("imageArr");
        String invoiceFormCount = billJson.getString("invoiceFormCount");
        String deductionFormCount = billJson.getString("deductionFormCount");
        String attachCount = billJson.getString("attachCount");

        // Stays 0 when typeId matches no serialNo; otherwise it holds the 1-based position, so a
        // match at element 2 gives 3.
        int selectIndex = 0;
        for (int i = 0; i < imageArr.size(); i++) {
            JSONObject imageJson = imageArr.getJSONObject(i);
            if (StringUtils.equals(typeId, imageJson.getString("serialNo"))) {
                selectIndex = i + 1;
                break;
            }
        }

        StringBuilder imagePageMsg = new StringBuilder();
        imagePageMsg.append(scanNo)
                .append("影像文件:")
                .append(imageArr.size()).append("")
                .append("（发票联").append(invoiceFormCount).append(",抵扣联").append(deductionFormCount).append(",附件")
                .append(attachCount).append("）共").append(imagePage).append("页")
                .append("，当前查看文件为第").append(selectIndex)
                .append("，跳转至");

        // The label text comes from this localized pattern, filled in order with the scan number,
        // image count, invoice copy count, deduction copy count, attachment count, total page
        // count and current position.
        String imagePageMsgStr = ResManager.loadKDString("%1$s影像文件:%2$s（发票联%3$s,抵扣联%4$s,附件%5$s）共%6$s页，当前查看文件为第%7$s，跳转至", "ViewImagePlugin_1", "imc-bds-formplugin", new Object[]{scanNo, imageArr.size(), invoiceFormCount, deductionFormCount, attachCount, imagePage,
                selectIndex});

        Label lap = this.getControl("labelap");
        //展示信息
        lap.setText(imagePageMsgStr);

    }

    /**
     * 将查询相关的影像赋值给缓存对象
     *
     * @param coverArray             封面
     * @param electronicInvoiceArray 支持版式
     * @param overSeaInvoiceArray    境外版
     * @param attachmentArray        附件
     * @param scanNo                 影像批次号
     * @param index                  对象缓存的索引
     */
    private void putImageListCache(JSONArray coverArray, JSONArray electronicInvoiceArray,
                                   JSONArray overSeaInvoiceArray, JSONArray attachmentArray,
                                   String scanNo, int index,
                                   PageCache pageCache,
                                   String invoiceFormCount,
                                   String deductionFormCount, JSONObject expenseData) {
        // imagePage is read from expenseData as a whole number, while the two form counts are
        // stored as passed in.
        int imagePage = expenseData.getIntValue("imagePage");
        JSONArray imageArr = new JSONArray();
        // Cover, electronic, overseas and attachment images are joined in this order into one
        // list, so the 1-based page numbers used by search and showImagePageMsg count covers first
        // and attachments last.
        CollUtils.isNotEmpty(coverArray, imageArr::addAll);
        CollUtils.isNotEmpty(electronicInvoiceArray, imageArr::addAll);
        CollUtils.isNotEmpty(overSeaInvoiceArray, imageArr::addAll);
        CollUtils.isNotEmpty(attachmentArray, imageArr::addAll);

        JSONObject billJson = new JSONObject();
        billJson.put("scanNo", scanNo);
        billJson.put("imageArr", imageArr);
        billJson.put("invoiceFormCount", invoiceFormCount);
        billJson.put("deductionFormCount", deductionFormCount);
        // attachCount is the only count computed here rather than passed in: it is the size of the
        // bill's attachment array.
        billJson.put("attachCount", CollUtils.size(expenseData.getJSONArray("attachment")));
        billJson.put("imagePage", imagePage);
        // Each call replaces the record for that index. checkAllBillsLabelPermission reads indices
        // upward from 1001, one per requested bill, and skips any index without a record.
        pageCache.put("VIEW_IMAGE_LIST_KEY_" + index, billJson.toJSONString());
    }

    /**
     * 查看当前支持版式的影像标签权限
     * <p>
     * 校验影像标签权限 根据当前打开的影像，查看当前影像是否有无权限的影像文件
     *
     * @return 是否有权限
     */
    private boolean checkCurrentBillLabelPermission() {
        // Checks only the selected bill's images. A serial number mapped to "false" stops the scan
        // with a tip, while "true", no mapping or no selection at all count as permitted.
        JSONObject selectImage = getSelectImage();
        if (selectImage != null) {
            JSONArray imageArr = selectImage.getJSONArray("imageArr");
            if (imageArr != null) {
                for (int i = 0; i < imageArr.size(); i++) {
                    JSONObject imageJson = imageArr.getJSONObject(i);
                    String serialNo = imageJson.getString("serialNo");
                    if ("false".equals(getLabelPermFromSnapshot(serialNo))) {
                        getView().showTipNotification(ResManager.loadKDString("存在无权限下载的影像文件，请联系管理员，授予对应标签权限",
                                "ViewImagePlugin_DataRule_01", "imc-bds-formplugin"));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 查看当前影像关联批次所有的支持版式
     * <p>
     * 校验影像标签权限 判断当前影像批次内的所有影像文件，是否有无权限内容
     *
     * @return 是否有权限
     */
    private boolean checkAllBillsLabelPermission() {
        // Starts at 1001 and covers one index per requested bill, skipping indices with no cached
        // record. Each image of each record is tested as in
        // checkCurrentBillLabelPermission, and the first "false" mapping returns false with a tip.
        int count = getViewBillCount();
        for (int idx = INDEX_START; idx < INDEX_START + count; idx++) {
            String imageStr = getView().getPageCache().get("VIEW_IMAGE_LIST_KEY_" + idx);
            if (StringUtils.isEmpty(imageStr)) {
                continue;
            }
            JSONObject billJson = JSONObject.parseObject(imageStr);
            if (billJson != null) {
                JSONArray imageArr = billJson.getJSONArray("imageArr");
                if (imageArr != null) {
                    for (int i = 0; i < imageArr.size(); i++) {
                        JSONObject imageJson = imageArr.getJSONObject(i);
                        String serialNo = imageJson.getString("serialNo");
                        if ("false".equals(getLabelPermFromSnapshot(serialNo))) {
                            getView().showTipNotification(ResManager.loadKDString("存在无权限下载的影像文件，请联系管理员，授予对应标签权限",
                                    "ViewImagePlugin_DataRule_01", "imc-bds-formplugin"));
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private int getViewBillCount() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<Long> billIds = (List<Long>) customParams.get("billIds");
        if (!CollectionUtils.isEmpty(billIds)) {
            return billIds.size();
        }
        String scanBillNo = (String) customParams.get("scanBillNo");
        String eventCode = (String) customParams.get("eventCode");
        if (StringUtils.isNotBlank(eventCode)) {
            JSONObject param4EventCode = EventCodeUtils.getParam4EventCode(eventCode);
            scanBillNo = param4EventCode != null ? (String) param4EventCode.get("scanBillNo") : "";
        }
        return StringUtils.isBlank(scanBillNo) ? 0 : CommonUtils.getMultiValues(scanBillNo).size();
    }

    /**
     * 无权限场景：展示无权限提示，隐藏预览组件并提示用户
     *
     * @param perfix 影像标签位置标识
     */
    private void showNoPermissionView(String perfix) {
        // Passes a single entry with an empty url and previewType "0" to showImg under showImage,
        // replacing the shown preview. Both preview panels are then hidden and the title shows the
        // no-permission text.
        List<Map<String, Object>> urlList = new ArrayList<>(1);
        Map<String, Object> urlMap = new HashMap<>();
        urlMap.put("url", "");
        urlMap.put("previewType", "0");
        urlList.add(urlMap);
        showImg(urlList, perfix, "showImage");
        getView().setVisible(Boolean.FALSE, "flex_single", "flex_mixture");
        Label label = this.getControl("title_labelap");
        label.setText(ResManager.loadKDString("您无权查看该影像文件内容，请联系管理员，授予对应权限",
                "ViewImagePlugin_NoPermission_01", "imc-bds-formplugin"));
    }

    /**
     * 判断单文件是否无标签权限（getLabelPermFromSnapshot 返回 "false"）
     *
     * @param serialNo 文件流水号
     * @return true=无权限，false=有权限或无权限映射
     */
    private boolean isFileNoPermission(String serialNo) {
        // Only an explicit "false" counts as denied; null, meaning no mapping for this serial
        // number, is treated as allowed.
        return "false".equals(getLabelPermFromSnapshot(serialNo));
    }

    /**
     * 从快照获取指定文件的标签权限
     * 优先从 PageCache 的 label_perm_snapshot 读取，fallback 当前迭代阶段的 viewdata 缓存
     *
     * @param serialNo 文件流水号
     * @return "true"/"false"/null
     */
    private String getLabelPermFromSnapshot(String serialNo) {
        // Without a view there is no cache to read, so the answer is null, which callers treat as
        // permitted.
        PageCache pageCache = getView() != null ? (PageCache) getView().getPageCache() : null;
        if (pageCache == null) {
            return null;
        }
        String snapshot = pageCache.get("label_perm_snapshot");
        // Once a snapshot exists it is the only source: a serial number missing from it returns
        // null without consulting viewdata.
        if (StringUtils.isNotEmpty(snapshot)) {
            JSONObject permMap = JSONObject.parseObject(snapshot);
            return permMap.getString(serialNo);
        }
        // fallback：当前迭代阶段读 viewdata
        String pageId = getView().getPageId();
        // The viewdata cache key is viewdata followed by this page's id. It holds a map from
        // serial number to an invoice object whose hasLabelPermission field carries the flag.
        String cache = pageCache.get("viewdata" + pageId);
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            JSONObject invoice = invoiceMap.getJSONObject(serialNo);
            if (invoice != null) {
                return invoice.getString("hasLabelPermission");
            }
        }
        return null;
    }

    /**
     * 保存标签权限快照
     * 读取 viewdata，提取标签权限并存入 PageCache
     */
    private void saveLabelPermSnapshot() {
        // Reads the same viewdata cache that getLabelPermFromSnapshot falls back to. When nothing
        // is cached no snapshot is written, so lookups keep using viewdata.
        String pageId = getView().getPageId();
        String cache = getView().getPageCache().get("viewdata" + pageId);
        if (StringUtils.isEmpty(cache)) {
            return;
        }
        JSONObject invoiceMap = JSONObject.parseObject(cache);
        JSONObject permMap = new JSONObject();
        // Null entries and entries without hasLabelPermission are left out, so those serial
        // numbers later resolve to null and count as permitted.
        for (String key : invoiceMap.keySet()) {
            JSONObject invoice = invoiceMap.getJSONObject(key);
            if (invoice != null) {
                String perm = invoice.getString("hasLabelPermission");
                if (perm != null) {
                    permMap.put(key, perm);
                }
            }
        }
        // Overwrites any earlier snapshot. From then on, later changes to viewdata no longer
        // affect permission checks until this runs again.
        getPageCache().put("label_perm_snapshot", permMap.toJSONString());
        LOGGER.info("标签权限快照已保存，共{}条", permMap.size());
    }

    private void mergeImageExport() {
        // Requires a selection and permission on every image of the selected bill before opening
        // bds_select_merge_export. The dialog receives the whole selected record, including
        // viewFileIndex and viewFileIndexList, and its result returns under
        // select_merge_export_callback.
        JSONObject selectImage = getSelectImage();
        if (selectImage == null) {
            LOGGER.info("下载失败，未查询到当前影像文件");
            getView().showTipNotification(ResManager.loadKDString("下载失败，未查询到当前影像文件", "ViewImagePlugin_23", "imc-bds-formplugin"));
            return;
        }
        /**
         * 下载预检查 合并导出下载前校验当前支持版式标签权限
         */
        if (!checkCurrentBillLabelPermission()) {
            return;
        }
        HashMap<String, Object> customParam = new HashMap<>();
        customParam.put("imageJson", selectImage);
        ViewUtil.openDialog(this, customParam, "bds_select_merge_export", "select_merge_export_callback");
    }

    /**
     * 下载批次影像文件，那就是批次下任何的文件
     */
    private void downBatchFile() {
        // Bill ids come from getBillId. Once every cached record passes the label check, each id
        // becomes a FileDownBean, and the zip, named with today's date as yyyyMMdd, is opened
        // through DownloadTaskService.
        List<Long> billIds = getBillId();
        /**
         * 下载预检查 下载检查当前全批次内所有影像可用性
         */
        if (!checkAllBillsLabelPermission()) {
            return;
        }
        List<FileDownBean> collect = billIds.stream().map(FileDownBean::new).collect(Collectors.toList());
        String[] fileZiPath = IImageExportService.getInstance()
                .getFileZip(collect,
                        ResManager.loadKDString("下载当前调阅批次影像文件%1$s",
                                "ViewImagePlugin_24",
                                "imc-bds-formplugin",
                                new Object[]{new SimpleDateFormat("yyyyMMdd").format(new Date())}));
        DownloadTaskService.openFileUrl(this.getView(), getView(), fileZiPath);
    }

    /**
     * 下载当前单据的影像文件
     */
    private void downBillFile() {
        JSONObject selectImage = getSelectImage();
        if (selectImage == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要下载的影像", "ViewImagePlugin_25", "imc-bds-formplugin"));
            return;
        }
        String imageNo = selectImage.getString("scanNo");
        // Bills are found by matching image_no to the selected record's scanNo, so every bds_bill
        // sharing that scan number goes into the zip; no match yields an empty id list.
        QFilter qf = new QFilter("image_no", "=", imageNo);
        DynamicObject[] ids = BusinessDataServiceHelper.load("bds_bill", "id", new QFilter[]{qf});
        List<Long> billIds = Arrays.stream(ids).map(v -> v.getLong("id")).collect(Collectors.toList());
        /**
         * 下载预检查 下载检查当前支持版式内所有影像可用性
         */
        if (!checkCurrentBillLabelPermission()) {
            return;
        }
        List<FileDownBean> collect = billIds.stream().map(FileDownBean::new).collect(Collectors.toList());
        // The zip name puts the scan number first and today's yyyyMMdd date second.
        String[] fileZiPath = IImageExportService.getInstance()
                .getFileZip(collect,
                        ResManager.loadKDString("%1$s单据影像下载%2$s",
                                "ViewImagePlugin_26",
                                "imc-bds-formplugin",
                                new Object[]{imageNo, new SimpleDateFormat("yyyyMMdd").format(new Date())}));
        DownloadTaskService.openFileUrl(this.getView(), getView(), fileZiPath);

    }

    /**
     * 下载当前查看的单张影像
     */
    private void downOneFile() {
        JSONObject selectImage = getSelectImage();
        if (selectImage != null) {
            // Downloads only the first image whose view_file_index occurs inside
            // viewFileIndexList, and checks that image's own permission flag rather than the whole
            // bill's.
            String viewFileIndexList = selectImage.getString("viewFileIndexList");
            JSONArray imageArr = selectImage.getJSONArray("imageArr");
            for (int i = 0; i < imageArr.size(); i++) {
                JSONObject imageJson = imageArr.getJSONObject(i);
                if (StringUtils.contains(viewFileIndexList, imageJson.getString("view_file_index"))) {
                    /**
                     * 下载预检查 下载检查当前影像标签权限
                     */
                    String serialNo = imageJson.getString("serialNo");
                    if ("false".equals(getLabelPermFromSnapshot(serialNo))) {
                        getView().showTipNotification(ResManager.loadKDString("存在无权限下载的影像文件，请联系管理员，授予对应标签权限",
                                "ViewImagePlugin_DataRule_01", "imc-bds-formplugin"));
                        return;
                    }
                    // downloadUrl is preferred and localUrl is used only when it is empty; the
                    // chosen value passes through UrlServiceUtils.getDownloadUrl before it is
                    // opened.
                    String fileUrl = imageJson.getString("downloadUrl");
                    if (StringUtils.isEmpty(fileUrl)) {
                        fileUrl = imageJson.getString("localUrl");
                    }
                    getView().openUrl(UrlServiceUtils.getDownloadUrl(fileUrl));
                    return;
                }
            }
        }
        // Reached both when there is no selection and when no image matches, so one failure tip
        // covers both cases.
        getView().showTipNotification(ResManager.loadKDString("下载失败，未查询到当前影像文件", "ViewImagePlugin_27", "imc-bds-formplugin"));
    }

    /**
     * 获取当前缓存对象
     *
     * @return 当前选择影像
     */
    private JSONObject getSelectImage() {
        // Splits the selection perfix,index,serialNo and adds two fields to the parsed record:
        // viewFileIndex, the third element, and viewFileIndexList, everything from the second
        // comma on. For example, "1_,1001,S9" gives index 1001, viewFileIndex S9 and
        // viewFileIndexList ",S9". Each call parses a new object, so these added fields never
        // reach the cached string.
        String selectImage = this.getPageCache().get("VIEW_IMAGE_LIST_SELECT");
        if (StringUtils.isEmpty(selectImage)) {
            return null;
        }
        String[] selectIndex = selectImage.split(",");
        String perfix = selectIndex[0];
        String index = selectIndex[1];
        String viewFileIndex = selectIndex[2];
        String viewFileIndexList = selectImage.substring(perfix.length() + index.length() + 1);
        String imageStr = this.getView().getPageCache().get("VIEW_IMAGE_LIST_KEY_" + index);
        JSONObject billJson = JSONObject.parseObject(imageStr);
        // An index with no cached record returns null, the same as having no selection.
        if (billJson == null) {
            return null;
        }
        billJson.put("viewFileIndex", viewFileIndex);
        billJson.put("viewFileIndexList", viewFileIndexList);
        return billJson;
    }

    /**
     * 获取当前正在查看的影像文件 id
     */
    private Long getSelectedFileId() {
        // Matches the current image the same way as downOneFile, by view_file_index occurring
        // inside viewFileIndexList, and stops at the first match.
        JSONObject selectImage = getSelectImage();
        if (selectImage == null) {
            return null;
        }
        String viewFileIndexList = selectImage.getString("viewFileIndexList");
        JSONArray imageArr = selectImage.getJSONArray("imageArr");
        if (imageArr == null) {
            return null;
        }
        for (int i = 0; i < imageArr.size(); i++) {
            JSONObject imageJson = imageArr.getJSONObject(i);
            if (StringUtils.contains(viewFileIndexList, imageJson.getString("view_file_index"))) {
                // 优先从 dbJson 取 id
                JSONObject dbJson = imageJson.getJSONObject("dbJson");
                // When dbJson is present, its id is returned even if that id is null; fileid is
                // read only when dbJson itself is absent.
                if (dbJson != null) {
                    return dbJson.getLong("id");
                }
                // 回退从 fileid 字段取
                String fileid = imageJson.getString("fileid");
                if (StringUtils.isNotEmpty(fileid)) {
                    // fileid is held as a string in the image record and is parsed to a Long here.
                    return Long.valueOf(fileid);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Resolves which bill ids to show, in order: an event code, then a direct scanBillNo
     * parameter, then a billIds list passed in by the caller.
     */
    private List<Long> getBillId() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String scanBillNo = "";
        // When an event code is present it wins, and a direct scanBillNo parameter is ignored even
        // if one was also passed.
        String eventCode = (String) customParams.get("eventCode");
        if (StringUtils.isNotBlank(eventCode)) {
            JSONObject param4EventCode = EventCodeUtils.getParam4EventCode(eventCode);
            if (param4EventCode != null) {
                scanBillNo = (String) param4EventCode.get("scanBillNo");
            }
        } else {
            scanBillNo = (String) customParams.get("scanBillNo");
        }

        // An empty scan number falls through to billIds, including when the event code resolved to
        // nothing.
        if (StringUtils.isNotEmpty(scanBillNo)) {
            LOGGER.info("影像调阅参数:{}", scanBillNo);
            // One parameter string may carry several scan numbers; all of them go into a single
            // "in" query on image_no.
            List<String> scanBillNoList = CommonUtils.getMultiValues(scanBillNo);
            QFilter qf = new QFilter("image_no", "in", scanBillNoList);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bds_bill", "id", new QFilter[] {
                qf
            });
            // The result may be empty when no bds_bill row matches; only the id property is
            // loaded.
            return Arrays.stream(ids).map(t -> t.getLong("id")).collect(Collectors.toList());
        } else {
            // Unchecked cast: this is null when the caller passed no billIds.
            List<Long> billIds = (List<Long>)customParams.get("billIds");
            LOGGER.info("影像调阅参数:{}", billIds);
            return billIds;
        }
    }

    /**
     * Merges configured field definitions into the given list in place, so the list must support
     * add and iterator removal.
     */
    private static void addViewFieldConfig(List<ViewImageFieldConfig> viewFieldList) {
        // The value must parse as a JSON array, or parseArray throws and no entry is applied.
        String config = ImcConfigUtil.getValue("bds_config","viewImageFieldConfig");
        if (StringUtils.isNotEmpty(config)) {
            JSONArray configs = JSONObject.parseArray(config);
            for (int i = 0; i < configs.size(); i++) {
                JSONObject fieldJson = configs.getJSONObject(i);
                // Entries whose type is "2" are skipped entirely.
                if (!"2".equals(fieldJson.getString("type"))) {
                    String clazzStr = fieldJson.getString("clazz");
                    Class clazz = null;
                    if (StringUtils.isNotEmpty(clazzStr)) {
                        try {
                            clazz = Class.forName(clazzStr);
                        } catch (ClassNotFoundException e) {
                            LOGGER.error("影像调阅配置读取失败{}", fieldJson);
                            LOGGER.error(e);
                        }
                    }
                    // An entry whose class is blank or cannot be loaded is dropped after logging,
                    // and any existing field with the same name stays in place.
                    if (clazz != null) {
                        Iterator<ViewImageFieldConfig> iterator = viewFieldList.iterator();
                        while (iterator.hasNext()) {
                            ViewImageFieldConfig next = iterator.next();
                            // Removing every field with the same name lets a configured entry
                            // replace a built-in one rather than duplicate it.
                            if (StringUtils.equals(next.getName(), fieldJson.getString("name"))) {
                                iterator.remove();
                            }
                        }
                        // The replacement is appended at the end, so it loses the position of the
                        // field it replaced.
                        viewFieldList.add(new ViewImageFieldConfig(fieldJson.getString("number"),fieldJson.getString("name"), clazz));
                    }
                }
            }
        }
    }

    // a configured "*" hides the unit text entirely
    public static String getUnitMsg() {
        // Default text has one %s slot for the count.
        String unitMsg = "(%s张)";
        String viewImageUnitMsg = ImcConfigUtil.getValue("bds_config", "viewImageUnitMsg");
        if (StringUtils.isNotBlank(viewImageUnitMsg)) {
            if ("*".equals(viewImageUnitMsg)) {
                return "";
            }
            // Any other non-blank configured value replaces the default text as given.
            unitMsg = viewImageUnitMsg;
        }
        return unitMsg;
    }
}
