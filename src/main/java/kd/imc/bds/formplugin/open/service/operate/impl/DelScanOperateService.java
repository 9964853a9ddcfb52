/*
 * Deletes scanned images and the data derived from them through the open API. doBusiness
 * hard-deletes a whole image bill with its files, invoices, links and logs, but hands REG_SDJ
 * requests to delBySDJ. delBySDJ works within one page context. With fileNos it logically deletes
 * the matching files and their invoices through deleteByFileIds and logicDelFile and writes bill
 * logs; without them it hard-deletes the page's files and their invoices. doSDJBusiness sets
 * delAll to "1" before entering delBySDJ.
 */
package kd.imc.bds.formplugin.open.service.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.formplugin.open.service.operate.AbstractOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除扫描
 */
public class DelScanOperateService extends AbstractOperateService {
	private static final Log LOGGER = LogFactory.getLog(DelScanOperateService.class);

	@Override
	public ApiResult doBusiness(JSONObject params) {

		// 公共（参数）校验
		ApiResult checkApiResult = checkMust(params);
		if (checkApiResult != null) {
			return checkApiResult;
		}
		
		String scanBillNo = params.getString("scanBillNo");
		QFilter imageBillNoQF = new QFilter("image_no", "=", scanBillNo);
		String resource = params.getString("resource");
		// REG_SDJ requests skip the bill lookup, and delAll keeps whatever value the caller sent.
		if (StringUtils.equals("REG_SDJ", resource)) {
			return delBySDJ(params);
		}
		DynamicObject[] bdsBills = BusinessDataServiceHelper.load("bds_bill", "id,image_status", new QFilter[] { imageBillNoQF });

		if (bdsBills == null || bdsBills.length < 1) {
			return OpenServiceConstant.failResult(ErrorType.IMAGE_NO_EMPTY);
		}

		Object bdsBillId = bdsBills[0].getPkValue();
		QFilter imageBillIdQF = new QFilter("billid", "=", bdsBills[0].getPkValue());

		// 实体标识+单据ID 需要删除文件，单据发票，单据文件，单据日志，单据
		DynamicObject[] load = BusinessDataServiceHelper.load("bds_file", "id", new QFilter[] { imageBillIdQF });
		// File ids are captured before bds_file is deleted, because the invoice deletion below
		// still needs them.
		List<Long> scanFileIds = Arrays.stream(load).map(v -> v.getLong("id")).collect(Collectors.toList());
		DeleteServiceHelper.delete("bds_file", new QFilter[] { imageBillIdQF });
		// An invoice is removed if it belongs to one of those files or carries the bill id
		// directly.
		DeleteServiceHelper.delete("bds_invoice", new QFilter[] { new QFilter("fileid", "in", scanFileIds).or(imageBillIdQF) });
		DeleteServiceHelper.delete("bds_bill_file", new QFilter[] { imageBillIdQF });
		DeleteServiceHelper.delete("bds_bill_invoice", new QFilter[] { imageBillIdQF });
		DeleteServiceHelper.delete("bds_bill_log", new QFilter[] { imageBillIdQF });
		// The bill itself goes last, after every table that refers to it by billid.
		DeleteServiceHelper.delete("bds_bill", new QFilter[] { new QFilter("id", "=", bdsBillId) });
		JSONObject data = new JSONObject();

		// For files 101 and 102, deletedFileIds is [101,102].
		data.put("deletedFileIds", scanFileIds);

		return OpenServiceConstant.successResult(data);

	}

	@Override
	public ApiResult doSDJBusiness(JSONObject params) {
		// Set before delBySDJ reads it, so the page-wide path is not narrowed to waiting files; an
		// explicit fileNos list still takes precedence.
		params.put("delAll", "1");
		return delBySDJ(params);
	}

	/**
	 * 删除文件相关信息(删除影像和发票(识别后生成的类似于发票的数据))
	 * @param params
	 * @return
	 */
	private ApiResult delBySDJ(JSONObject params) {
		// 校验影像编号
		String scanBillNo = params.getString("scanBillNo");
		if (kd.bos.util.StringUtils.isEmpty(scanBillNo)) {
			return OpenServiceConstant.failResult(ErrorType.PARAM_NULL.getCode(), "scanBillNo为空");
		}
		// 部分删除
		JSONArray fileNoArray = params.getJSONArray("fileNos");
		// A non-empty fileNos list switches to logical deletion of just those files; an empty or
		// missing list falls through to deletion by page.
		if (fileNoArray != null && !fileNoArray.isEmpty()) {
			String pageId = FileCollectUtils.getPageId(params);
			return deleteByFileIds(fileNoArray, pageId);
		}
		// 根据上下文删除文件
		String pageId = FileCollectUtils.getPageId(params);
		QFilter filter = new QFilter("pageid", "=", pageId);
		QFilter waitQF = null;
		// Only an exact "0" narrows the query to files whose status is waiting.
		if (StringUtils.equals(params.getString("delAll"), "0")) {
			waitQF = new QFilter("status", "=", "waiting");
		}
		DynamicObject[] loads = BusinessDataServiceHelper.load("bds_file", "id", new QFilter[] { filter, waitQF });
		List<Object> collect = Arrays.stream(loads).map(v -> (Object) v.getPkValue()).collect(Collectors.toList());
		QFilter fileFilter = new QFilter("fileid", "in", collect);
		// Invoices are deleted before their files, using the ids loaded just above.
		DeleteServiceHelper.delete("bds_invoice", new QFilter[] { fileFilter });
        QFilter idFilter = new QFilter("id", "in", collect);
		DeleteServiceHelper.delete("bds_file", new QFilter[] { idFilter });
		JSONObject data = new JSONObject();
		// As on the other path: for files 7 and 8, deletedFileIds is [7,8].
		data.put("deletedFileIds", collect);
		return OpenServiceConstant.successResult(data);
	}

	/**
	 * 根据指定fileNo删除
	 * 
	 * @param fileNoArray
	 * @param pageId
	 * @return
	 */
	private ApiResult deleteByFileIds(JSONArray fileNoArray, String pageId) {
	    LOGGER.info("接口删除操作参数为：" + fileNoArray.toJSONString());

	    List<String> fileNos = fileNoArray.toJavaList(String.class);
	    // fileNos are matched against file_hash, not against ids, and only within the given page.
	    QFilter bdsFileFilter = new QFilter("file_hash", "in", fileNos).and("pageid", "=", pageId);
	    DynamicObjectCollection fileObjs = QueryServiceHelper.query("bds_file", "id", bdsFileFilter.toArray());
	    // If no file matches, nothing is changed and a parameter error is returned.
	    if (fileObjs == null || fileObjs.isEmpty()) {
	        return OpenServiceConstant.failResult(ErrorType.PARAM_ERROR.getCode(), "找不到需要删除的文件");
	    }

	    // 文件id集合
	    List<Long> fileIds = fileObjs.stream().map(m -> m.getLong("id")).collect(Collectors.toList());

	    // 更新文件对应发票信息，无则略过
	    QFilter invoiceFilter = new QFilter("fileid", "in", fileIds);
	    DynamicObject[] invoiceFiles = BusinessDataServiceHelper.load("bds_invoice", "delete_status, match_status, billid", invoiceFilter.toArray());
	    Set<Long> bdsBillIds = new HashSet<>(8);
	    if (invoiceFiles != null && invoiceFiles.length > 0) {
	        for (DynamicObject invoiceFile : invoiceFiles) {
	            if (invoiceFile != null) {
	                String matchStatus = invoiceFile.getString("match_status");
	                // Match status "3" means signed; one such invoice aborts the whole request
	                // before any save, so no invoice or file is marked deleted.
	                if ("3".equals(matchStatus)) {
						return OpenServiceConstant.failResult(ErrorType.STATUS_ERROR.getCode(), "已签收票据不支持删除");
	                }
	                // Invoices are only flagged with delete_status "1", not removed, and their
	                // bill ids are collected for logging.
	                invoiceFile.set("delete_status", "1");
	                bdsBillIds.add(invoiceFile.getLong("billid"));
	            }
	        }
	        SaveServiceHelper.update(invoiceFiles);
	    }

	    // 逻辑删除文件
	    QFilter fileFilter = new QFilter("id", "in", fileIds);
	    // Files are flagged the same way, and their bill ids join the set, so a bill reached only
	    // through its files is still logged.
	    bdsBillIds.addAll(logicDelFile("bds_file", fileFilter));

	    // api删除需记录日志
	    if (bdsBillIds != null && !bdsBillIds.isEmpty()) {
	        BillLogService billLogService = new BillLogService();
	        DynamicObjectCollection bdsBills = QueryServiceHelper.query("bds_bill", "id,image_status", new QFilter("id", "in", bdsBillIds).toArray());
	        for (DynamicObject bdsBill : bdsBills) {
	            billLogService.insertOprateLog(bdsBill, "apiDelete", bdsBill.getString("image_status"));
	        }
	    }
	    // Unlike the other paths, this one returns no deletedFileIds data.
	    return OpenServiceConstant.successResult();
	}


	/**
	 * 逻辑删除文件
	 * 
	 * @param entityName
	 * @param filter
	 * @return
	 */
	private Set<Long> logicDelFile(String entityName, QFilter filter) {
		// Loads the rows the filter matches, sets delete_status to "1" on each, saves them in one
		// update and returns their distinct billid values; with no match it returns an empty set
		// and saves nothing.
		DynamicObject[] fileInfos = BusinessDataServiceHelper.load(entityName, "delete_status, billid", filter.toArray());
		if (fileInfos == null || fileInfos.length == 0) {
			return new HashSet<>();
		}
		Set<Long> bdsBillIds = new HashSet<>(fileInfos.length);
		for (DynamicObject fileInfo : fileInfos) {
			fileInfo.set("delete_status", "1");
			bdsBillIds.add(fileInfo.getLong("billid"));
		}
		SaveServiceHelper.update(fileInfos);
		return bdsBillIds;
	}

	@Override
	public String getOperateType() {
		return "delScan";
	}

}
