package kd.imc.bds.formplugin.scan;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.constant.DraggableTreeConstant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformK2ServiceImpl;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.service.InvoiceTypeService;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for scan form plugins. It builds the icon list for each invoice node in the file tree and
 * checks for repeated inner-trade invoices.
 */
public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

	private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

	/**
	 * 根据发票类型获取对应图标地址
	 *
	 * @param invoiceType 发票类型
	 * @return 图标地址
	 */
	private String getInvoiceTypeUrl(Long invoiceType) {
		// A stored icon_url on the invoice type record wins over the built-in table below.
		DynamicObject obj = InvoiceTypeService.getById(invoiceType);
		if (obj != null) {
			String iconUrl = obj.getString("icon_url");
			if (StringUtils.isNotEmpty(iconUrl)) {
				return iconUrl;
			}
		}
		// Stays null for types not listed, and callers then add no icon.
		String url = null;

		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_dzfp.png";
		} else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdp.png";
		} else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdz.png";
		} else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_zhipiao.png";
		} else if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_zhuanpiao.png";
		} else if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_jp.png";
		} else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_txf.png";
		} else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_jdp.png";
		} else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_djc.png";
		} else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_esc.png";
		} else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_hcp.png";
		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_fjp.png";
		} else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_kyp.png";
		} else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_lcp.png";
		} else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_dsp.png";
		} else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_dep.png";
		} else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_glgq.png";
		} else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_gzsfp.png";
		} else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_hg.png";
		} else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
			// Train refund tickets reuse the train ticket icon.
			url = "/icons/pc/label/fpy_hcp.png";
		} else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_cz.png";
		} else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_hwfp_2.png";
		} else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_hwsj.png";
		} else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdhk.png";
		} else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdtl.png";
		} else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
			url = "/icons/pc/label/fpy_qtp.png";
		} else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdesc.png";
		} else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdjdc.png";
		} else if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
			url = "/kingdee/imc/images/pc/icons/label/fpy_sdtxf.png";
		}
		return url;
	}

	/**
	 * 根据发票类型设置对应图标地址
	 *
	 * @param fileInfo FileInfo
	 * @param treeData DraggableTreeConstant
	 */
	private void setInvoiceIconUrl(FileInfo fileInfo, DraggableTreeConstant treeData, Map<Long, DynamicObject> invoiceCache) {
		// The cache is keyed by fileid as built by batchQueryInvoiceByFileIds. A file with no
		// invoice row gets no icon.
		Long fileId = fileInfo.getFileId();
		if (fileId != null) {
			DynamicObject invoiceObject = invoiceCache.get(fileId);
			if (invoiceObject != null){
				String invoiceJsonTag = invoiceObject.getString("invoice_json_tag");
				String salerTaxNo = invoiceObject.getString("saler_tax_no");
				String buyerTaxNo = invoiceObject.getString("buyer_tax_no");
				logger.info("setInvoiceIconUrl invoiceJsonTag{}", invoiceJsonTag);
				if (StringUtils.isNotEmpty(invoiceJsonTag)) {
					JSONObject jsonObject = JSONObject.parseObject(invoiceJsonTag);
					Long invoiceType = null;
					// If the parse fails, it is logged and invoiceType stays null, which matches
					// none of the enum branches.
					try {
						invoiceType = jsonObject.getLong("invoiceType");
					} catch (Exception e) {
						logger.info("setInvoiceIconUrl 转换异常{}", e);
					}
					String invoiceTypeUrl = getInvoiceTypeUrl(invoiceType);
					if (StringUtils.isNotEmpty(invoiceTypeUrl)) {
						// Icons already on the node are kept. The type icon comes first and the
						// inner-trade badge is appended after it.
						List<String> iconList = treeData.getIconList();
						if(CollectionUtils.isEmpty(iconList)){
							iconList = new ArrayList<>();
						}
						// Icon paths are relative, so each is prefixed with the domain context
						// URL.
						String domainContextUrl = UrlService.getDomainContextUrl();
						iconList.add(domainContextUrl + invoiceTypeUrl);
						String innerTaxS = ImageQueryService.getInnerTaxS();
						// Both seller and buyer tax numbers are tested against the inner tax
						// number list.
						boolean innerFlag = ImageQueryService.judgeInnerInvoice(innerTaxS, new String[]{salerTaxNo, buyerTaxNo});
						boolean needJudgeInnerInvoiceType = needJudgeInnerInvoiceType(invoiceType);
						logger.info("检查是否内部交易发票 {} {} {} {} {}", innerTaxS, salerTaxNo, buyerTaxNo, innerFlag, needJudgeInnerInvoiceType);
						// The inner-trade badge is shown only for the types listed in
						// needJudgeInnerInvoiceType.
						if(needJudgeInnerInvoiceType && innerFlag){
							iconList.add(domainContextUrl + "/kingdee/imc/images/pc/icons/label/fpy_inner_invoice.png");
						}
						treeData.setIconList(iconList);
					}
				}
			}
		}
	}

	/**
	 * 递归收集所有发票类型文件的fileId
	 */
	private void collectInvoiceFileIds(List<FileInfo> fileInfoList, Set<Long> fileIds) {
		// A null or empty child list ends that branch of the recursion.
		if (CollectionUtils.isEmpty(fileInfoList)) {
			return;
		}
		for (FileInfo fileInfo : fileInfoList) {
			// Only invoice files with an id are taken. The set drops ids that appear more than
			// once in the tree.
			if (StringUtils.equals("invoice", fileInfo.getFileType()) && fileInfo.getFileId() != null) {
				fileIds.add(fileInfo.getFileId());
			}
			collectInvoiceFileIds(fileInfo.getChildren(), fileIds);
		}
	}

	/**
	 * 批量查询发票数据并返回以fileId为key的Map
	 */
	private Map<Long, DynamicObject> batchQueryInvoiceByFileIds(Set<Long> fileIds) {
		Map<Long, DynamicObject> resultMap = new HashMap<>();
		if (CollectionUtils.isEmpty(fileIds)) {
			return resultMap;
		}
		// One "in" query loads all invoices instead of one load per file.
		QFilter qFilter = new QFilter("fileid", "in", fileIds);
		DynamicObject[] invoiceObjects = BusinessDataServiceHelper.load("bds_invoice", "fileid,invoice_json_tag,saler_tax_no,buyer_tax_no", new QFilter[] { qFilter });
		if (invoiceObjects != null) {
			for (DynamicObject obj : invoiceObjects) {
				Long fileid = obj.getLong("fileid");
				// If two rows share a fileid, the later one replaces the earlier in the map.
				resultMap.put(fileid, obj);
			}
		}
		return resultMap;
	}

	/**
	 * 是否需要判断内部交易发票类型
	 * @param invoiceType
	 * @return
	 */
	private static boolean needJudgeInnerInvoiceType(Long invoiceType) {
		return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType);
	}

	/**
	 * 设置其它附件的附件类型名称
	 *
	 * @param fileInfo   FileInfo
	 * @param treeData DraggableTreeConstant
	 */
	private void setInvoiceOtherAttach(FileInfo fileInfo, DraggableTreeConstant treeData) {
		String otherAttach = fileInfo.getOtherAttach();
		if (StringUtils.isNotEmpty(otherAttach)) {
			treeData.setAttachTypeName(otherAttach);
		} else {
			// Fallback label used when the file carries no attachment type name.
			treeData.setAttachTypeName(ResManager.loadKDString("附件", "AbstractScanFormPlugin_60", "imc-bds-formplugin"));
		}
	}

	private DynamicObject loadBdsFile(Long id) {
		// The single id is wrapped in an array for the batch load. Returns the first row, or null
		// when nothing is found.
		DynamicObject[] objs = BusinessDataServiceHelper.load(Collections.singletonList(id).toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bds_file"));
		if (objs == null || objs.length == 0) {
			return null;
		}
		return objs[0];
	}

	/**
	 * 重复发票提示次数
	 * @return 配置的次数，未配置时为1
	 */
	private int repeatCountLimit(Long invoiceType) {
		// A non-numeric value makes parseInt throw NumberFormatException.
		String val = ImcConfigUtil.getValue("bds_config", "repeat_count_limit");
		if (val != null) {
			return Integer.parseInt(val);
		}
		return 1;
	}

	/**
	 * Order and duplicates are kept, and null ids are added as they are.
	 */
	public List<Long> getFileIdList(List<FileInfo> listFileInfo) {
		List<Long> list = new ArrayList<>();
		if(CollectionUtils.isEmpty(listFileInfo)) {
			return list;
		}
		for(int i=0;i<listFileInfo.size();i++) {
			FileInfo fileInfo=listFileInfo.get(i);
			String fileType = fileInfo.getFileType();
			//非发票不校验
			if(!"invoice".equals(fileType)) {
				continue;
			}
			Long fieldId=fileInfo.getFileId();
			list.add(fieldId);
		}
		return list;
	}

	/**
	 * 是否开启价税分离发票重复校验
	 * @return true 开启校验, false不开启校验
	 */
	private boolean isOpenRepeatInv() {
		// Returns true only when inner_invoice_deal_set is "1" or "2" and invoice_repeat_set is
		// blank or "0". A missing inner setting turns the check off.
		String innerConfig = ImcConfigUtil.getValue("bds_config", "inner_invoice_deal_set");

		String repeatConfig = ImcConfigUtil.getValue("bds_config", "invoice_repeat_set");
		//关闭内部交易发票处理,无论发票重不重复都不提示
		if (!StringUtils.equalsAny(innerConfig, "1", "2")) {
			return false;
		}
		//已配置且不为0时不校验
		if (StringUtils.isNotBlank(repeatConfig) && !StringUtils.equals(repeatConfig, "0")) {
			return false;
		}
		return true;
	}

	//根据image k2 工作流单据编号查询K2公司名称
	private String queryCompanyNameByK2(String imageNo) {
		return new ImagePlatformK2ServiceImpl().getK2CompanyNameByBillNum(imageNo).getString("companyName");
	}

	/**
	 * Returns true when at least one file has type "cover". Every file must have a non-null type.
	 */
	public boolean checkBillCoverNumer(List<FileInfo> fileList) {
		int coverNum = 0;
		for(FileInfo info : fileList){
			if(info.getFileType().equals("cover"))
				coverNum += 1;
		}
		if(coverNum > 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns "" when the check is off. Returns an error text when the inner tax numbers or the
	 * bill lookup fail. Otherwise returns one line per repeat message.
	 */
	public String checkRepeatInvoice(String imageNo, List<FileInfo> fileList) {
		StringBuilder tip = new StringBuilder();
		if (!isOpenRepeatInv()) {
			return "";
		}
		// True unless repeatNotBillInvoice is exactly "1". Only the second match receives it.
		boolean repeatBillInvoice =  !"1".equals(ImcConfigUtil.getValue("bds_config", "repeatNotBillInvoice"));
		String innerTaxS = ImageQueryService.getInnerTaxS();
		if (StringUtils.isBlank(innerTaxS)) {
			return "EAS内部交易税号查询接口调用失败";
		}
		List<Long> fileIdList = getFileIdList(fileList);
		//查询当前单据信息
		JSONObject curOrg = getOrgByBillNo(imageNo);
		if(StringUtils.isNotBlank(curOrg.getString("errorDes"))){
			return curOrg.getString("errorDes");
		}
		// 获取需要校验重复的内部交易发票信息
		Set<String> repeatContain = new HashSet<>(fileList.size());
		for (FileInfo fileInfo : fileList) {
			String fileType = fileInfo.getFileType();
			if (!StringUtils.equals("invoice", fileType)) {
				continue;
			}
			Long fileId = fileInfo.getFileId();
			DynamicObject[] bdsInvoices = queryBdsInvoiceByFileId(fileId);
			for (DynamicObject bdsInvoice : bdsInvoices) {
				String invoiceJsonTag = bdsInvoice.getString("invoice_json_tag");
				String salerTaxNo = bdsInvoice.getString("saler_tax_no");
				String buyerTaxNo = bdsInvoice.getString("buyer_tax_no");
				String invoiceCode = bdsInvoice.getString("invoice_code");
				String invoiceNo = bdsInvoice.getString("invoice_no");

				JSONObject jsonObject = JSONObject.parseObject(invoiceJsonTag);
				Long invoiceType = jsonObject.getLong("invoiceType");
				boolean isInnerInvoice = ImageQueryService.judgeInnerInvoice(innerTaxS, new String[]{salerTaxNo, buyerTaxNo});
				logger.info("是否内部交易发票 {},{} ,{}, {}", salerTaxNo, buyerTaxNo, isInnerInvoice, invoiceType);
				// Only inner-trade invoices of a type checked by code, or by number and code, are
				// matched.
				if (isInnerInvoice && (repeatFromCode(invoiceType) || repeatFromNoAndCode(invoiceType))) {
					repeatContain.add(invoiceType + "-" + invoiceNo + "-" + invoiceCode);
					StringBuilder repeatMsgRet = readMatchRet(imageNo, invoiceNo, invoiceCode,
							matchInvoiceByCodeAndNo1(fileIdList, invoiceCode, invoiceNo, curOrg, invoiceType),
							matchInvoiceByCodeAndNo2(fileIdList, invoiceCode, invoiceNo, curOrg, invoiceType, repeatBillInvoice));
					if (repeatMsgRet.length() != 0) {
						tip.append(repeatMsgRet).append(ViewUtil.LINE_SEPARATOR);
					}
				}
			}
		}
		logger.info("需要校验重复采集的发票 {}", repeatContain);
		// The second pass runs unless closeRepeatNotBillInvoice2 is exactly "1".
		if(!"1".equals(ImcConfigUtil.getValue("bds_config", "closeRepeatNotBillInvoice2"))) {
			//重复采集，但未关联单据发票
			List<JSONObject> billInvJsonList = queryBdsBillInvoiceByBillId(curOrg.getLongValue("billId"));
			for (JSONObject billInvJson : billInvJsonList) {
				InputInvoiceTypeEnum invoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(billInvJson.getString("invoiceType"));
				// A type string with no enum match becomes 0L, so the key still builds and the
				// type checks run with 0.
				Long invoiceType = Optional.ofNullable(invoiceTypeEnum).map(InputInvoiceTypeEnum::getCode).orElseGet(() -> 0L);
				String invoiceNo = billInvJson.getString("invoiceNo");
				String invoiceCode = billInvJson.getString("invoiceCode");
				String salerTaxNo = billInvJson.getString("salerTaxNo");
				String buyerTaxNo = billInvJson.getString("buyerTaxNo");
				// Invoices already checked in the first pass are skipped, so each key is reported
				// at most once.
				boolean already = repeatContain.contains(invoiceType + "-" + invoiceNo + "-" + invoiceCode);
				boolean isInnerInvoice = ImageQueryService.judgeInnerInvoice(innerTaxS, new String[]{salerTaxNo, buyerTaxNo});
				logger.info("是否内部交易发票 {},{} ,{}, {}, {]", salerTaxNo, buyerTaxNo, isInnerInvoice, invoiceType, already);
				if (!already && isInnerInvoice && (repeatFromCode(invoiceType) || repeatFromNoAndCode(invoiceType))) {
					repeatContain.add(invoiceType + "-" + invoiceNo + "-" + invoiceCode);
					// "" stands in for the first match result, so only the second match runs for
					// invoices found only on the bill.
					StringBuilder repeatMsgRet = readMatchRet(imageNo, invoiceNo, invoiceCode,
							"",
							matchInvoiceByCodeAndNo2(fileIdList, invoiceCode, invoiceNo, curOrg, invoiceType, repeatBillInvoice));
					if (repeatMsgRet.length() != 0) {
						tip.append(repeatMsgRet).append(ViewUtil.LINE_SEPARATOR);
					}
				}
			}
		}
		return tip.toString();
	}
}
