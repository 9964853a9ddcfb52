package kd.imc.bds.formplugin.scan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.model.ProgressInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.BdsFileConstant;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractScanFormPlugin extends LicenseFormPlugin implements UploadListener, ProgresssListener {

	private static final Log logger = LogFactory.getLog(AbstractScanFormPlugin.class);

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {

		if ("bds_process".equals(evt.getActionId())) {
			Map<String, String> map = (Map<String, String>) evt.getReturnData();
			// Tools are re-enabled whatever the dialog returned, including a null result when it
			// was closed without data.
			enableTool(true);
			if (map != null) {
				if ("finish".equals(map.get("status"))) {
					String uploadBatch = map.get("uploadBatch");
					clearUploadBatch(uploadBatch);

					finishDo();
					FileCollectService service = getFileCollectService();
					logger.info("处理完成");
					int repeatCount = service.getRepeatCount();
					if (repeatCount > 0) {
						getView().showTipNotification(ResManager.loadKDString("%1$s个影像文件已经存在",
								"AbstractScanFormPlugin_10", "imc-bds-formplugin", repeatCount), 5000);
						// Reset so the same duplicate count is not shown again on a later
						// callback.
						service.setRepeatCount(0);
					}

				} else {
					String uploadBatch = (String) getPageCache().get("uploadBatch");
					FileCollectService fileCollectService = getFileCollectService();
					ProgressInfo info = fileCollectService.getProgressInfo(uploadBatch, this);

					if (info.isFinish()) {
						logger.info("处理完成总文件{},处理{}", info.getFileCount(), info.getDealCount());
						int repeatCount = fileCollectService.getRepeatCount();
						if (repeatCount > 0) {
							getView().showTipNotification(ResManager.loadKDString("%1$s个影像文件已经存在",
									"AbstractScanFormPlugin_10", "imc-bds-formplugin", repeatCount), 5000);
							fileCollectService.setRepeatCount(0);
						}
						clearUploadBatch(uploadBatch);
						finishDo();
					} else if (info.isNeedFresh()) {
						RecognitionService.clearNeedFresh(uploadBatch);
						showProcess(0, uploadBatch, getBatchNo());
					} else {
						// Processing is still running: restarting the bar resumes the onProgress
						// polling.
						ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
						bar.start();
					}

					// An upload failure message is shown once and then cleared from the cache.
					String failFlag = fileCollectService.getUploadFailCache();
					if (StringUtils.isNotBlank(failFlag)) {
						getView().showTipNotification(failFlag, 3000);
						fileCollectService.clearUploadFailCache();
					}

				}
			}

			refreshCustomControl();
		}

		if ("bds_label".equals(evt.getActionId())) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
			// Null means the label picker closed without a choice. An empty selection instead
			// clears all labels, because the collection is emptied before the loop.
			if (selectedRows == null) {
				return;
			}
			String selectedId = getSelectId();
			// An id of "0" is handled the same as no selection.
			if (StringUtils.isEmpty(selectedId) || "0".equals(selectedId)) {
				getView().showTipNotification(ResManager.loadKDString("找不到选中的文件信息", "AbstractScanFormPlugin_8",
						"imc-bds-formplugin"));
				return;
			}
			DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(selectedId), "bds_file");
			if (fileObj == null) {
				getView().showTipNotification(ResManager.loadKDString("找不到选中的文件信息", "AbstractScanFormPlugin_8",
						"imc-bds-formplugin"));
				return;
			}
			DynamicObjectCollection labelsCollection = fileObj.getDynamicObjectCollection("label");
			labelsCollection.clear();
			if (selectedRows.size() != 0) {
				for (ListSelectedRow selectedRow : selectedRows) {
					labelsCollection.addNew().set("fbasedataid", selectedRow.getPrimaryKeyValue());
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { fileObj });

			refreshCustomControl();
			getView().showSuccessNotification(
					ResManager.loadKDString("标签修改成功", "AbstractScanFormPlugin_9", "imc-bds-formplugin"));
		}
		if ("bds_edit_invoice_callback".equals(evt.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (returnData == null || returnData.size() == 0) {
				return;
			}
			// 发票自动匹配到单据
			List<Long> fileIds = (List<Long>) returnData.get("fileIds");
			List<Long> invoiceIds = (List<Long>) returnData.get("invoiceIds");
			logger.info("扫描页重新匹配参数{},{}", fileIds, invoiceIds);
			logger.info("重新匹配参数{},{}showConfirm", fileIds, invoiceIds);
			JSONArray matchRet = MatchService.autoMatchForScan(fileIds, invoiceIds, false, false);
			if (!matchRet.isEmpty()) {
				for (int i = 0; i < matchRet.size(); i++) {
					JSONObject matchJson = matchRet.getJSONObject(i);
					String imageNo = matchJson.getString("imageNo");
					if (StringUtils.isNotEmpty(imageNo)) {
						JSONObject confirmData = new JSONObject();
						confirmData.put("fileIds", fileIds);
						confirmData.put("invoiceIds", invoiceIds);
						// Every matched image number overwrites this entry with the same ids,
						// which confirmCallBack reads back when the user answers.
						getView().getPageCache().put("invoice_match_bill_confirm_data", confirmData.toJSONString());
						Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
						btnName.put(6, confirmModifyTip());
						btnName.put(2, cancelTip());
						getView().showConfirm(
								ResManager.loadKDString("发票已匹配到单据：%1$s,是否关联该单据?",
										"AbstractScanFormPlugin_13", "imc-bds-formplugin", imageNo),
								"", MessageBoxOptions.YesNo, ConfirmTypes.Default,
								new ConfirmCallBackListener("invoice_match_bill_confirm", this), btnName);
					}
				}

			}
			refreshCustomControl();
		}
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		String uploadBatch = (String) getPageCache().get("uploadBatch");
		FileCollectService fileCollectService = getFileCollectService();
		ProgressInfo info = fileCollectService.getProgressInfo(uploadBatch, this);
		evt.setProgress(info.getProgress());
		if (info.isFinish()) {
			// Merging runs before the upload batch is cleared and before finishDo, while this
			// batch's file ids are still in the page cache.
			mergeFiles();
			logger.info("处理完成总文件{},处理{}onProgress", info.getFileCount(), info.getDealCount());
			ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
			bar.stop();
			// Reset after stopping so the bar starts from zero on the next upload.
			evt.setProgress(0);

			clearUploadBatch(uploadBatch);
			finishDo();
			refreshCustomControl();
			int repeatCount = fileCollectService.getRepeatCount();
			if (repeatCount > 0) {
				getView().showTipNotification(ResManager.loadKDString("%1$s个影像文件已经存在",
						"AbstractScanFormPlugin_10", "imc-bds-formplugin", repeatCount), 5000);
				fileCollectService.setRepeatCount(0);
			}
		}

	}

	protected void updateFileSeqByBillNo() {
		if (BdsConfigContant.scanUploadMatch() || BdsConfigContant.scanTreeShowType()) {
			List<FileInfo> fileList = getFileInfo();
			// 按单据号分组
			Map<String, List<FileInfo>> fileMap = new LinkedHashMap<>(fileList.size());
			String tempBillNo = BillNoUtils.getTempBillNo();
			for (FileInfo file : fileList) {
				String billNo = file.getBillNo();
				if (StringUtils.isEmpty(billNo)) {
					billNo = tempBillNo;
				}
				List<FileInfo> fileInfos = fileMap.computeIfAbsent(billNo, k -> new ArrayList<>(8));
				fileInfos.add(file);
			}

			// 临时单据号的文件排到最后
			List<FileInfo> tempList = fileMap.get(tempBillNo);
			if (tempList != null) {
				// Removing and re-inserting moves the temporary bill number to the end of the
				// LinkedHashMap iteration order, so files without a bill number are numbered last.
				fileMap.remove(tempBillNo);
				fileMap.put(tempBillNo, tempList);
			}
			HashMap<Long, Long> sortMap = new HashMap<>(fileList.size());
			HashMap<Long, String> billNoMap = new HashMap<>(fileList.size());
			int index = 0;
			for (Map.Entry<String, List<FileInfo>> entry : fileMap.entrySet()) {
				List<FileInfo> fileInfos = entry.getValue();
				String billNo = entry.getKey();
				for (FileInfo file : fileInfos) {
					// Each file gets the current time plus 5 ms per position, with the time read
					// again for every file, so values grow with the index and sort after any
					// earlier run; e.g. the third file read at time t gets at least t + 10.
					sortMap.put(file.getFileId(), System.currentTimeMillis() + (index * 5L));
					billNoMap.put(file.getFileId(), billNo);
					index++;
				}
			}
			QFilter filter = new QFilter("id", "in", sortMap.keySet());
			DynamicObject[] fileObjs = BusinessDataServiceHelper.load("bds_file", "id,file_seq,billno",
					new QFilter[] { filter });
			for (DynamicObject obj : fileObjs) {
				Long fileId = obj.getLong("id");
				obj.set("file_seq", sortMap.get(fileId));

				String billNo = billNoMap.get(fileId);
				// Files that had no bill number are saved with the temporary bill number here,
				// since billNoMap holds the grouping key, not the file's own value.
				if (StringUtils.isNotEmpty(billNo)) {
					obj.set("billno", billNo);
				}
			}

			SaveServiceHelper.save(fileObjs);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if (StringUtils.equals(evt.getCallBackId(), "confirmBckeChangeOrder")) {

			if (StringUtils.equals(evt.getResultValue(), "Yes")) {
				confirmOrder();
			}

			// The pending order state is dropped whether or not the change was confirmed.
			getPageCache().remove("orderFileIdKey");
			getPageCache().remove("orderFileTypeKey");
			getPageCache().remove("orderNewNodeTreeKey");
			getPageCache().remove("orderNewCoverNoKey");

			refreshCustomControl();

		} else if (StringUtils.equals(evt.getCallBackId(), "confirmBackForceOpen")) {

			forceOpen(evt);

		} else if (StringUtils.equals(evt.getCallBackId(), "confirmBackClosePage")) {

			forceClose();

		} else if (StringUtils.equals(evt.getCallBackId(), "CONFIRM_NOT_RESCAN_CLOSE")) {

			forceClose();

		} else if (StringUtils.equals(evt.getCallBackId(), "confirmBckeChangeOrderForUploadMatch")) {

			if (StringUtils.equals(evt.getResultValue(), "Yes")) {
				confirmOrderForUploadMatch();
			}

			getPageCache().remove("orderNewListForUploadMatch");

			refreshCustomControl();

		}
		if (StringUtils.equals(evt.getCallBackId(), "invoice_match_bill_confirm")) {
			if (StringUtils.equals(evt.getResultValue(), "Yes")) {
				String retDataStr = getView().getPageCache().get("invoice_match_bill_confirm_data");
				JSONObject retData = JSONObject.parseObject(retDataStr);
				List<Long> fileIds = retData.getJSONArray("fileIds").toJavaList(Long.class);
				List<Long> invoiceIds = retData.getJSONArray("invoiceIds").toJavaList(Long.class);
				// Repeats the match from the edit callback with the first flag set to true, after
				// the user agreed to link the bill.
				MatchService.autoMatchForScan(fileIds, invoiceIds, true, false);
			}
			getView().getPageCache().remove("invoice_match_bill_confirm_data");
			// Runs on either answer so the file order follows the current bill numbers.
			updateFileSeqByBillNo();
			refreshCustomControl();
		}
	}

	protected void mergeFiles() {
		String mergeInvoice = ImcConfigUtil.getValue("bds_config", "auto_merge_invoice");
		String mergeCover = ImcConfigUtil.getValue("bds_config", "auto_merge_cover");
		// With both merge switches off, the cached id list is discarded so it does not carry over
		// to the next upload.
		if (!"1".equals(mergeInvoice) && !"1".equals(mergeCover)) {
			getPageCache().remove("scanner_file_id_cache_key");
			return;
		}
		String cachedFileIdStr = getPageCache().get("scanner_file_id_cache_key");
		if (StringUtils.isEmpty(cachedFileIdStr)) {
			return;
		}
		logger.info("文件自动合并文件id缓存列表:" + cachedFileIdStr);
		JSONArray fileIdArray = JSON.parseArray(cachedFileIdStr);
		if (fileIdArray == null || fileIdArray.isEmpty()) {
			return;
		}

		Object[] filePkValues = new Object[fileIdArray.size()];
		// 按顺序获取需要自动合并的文件id
		for (int i = 0; i < fileIdArray.size(); i++) {
			Object fileId = fileIdArray.get(i);
			filePkValues[i] = fileId;
		}

		DynamicObject[] fileObjs = BusinessDataServiceHelper.load(filePkValues,
				EntityMetadataCache.getDataEntityType("bds_file"));
		if (fileObjs == null || fileObjs.length == 0) {
			getPageCache().remove("scanner_file_id_cache_key");
			return;
		}

		// 分拣文件
		List<DynamicObject> invoiceObjs = new ArrayList<>(fileObjs.length);
		List<DynamicObject> coverObjs = new ArrayList<>(fileObjs.length);
		for (DynamicObject fileObj : fileObjs) {
			if (fileObj != null) {
				if (BdsFileConstant.FileType.COVER.getKey().equals(fileObj.getString("file_type"))) {
					coverObjs.add(fileObj);

				}
				if (BdsFileConstant.FileType.INVOICE.getKey().equals(fileObj.getString("file_type"))) {
					invoiceObjs.add(fileObj);
				}
			}
		}

		if ("1".equals(mergeCover)) {
			mergeCover(coverObjs, fileIdArray);
		}
		if ("1".equals(mergeInvoice)) {
			mergeInvoice(invoiceObjs, fileIdArray);
		}

		getPageCache().remove("scanner_file_id_cache_key");
	}

	private void mergeCover(List<DynamicObject> fileObjs, JSONArray fileIdArray) {
		if (fileObjs == null || fileObjs.isEmpty()) {
			return;
		}
		logger.info("【文件合并】封面自动合并开始");
		for (DynamicObject coverObj : fileObjs) {
			String billNo = coverObj.getString("billno");
			if (StringUtils.isEmpty(billNo)) {
				continue;
			}
			String batchNo = getBatchNo();
			// Only a top-level cover (parent id 0) with the same bill number in the same page
			// batch, other than this cover itself, can become the parent.
			QFilter filter = new QFilter("billno", "=", billNo)
					.and("pageid", "=", batchNo).and("id", "!=", coverObj.get("id"))
					.and("file_parentid", "=", 0);
			DynamicObjectCollection existedCover = QueryServiceHelper.query("bds_file", "id", filter.toArray());
			if (existedCover != null && !existedCover.isEmpty()) {
				// When several covers match, the first row returned becomes the parent.
				Long parentCoverId = existedCover.get(0).getLong("id");

				// 记录修改时间和修改人
				coverObj.set("update_time", new Date());
				coverObj.set("modifier", RequestContext.get().getCurrUserId());
				// 挂到同单据号的已有封面下，实现封面自动合并
				coverObj.set("file_parentid", parentCoverId);
				SaveServiceHelper.save(new DynamicObject[] { coverObj });
			}
		}
		logger.info("【文件合并】封面自动合并结束");
	}

	private void mergeInvoice(List<DynamicObject> fileObjs, JSONArray fileIdArray) {
		if (fileObjs == null || fileObjs.isEmpty()) {
			return;
		}

		boolean repeatInvoice = false;
		logger.info("【文件合并】发票自动合并开始");
		// Holds the previous invoice between iterations so consecutive invoice files can be
		// merged. Every clear below ends the current run, so a null, non-invoice, unrecorded or
		// unmerged file stops the chain before the next file.
		JSONObject lastFileInfo = new JSONObject();
		for (DynamicObject fileObj : fileObjs) {
			if (fileObj == null) {
				// 空文件对象中断合并
				lastFileInfo.clear();
				continue;
			}
			String fileType = fileObj.getString("file_type");
			if (BdsFileConstant.FileType.COVER.getKey().equals(fileType)) {
				continue;
			} else if (!BdsFileConstant.FileType.INVOICE.getKey().equals(fileType)) {
				// 非封面且非发票的文件中断合并
				lastFileInfo.clear();
				continue;
			}

			QFilter invoiceFilter = new QFilter("fileid", "=", fileObj.getLong("id"));
			DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("bds_invoice",
					"id, invoice_code, invoice_no, invoice_type", invoiceFilter.toArray());
			if (invoiceObj == null) {
				lastFileInfo.clear();
				// 查询不到发票的视为无效发票
				continue;
			}

			String invoiceCode = invoiceObj.getString("invoice_code");
			String invoiceNo = invoiceObj.getString("invoice_no");
			// Files in the current cached id list are excluded, so an invoice is not counted as
			// repeated against itself or other files of the same upload.
			QFilter repeatInvoiceFilter = new QFilter("invoice_code", "=", invoiceCode)
					.and("invoice_no", "=", invoiceNo).and("fileid", "not in", fileIdArray);
			if (QueryServiceHelper.exists("bds_invoice", repeatInvoiceFilter.toArray())) {
				repeatInvoice = true;
			}

			boolean mergeSuccess = RecognitionService.mergeInvoice(invoiceObj, lastFileInfo, fileObj);
			if (mergeSuccess) {
				SaveServiceHelper.save(new DynamicObject[] { fileObj });
			} else {
				// 如果合并失败，则清空所有文件合并文件信息
				lastFileInfo.clear();
				continue;
			}
		}
		logger.info("【文件合并】发票自动合并成功");
	}
}
