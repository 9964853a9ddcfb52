/*
 * Turns each uploaded file into a bds_migration_import record and passes the saved record ids to
 * ExcelMigrationImageDKWSService for analysis. After that it notifies the user and refreshes the
 * list.
 */
package kd.imc.bds.formplugin.migration;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.migration.service.ExcelMigrationImageDKWSService;

public class MigrationImportListPlugin extends LicenseListPlugin implements UploadListener {
	private static Log logger = LogFactory.getLog(MigrationImportListPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		Toolbar functionToolBarLeft = getControl("toolbarap");
		// Only the upload listener is added here, so afterUpload is the entry point for imports.
		functionToolBarLeft.addUploadListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("redown".equals(itemKey)) {
		}
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		List<DynamicObject> importFiles = Lists.newArrayListWithExpectedSize(urls.length);
		for (int i = 0; i < urls.length; i++) {
			String url = (String) urls[i];
			// The name is the text after the last '/' and the extension is the text after the last
			// '.'; for example ".../a/log.xlsx" gives name log.xlsx and extension xlsx. A name
			// with no dot is logged and skipped.
			String name = url.substring(url.lastIndexOf('/') + 1);
			int index = name.lastIndexOf(".");
			if (index == -1) {
				logger.info("未正确获取后缀url：{}，name；{}", url, name);
				continue;
			}
			String ext = name.substring(index + 1);
			DynamicObject importFile = BusinessDataServiceHelper.newDynamicObject("bds_migration_import");
			importFile.set("file_name", name);
			importFile.set("file_ext", ext);
			importFile.set("resource_path", url);
			importFile.set("erp","1");
			importFile.set("source_image_sys", "2");
			// The creator is the current user, whose id string is parsed as a long.
			importFile.set("creator_id", Long.parseLong(RequestContext.get().getUserId()));
			importFile.set("createdate", new Date());
			importFile.set("execute_type", "0");
			importFiles.add(importFile);
		}
		if (!importFiles.isEmpty()) {
			// The saved objects give the primary keys that are analysed; analysis runs only when
			// at least one file was kept. The success notice shows even if every file was skipped.
			DynamicObject[] save = SaveServiceHelper.save(importFiles.toArray(new DynamicObject[0]));
			List<Object> idList = Arrays.stream(save).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			ExcelMigrationImageDKWSService.getInstance().analysis(idList);
		}
		getView().showSuccessNotification("上传成功。");
		getView().invokeOperation("refresh");
	}

	private void showConfirm() {
		// Asks a yes/no question with custom button labels; the answer comes back to this plugin
		// under the callback id confirmBckeChangeOrder.
		String tips = "是否立即执行？";
		Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
		// 6: yes button, 2: cancel button
		btnName.put(6, "确认修改");
		btnName.put(2, "取消");
		getView().showConfirm(tips, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
				new ConfirmCallBackListener("confirmBckeChangeOrder", this), btnName);
	}
}
