/*
 * Drives an image-viewing form: while the form metadata loads it builds one root menu per bill id
 * or scan number into the image and list flex containers, and at runtime it moves the selected
 * image backwards or forwards when the custom image control reports navigation. refreshRootMeuns
 * queries image data for one bill, writes it into the page cache, builds grouped image and list
 * menus from the same view data, and sets each row's rescan and warning icons. The page cache is
 * the shared state between these steps, holding the current selection, per-index image lists, the
 * first serial number, signFlag and imageMode. registerListener must run before events arrive so
 * that this instance receives search, tab, hyperlink, click and toolbar events.
 */
package kd.imc.bds.formplugin.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.model.ViewImageDTO;
import kd.imc.bds.common.open.utils.EventCodeUtils;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.utils.CommonUtils;

/**
 * Implements the listener interfaces so that registerListener can register this same instance on
 * the search box, the tab, the detail grid and the buttons.
 */
public class ViewImagePlugin extends LicenseFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener, SearchEnterListener {
	private static Log LOGGER = LogFactory.getLog(ViewImagePlugin.class);
	private static String defaultTypeId;
	private static final String INVOICES_CACHE_KEY = "viewdata";
	private static final String CUSTOM_PARAMS_CACHE_KEY = "customParams";
	private static final String INVOICE_IMAGEAP = "invoice_imageap";
	private static final String COVER_IMAGEAP = "cover_imageap";
	private static final String KEY_TYPE_TREE = "treeviewap";
	private static final String TABAP = "tabap";
	private static final String IMAGE_TAB = "image_tab";
	private static final String CREATE_IMAGE_FILE = "create_image_file";
	private static final String CREATE_IMAGE_FILE_V = "create_image_file_v";
	private static String VIEW_ORIGINAL_FILE = "view_original_file";
	private static String VIEW_ORIGINAL_FILE_V = "view_original_file_v";
	private static String SHOW_SALESLIST_V = "v_show_saleslist";
	private static String SHOW_IMAGE_V = "v_show_image";
	private static String PERFIX_SINGLE="v_";
	
	private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";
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
					// This is a substring test and the first entry that matches wins, so a
					// selected serial "12" would match an earlier entry "123" before an exact
					// "12".
					if (StringUtils.contains(tempSerialNo, viewFileIndex)) {// 比对单据唯一编码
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
			// Totals are updated before the emptiness check, so they refresh even when the bill
			// has no images.
			this.updateTotalData(expenseMessage, pageId);
			// Returns when cover, electronic invoice, paper invoice and attachment arrays are all
			// empty; the overseas invoice array is not part of this check.
			if (CollectionUtils.isEmpty(coverArray) && CollectionUtils.isEmpty(electronicInvoiceArray)
					&& CollectionUtils.isEmpty(paperInvoiceArray) && CollectionUtils.isEmpty(attachmentArray)) {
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
	
}
