package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.common.utils.SysConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 影像上传父插件。
 */

public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {
	private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

	/**
	 * 单据匹配检测结果拼接成提示信息
	 * 
	 * @param billNo
	 * @param invoiceNo
	 * @param invoiceCode
	 * @param match1Ret
	 * @param match2Ret
	 */
	private StringBuilder readMatchRet(String billNo, String invoiceNo, String invoiceCode, String match1Ret,
			List<JSONObject> match2Ret) {
		StringBuilder ret = new StringBuilder();
		if (StringUtils.isBlank(match1Ret) && match2Ret.isEmpty()) {
			return ret;
		}
		if (StringUtils.isNotBlank(match1Ret)) {
			ret.append(match1Ret);
		}

		StringBuilder billnos = new StringBuilder();
		StringBuilder orgs = new StringBuilder();
		for (JSONObject jsonObj : match2Ret) {
			String imageNo = jsonObj.getString("imageNo");
			String orgName = jsonObj.getString("orgName");

			if (StringUtils.isNotEmpty(imageNo)) {
				// billnos and orgs grow in step, so the i-th cover number lines up with the i-th
				// org. Entries without a cover number are dropped along with their org.
				if (billnos.length() != 0) {
					billnos.append("、");
					orgs.append("、");
				}
				billnos.append("封面编号").append(imageNo);

				orgs.append(orgName);
			}
		}

		// match1Ret is put first with no separator. The cross-bill sentence is added only when
		// some hit had a cover number.
		if (billnos.length() != 0) {
			ret.append("封面编号").append(billNo).append("下面的内部交易发票（发票号码：").append(invoiceNo).append("，发票代码：")
					.append(invoiceCode).append("）已经在").append(billnos).append("里被").append(orgs).append("使用过");
		}

		return ret;
	}

	/**
	 *
	 * 根据fileid查询
	 *
	 * @param fileId
	 */
	private DynamicObject[] queryBdsInvoiceByFileId(Long fileId) {
		QFilter qFilter = new QFilter("fileid", "=", fileId);

		DynamicObject[] invoices = BusinessDataServiceHelper.load("bds_invoice",
				"saler_tax_no,buyer_tax_no,invoice_code,invoice_no,invoice_json_tag,match_status",
				new QFilter[] { qFilter });
		return invoices;
	}

	/**
	 *
	 * 根据billid查询bdsBillInvoice
	 *
	 * @param billId
	 * @return 发票json列表
	 */
	private List<JSONObject> queryBdsBillInvoiceByBillId(long billId) {
		List<JSONObject> invJsonList = new ArrayList<>(8);

		// Bill id 0 means no bill, so the query is skipped and an empty list is returned.
		if (billId == 0) {
			return invJsonList;
		}
		QFilter qFilter = new QFilter("billid", "=", billId);

		DynamicObjectCollection billInvoiceColl = QueryServiceHelper.query("bds_bill_invoice", "invoice_json_tag",
				qFilter.toArray());
		for (DynamicObject invObj : billInvoiceColl) {
			String jsonTag = invObj.getString("invoice_json_tag");
			if (StringUtils.isNotEmpty(jsonTag)) {
				invJsonList.add(JSONObject.parseObject(jsonTag));
			}
		}

		return invJsonList;
	}

	private boolean repeatFromNoAndCode(Long invoiceType) {
		return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType);
	}

	private boolean repeatFromCode(Long invoiceType) {
		return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType);
	}

	/**
	 * 业务用：此次上传里查看
	 * 
	 * @param fileIdList  文件id列表
	 * @param invoiceCode
	 * @param invoiceNo
	 */
	private String matchInvoiceByCodeAndNo1(List<Long> fileIdList, String invoiceCode, String invoiceNo,
			JSONObject curOrgName, Long invoiceType) {
		String ret = "";
		QFilter invoicecodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		QFilter invoicenoFilter = new QFilter("invoice_no", "=", invoiceNo);
		QFilter delFilter = new QFilter("delete_status", "=", "0");
		QFilter fileIdInFilter = new QFilter("fileid", "in", fileIdList);

		logger.info("发票代码:{} 发票号码: {} {}", invoiceCode, invoiceNo, fileIdList);
		QFilter[] qFilters;
		// Types listed in repeatFromNoAndCode match on code and number. All other types match on
		// number alone.
		if (repeatFromNoAndCode(invoiceType)) {
			qFilters = new QFilter[] { invoicecodeFilter, invoicenoFilter, delFilter, fileIdInFilter };
		} else {
			qFilters = new QFilter[] { invoicenoFilter, delFilter, fileIdInFilter };
		}

		DynamicObject[] idObjects = BusinessDataServiceHelper.load("bds_invoice", "id", qFilters);
		// The scanned invoice itself is one of the rows, so only a second row means it was
		// collected twice in this upload.
		if (idObjects != null && idObjects.length > 1) {
			logger.info("检测发票重复情况1:发票代码:" + invoiceCode + "，发票号码:" + invoiceNo + "，检测结果:重复 返回true~");
			ret = "内部交易发票同页面重复采集";
		}

		return ret;
	}

	/**
	 * 扫描用：与df的发票
	 * 
	 * @param fileIdList
	 * @param invoiceCode
	 * @param invoiceNo
	 * @param repeatBillInvoice
	 * @return 发票封面编号、被谁使用过的。
	 */
	private List<JSONObject> matchInvoiceByCodeAndNo2(List<Long> fileIdList, String invoiceCode, String invoiceNo,
			JSONObject curOrg, Long invoiceType, boolean repeatBillInvoice) {
		ArrayList<JSONObject> ret = new ArrayList<>(1);
		ArrayList<JSONObject> tempRet = new ArrayList<>(1);
		QFilter invoicecodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		QFilter invoicenoFilter = new QFilter("invoice_no", "=", invoiceNo);
		QFilter delFilter = new QFilter("delete_status", "=", "0");

		QFilter fileIdNotInFilter = new QFilter("fileid", "not in", fileIdList);
		logger.info("发票代码:{} 发票号码: {} {}", invoiceCode, invoiceNo, fileIdList);
		// 发票重复次数限制
		int limit = repeatCountLimit(invoiceType);

		QFilter[] qFilters2;
		QFilter[] qFilters3;
		if (repeatFromNoAndCode(invoiceType)) {
			qFilters2 = new QFilter[] { invoicecodeFilter, invoicenoFilter, delFilter, fileIdNotInFilter };
			qFilters3 = new QFilter[] { invoicecodeFilter, invoicenoFilter };
		} else {
			qFilters2 = new QFilter[] { invoicenoFilter, delFilter, fileIdNotInFilter };
			// qFilters3 matches bds_bill_invoice on code and number only, with no delete or file
			// condition.
			qFilters3 = new QFilter[] { invoicenoFilter };
		}
		// Files of the current upload are excluded here. Repeats inside the upload are checked by
		// matchInvoiceByCodeAndNo1.
		DynamicObject[] fileIdObjects = BusinessDataServiceHelper.load("bds_invoice", "fileid", qFilters2);
		logger.info("matchInvoiceByCodeAndNo fileIdObjects.length:{}", fileIdObjects.length);
		for (DynamicObject fileIdObject : fileIdObjects) {
			long fileid = fileIdObject.getLong("fileid");
			DynamicObject fileObject = loadBdsFile(fileid);
			if (fileObject == null) {
				continue;
			}
			long billid = fileObject.getLong("billid");
			long file_parentid = fileObject.getLong("file_parentid");
			String file_type = fileObject.getString("file_type");

			// Only top-level files (parent 0) that belong to a bill and have type invoice are
			// counted. Merged child pages are ignored.
			if (file_parentid == 0 && !(0 == billid) && StringUtils.equals(file_type, "invoice")) {
				JSONObject bill = getBillOrgById(billid);
				logger.info(
						"检测发票重复情况2:invoiceCode{} invoiceNo{} billid{} curOrgName{} bill{} fileid{}", invoiceCode,
						invoiceNo, billid, curOrg, bill, fileid);
				// 重复次数未用完且组织不同时，暂不计为重复
				if (limit > 0 && isDiffOrg(bill, curOrg)) {
					// Each hit from a different org uses one allowance. Once limit reaches 0,
					// later hits go to ret even when the org differs.
					limit--;
					tempRet.add(bill);
				} else if (!sameImageNo(bill, curOrg)) {
					ret.add(bill);
				}
			}
		}

		if (repeatBillInvoice) {
			DynamicObjectCollection billInvoiceObjs = QueryServiceHelper.query("bds_bill_invoice", "billid",
					qFilters3);
			for (DynamicObject billInvoiceObj : billInvoiceObjs) {
				long billid = billInvoiceObj.getLong("billid");
				if (billid > 0) {
					JSONObject bill = getBillOrgById(billid);
					// An empty object means the bill id is 0 or no bds_bill row exists. Such rows
					// are ignored.
					if (bill.isEmpty()) {
						continue;
					}
					// Bills already collected from the file scan, or sharing the current cover
					// number, are skipped before the limit check. A bill found by both scans
					// therefore never uses up an allowance twice.
					if (sameImageNo(curOrg, bill, ret, tempRet)) {
						continue;
					}
					// 重复次数未用完且组织不同时，暂不计为重复
					if (limit > 0 && isDiffOrg(bill, curOrg)) {
						limit--;
						tempRet.add(bill);
					} else {
						ret.add(bill);
					}
				}
			}
		}

		// Allowed repeats held in tempRet are reported only when at least one counted repeat
		// exists. Otherwise the result is empty. Example: limit 1, hits from org A then org B
		// (both differ from the current org) give tempRet [A], ret [B], result [B, A].
		if (!ret.isEmpty()) {
			ret.addAll(tempRet);
		}

		return ret;
	}

	/**
	 * 封面编号是否与当前单据或已收集的单据相同并且开关未关闭
	 *
	 * @param curOrg
	 * @param ret
	 * @param tempRet
	 */
	private boolean sameImageNo(JSONObject curOrg, JSONObject bill, ArrayList<JSONObject> ret, ArrayList<JSONObject> tempRet) {
		if (sameImageNo(bill, curOrg)) {
			return true;
		}
		for(JSONObject retBill : ret) {
			if (sameImageNo(bill, retBill)) {
				return true;
			}
		}
		for (JSONObject tempBill : tempRet) {
			if (sameImageNo(bill, tempBill)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 封面编号是否相同并且开关未关闭
	 *
	 * @param bill
	 * @param curOrg
	 */
	public boolean sameImageNo(JSONObject bill, JSONObject curOrg) {
		String imageNo = bill.getString("imageNo");
		String curImageNo = curOrg.getString("imageNo");
		if (StringUtils.equals(imageNo, curImageNo) ){
			// With repeat_same_image_no_close set to "1", a matching cover number no longer
			// exempts the hit. Two missing cover numbers also count as equal here.
			return !"1".equals(ImcConfigUtil.getValue("bds_config", "repeat_same_image_no_close"));
		}
		return false;
	}

	protected boolean failBill(JSONObject curOrg, JSONObject bill) {
		String imageStatus = curOrg.getString("imageStatus");
		String curimageNo = curOrg.getString("imageNo");
		String imageNo = bill.getString("imageNo");
		String status = bill.getString("imageStatus");
		// True when the other bill's status is sign-failed or re-sign-failed and its cover number
		// differs from the current one.
		return (StringUtils.equals(status, BdsBillStatusEnum.STATUS_SIGN_FAIL.getStatus())
				|| StringUtils.equals(status, BdsBillStatusEnum.STATUS_RE_SIGN_FAIL.getStatus()))
				&& !StringUtils.equals(curimageNo, imageNo);

	}

	private boolean isDiffOrg(JSONObject bill, JSONObject curOrg) {
		String curOrgName = curOrg.getString("orgName");
		// A missing org name on either side counts as the same org, so such a hit never uses up an
		// allowance.
		if (bill == null || StringUtils.isEmpty(bill.getString("orgName")) || StringUtils.isEmpty(curOrgName)) {
			logger.info("不同组织判断false {} {}", bill, curOrgName);
			return false;
		}
		return !StringUtils.equals(bill.getString("orgName"), curOrgName);

	}

	private JSONObject getBillOrgById(Long billId) {
		JSONObject ret = new JSONObject();
		if (billId == null || billId == 0) {
			return ret;
		}
		QFilter filter = new QFilter("id", "=", billId);
		DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "image_no,org,image_status",
				new QFilter[] { filter });
		if (billObj != null) {
			ret.put("imageNo", billObj.getString("image_no"));
			ret.put("imageStatus", billObj.getString("image_status"));
			ret.put("orgName", getOrgName(billObj.getLong("org")));
		}
		return ret;
	}

	public JSONObject getOrgByBillNo(String imageNo) {

		JSONObject billRelOrg = new JSONObject();

		String orgName = "";
		String imageStatus = "";

		String errorDes = "";

		long billId = 0;
		boolean isK2Cover = SysConfigUtils.isK2Cover(imageNo);
		logger.info("isK2Cover {}", isK2Cover);
		QFilter filter = new QFilter("image_no", "=", imageNo);
		DynamicObject bdsBill = QueryServiceHelper.queryOne("bds_bill", "id,image_status,handle_status,org",
				new QFilter[] { filter });

		if (bdsBill != null) {
			long org1 = bdsBill.getLong("org");
			billId = bdsBill.getLong("id");
			imageStatus = bdsBill.getString("image_status");
			if (org1 != 0) {
				orgName = getOrgName(org1);
			}
		}

		// For K2 covers the K2 company name replaces the bds_bill org name. A blank K2 name is
		// reported as missing even if a bds_bill row exists, while billId still comes from
		// bds_bill.
		if (isK2Cover) {
			// 根据封面编号查询K2单据的公司名称
			orgName = queryCompanyNameByK2(imageNo);

			// 根据封面编号查询是否存在，不存在提示-不存在
			if (StringUtils.isEmpty(orgName)) {
				errorDes = "封面编号" + imageNo + "的k2单据不存在";
			}
		} else {
			// 根据封面编号查询单据归属组织，能否找到，存在则取组织，不存在，提示结果-不存在
			if (null == bdsBill) {
				errorDes = "封面编号" + imageNo + "的单据不存在";
			}
		}

		billRelOrg.put("imageNo", imageNo);
		billRelOrg.put("orgName", orgName);
		billRelOrg.put("imageStatus", imageStatus);
		billRelOrg.put("errorDes", errorDes);
		billRelOrg.put("billId", billId);
		return billRelOrg;
	}

	public String getOrgName(Long orgId) {
		QFilter filter = new QFilter("id", "=", orgId);
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_org", "name", new QFilter[]{filter});
		if (coll.isEmpty()) {
			// Returns null when the org is not found, so orgName in the bill JSON may be null.
			return null;
		}
		return ((DynamicObject)coll.get(0)).getString("name");
	}

	/**
	 * 处理事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		// Both checkbox values are saved whenever either one changes. Both fields must hold
		// non-null values, because they are unboxed below.
		if (fieldKey.equals("checkboxfield") || fieldKey.equals("checksharpen")) {
			Boolean isCheck = (Boolean) this.getModel().getValue("checkboxfield");
			Boolean isSharp = (Boolean) this.getModel().getValue("checksharpen");
			String duplexScanner = "0";// 双面扫描标识 0：不勾选 1：勾选
			String sharpenImage = "0";// 锐化标识 0：不勾选 1：勾选
			if (isCheck) {
				duplexScanner = "1";
			}
			if (isSharp) {
				sharpenImage = "1";
			}
			// 查询当前用户是否存在配置信息
			QFilter filter = new QFilter("creater", "=", Long.parseLong(RequestContext.get().getUserId()));
			DynamicObject fileDO = BusinessDataServiceHelper.loadSingle("bds_view_config",
					MetadataUtil.getFields("bds_view_config"), new QFilter[] { filter });
			DynamicObject config = null;
			if (fileDO == null) {
				config = BusinessDataServiceHelper.newDynamicObject("bds_view_config");
				config.set("creater", RequestContext.get().getUserId());
			} else {
				config = BusinessDataServiceHelper.loadSingle(fileDO.get("id"),
						EntityMetadataCache.getDataEntityType("bds_view_config"));
			}
			config.set("duplex_scanner", duplexScanner);
			config.set("sharpen_image", sharpenImage);
			SaveServiceHelper.save(new DynamicObject[] { config });
		}
	}

	/**
	 * 影像合并操作 mergeImage
	 * 
	 * @param isConfirm
	 */
	protected void mergeImage(boolean isConfirm) {
		List<DynamicObject> objs = getCheckedFileList();

		if (!canMergeImage(objs)) {
			return;
		}
		if (isConfirm) {
			RequestContext context = RequestContext.get();
			Long fileParentId = 0L;
			// The first checked file becomes the parent and is made top-level. Every later file is
			// merged under it, so the order of the checked list decides the parent.
			fileParentId = objs.get(0).getLong("id");
			objs.get(0).set("file_parentid", Long.valueOf(0L));
			for (int i = 1; i < objs.size(); i++) {
				DynamicObject obj = objs.get(i);
				RecognitionService.mergeInvoice(obj, fileParentId);
			}

			// The parent is saved together with the children so that its cleared parent id is
			// stored.
			SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
			getView().showSuccessNotification("合并成功");
		} else {
			String tips = ResManager.loadKDString(
					"合并后系统做一份文件处理，如果是发票则只取第一页的金额做统计，匹配时后续页面作为子页面都不参与匹配",
					"AbstractScanFormPlugin_72", "imc-bds-formplugin", new Object[0]);
			Map<Integer, String> btnName = com.google.common.collect.Maps.newHashMapWithExpectedSize(2);
			// 6：确定按钮，2：取消按钮
			btnName.put(6, confirmModifyTip());
			btnName.put(2, cancelTip());
			// Without confirmation only the dialog is shown. Its answer comes back under the key
			// confirmBackMergeFile.
			getView().showConfirm(tips, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("confirmBackMergeFile", this), btnName);
		}
	}

	/**
	 * 拆分操作，divideImage
	 * 
	 * @param isConfirm
	 */
	protected void divideImage(boolean isConfirm) {
		List<DynamicObject> objs = getCheckedFileList();
		if (objs == null || CollUtils.isEmpty(objs)) {
			// 请选择文件！
			getView().showTipNotification(pleaseSelectFileTip());
			return;
		}

		if (!canDivideImage(objs)) {
			return;
		}
		if (isConfirm) {
			RequestContext context = RequestContext.get();
			// Splitting makes every checked file top-level and stamps modifier and update time.
			// Files that were not checked keep their parent.
			for (int i = 0; i < objs.size(); i++) {
				DynamicObject obj = objs.get(i);
				obj.set("update_time", new Date());
				obj.set("modifier", context.getCurrUserId());
				obj.set("file_parentid", Long.valueOf(0L));
			}

			SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
			getView().showSuccessNotification(ResManager.loadKDString("拆分成功",
					"AbstractScanFormPlugin_74", "imc-bds-formplugin", new Object[0]));
		} else {
			String tips = ResManager.loadKDString("拆分已合并的影像文件？",
					"AbstractScanFormPlugin_75", "imc-bds-formplugin", new Object[0]);
			Map<Integer, String> btnName = com.google.common.collect.Maps.newHashMapWithExpectedSize(2);
			// 6：确定按钮，2：取消按钮
			btnName.put(6, confirmModifyTip());
			btnName.put(2, cancelTip());
			// The answer comes back under the key confirmBackDividFile.
			getView().showConfirm(tips, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("confirmBackDividFile", this), btnName);
		}
	}
}
