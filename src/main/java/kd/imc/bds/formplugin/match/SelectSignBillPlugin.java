/*
 * Shows match results passed in by the calling form and returns the rows the user picks. The
 * results arrive as a JSON array string under the custom parameter "data", and each element
 * becomes one row of the entryentity grid when new data is created. When btnok is clicked, the
 * bill_invoiceid values of the selected rows go to MatchService.scanMultiReport together with a
 * freshly parsed copy of the same array. Non-empty tips are shown as an error and keep the form
 * open; otherwise the result is returned to the parent and the form closes.
 */
package kd.imc.bds.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.match.MatchService;

public class SelectSignBillPlugin extends LicenseFormPlugin {

	private static final Log logger = LogFactory.getLog(SelectSignBillPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initView();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button button = this.getControl("btnok");
		button.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btnok".equals(key)) {
			// The selection comes from the grid, but matchResult is parsed again from the show
			// parameters rather than read back from the grid rows.
			List<Long> selectBillInvoiceids = selectBillInvoiceids();
			JSONArray matchResult = getMatchResult();
			// Starts empty and is passed to scanMultiReport as its third argument; this same
			// object is what the parent receives under selectMatchResult.
			JSONArray selectMatchResult = new JSONArray();
			String tips = MatchService.scanMultiReport(selectBillInvoiceids, matchResult, selectMatchResult);
			// A non-empty tips string blocks the return and leaves the form open, so the user can
			// change the selection and press btnok again.
			if (StringUtils.isNotEmpty(tips)) {
				this.getView().showErrorNotification(tips);
			} else {
				Map<String, Object> returnData = new HashMap<>();
				returnData.put("returnFlag", true);
				returnData.put("selectMatchResult", selectMatchResult);
				this.getView().returnDataToParent(returnData);
				this.getView().close();
			}
		}
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		JSONArray matchResult = getMatchResult();
		// Clearing the entry first keeps exactly one row per array element; with a missing or
		// empty parameter the grid simply stays empty.
		this.getModel().deleteEntryData("entryentity");
		int size = matchResult.size();
		for (int i = 0; i < size; i++) {
			int row = this.getModel().createNewEntryRow("entryentity");
			refreshCardEntry(matchResult.getJSONObject(i), row);
		}
	}

	private JSONArray getMatchResult() {
		JSONArray matchResult = new JSONArray();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object data = customParams.get("data");
		// A null or empty "data" value skips parsing and yields an empty array, so callers can
		// loop over the result without a null check.
		if (data != null && !data.toString().isEmpty()) {
			matchResult = JSONObject.parseArray(data.toString());
		}
		return matchResult;
	}

	private void refreshCardEntry(JSONObject matchJson, int row) {
		this.getModel().setValue("invoice_no", matchJson.getString("invoiceNo"), row);
		String invoiceCode = matchJson.getString("invoiceCode");
		// An empty or missing invoice code is shown as a dash placeholder instead of a blank cell.
		if (StringUtils.isEmpty(invoiceCode)) {
			invoiceCode = "————";
		}
		this.getModel().setValue("invoice_code", invoiceCode, row);
		this.getModel().setValue("image_no", matchJson.getString("imageNo"), row);
		this.getModel().setValue("billno", matchJson.getString("billno"), row);
		// getLongValue gives 0 when billType is absent, so expense_type is set to 0 rather than
		// left null.
		this.getModel().setValue("expense_type", matchJson.getLongValue("billType"), row);
		this.getModel().setValue("submit_user", matchJson.getString("creator"), row);
		this.getModel().setValue("billid", matchJson.getString("billid"), row);
		this.getModel().setValue("scan_invoiceid", matchJson.getString("scanInvoiceid"), row);
		this.getModel().setValue("scan_fileid", matchJson.getString("scanFileid"), row);
		this.getModel().setValue("bill_invoiceid", matchJson.getString("billInvoiceid"), row);
		this.getModel().setValue("bill_fileid", matchJson.getString("billFileid"), row);
	}

	private List<Long> selectBillInvoiceids() {
		EntryGrid entryentity = this.getView().getControl("entryentity");
		// The returned indexes are used directly as positions in the entryentity collection; with
		// no rows selected the method returns an empty list.
		int[] selectRows = entryentity.getSelectRows();
		logger.info("selectRows: {}", JSONObject.toJSONString(selectRows));
		List<Long> billInvoiceids = new ArrayList<>(selectRows.length);
		DynamicObjectCollection entryentityColl = this.getModel().getEntryEntity("entryentity");
		for (int index : selectRows) {
			billInvoiceids.add(((DynamicObject) entryentityColl.get(index)).getLong("bill_invoiceid"));
		}
		logger.info("select billInvoiceids {}", billInvoiceids);
		return billInvoiceids;
	}

}
