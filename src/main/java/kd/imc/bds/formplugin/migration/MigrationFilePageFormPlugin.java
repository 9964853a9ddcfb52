/*
 * Keeps the bds_migration_file_page rows in step, comparing the page count reported by the
 * third-party system with the page count of the bill file found by image number. Two uploads fill
 * the rows: a tab-separated text file of image number and page count, and an Excel sheet of image
 * number and org code. Two toolbar buttons then re-check or re-download rows. The page_same field
 * moves rows between the steps: imports write "0", "1" or "2"; the page sync takes "2" rows and
 * sets "0" or "1"; the re-download takes "0" rows, sets "2" and downloads again, which puts them
 * back in the sync queue. Each long job runs on a pool thread through threadExec, and a bds_config
 * switch set to "1" stops each loop.
 */
package kd.imc.bds.formplugin.migration;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.license.LicenseListPlugin;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.migration.bean.ConfigBean;
import kd.imc.bds.common.migration.bean.MigrationImageLogItemBean;
import kd.imc.bds.common.migration.down.DownFileDKWSTask;
import kd.imc.bds.common.migration.service.CreateMigLogService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.FilePageUtil;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class MigrationFilePageFormPlugin extends LicenseListPlugin implements UploadListener {

	private static Log LOGGER = LogFactory.getLog(MigrationFilePageFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		// The same toolbar must carry both the click listener and the upload listener, so that
		// afterUpload receives the callbacks of both import buttons.
		addItemClickListeners("toolbarap");
		Toolbar functionToolBarLeft = getControl("toolbarap");
		functionToolBarLeft.addUploadListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey =  evt.getItemKey();
		// Selected rows are read here, on the request thread, and captured by the lambda;
		// getBdsPageQFilter limits the query to them, and with no selection every matching row is
		// processed.
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		if("bds_page_sync".equals(itemKey)) {
			threadExec(() -> this.bdsPageSync(selectedRows));
		}else if ("again_download_dkws".equals(itemKey)){
			threadExec(() -> this.againDownloadOfDKWS(selectedRows));
		}
		// The five-second pause only gives the background job a head start before the refresh. The
		// refresh does not wait for the job, so the list may show partial progress.
		try {
			TimeUnit.SECONDS.sleep(5);
		}catch (InterruptedException ignore){}
		refreshBill();
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		String callbackKey = evt.getCallbackKey();
		if("third_org_import".equals(callbackKey)){
			this.thirdOrgImport(evt);
		}else if("third_page_import".equals(callbackKey)){
			this.thirdPageImport(evt);
		}
	}
	private void againDownloadOfDKWS(ListSelectedRowCollection selectedRows) {
		// Each batch handles at most one row, so up to 2,000,000 rows are processed; the loop ends
		// early once a batch finds no "0" row or the closeDkwsPageSyncAgain switch is on.
		int i = 0;
		while (i < 2000000 && againDownloadOfDKWS0(selectedRows)) {
			i++;
			LOGGER.info("影像文件页数同步完成批次{}", i);
		}
	}

	private void bdsPageSync(ListSelectedRowCollection selectedRows) {
		int i = 0;
		// Batches of 100 rows, at most 20000 of them; the loop ends once no "2" row is left or the
		// closeDkwsPageSyncBdsSync switch is on.
		while (i < 20000 && bdsPageSync0(selectedRows)) {
			i++;
			LOGGER.info("影像文件页数同步完成批次{}", i);
		}
	}

	/**
	 * Filters on page_same in the given states and, when rows are selected, also on id in their
	 * primary keys.
	 */
	private QFilter getBdsPageQFilter(List<String> pageSame, ListSelectedRowCollection selectedRows) {
		QFilter pageSameQ =  new QFilter("page_same","in",pageSame);
		if(selectedRows!=null && !selectedRows.isEmpty()){
			LOGGER.info("选中的id{}", selectedRows.getPrimaryKeyValues());
			pageSameQ.and(new QFilter("id","in",selectedRows.getPrimaryKeyValues()));
		}
		return pageSameQ;
	}

	private boolean bdsPageSync0(ListSelectedRowCollection selectedRows) {
		// Loads the first 100 rows still in state "2", ordered by id; saved rows leave that state,
		// so the next batch moves on.
		DynamicObject[] filePageColl = BusinessDataServiceHelper.load("bds_migration_file_page",
				"fileid,page_same,third_file_page,bds_file_page,image_no,third_org_num",
				new QFilter[]{getBdsPageQFilter(Collections.singletonList("2"), selectedRows)}, "id", 100);
		if (filePageColl.length == 0 || closeDkwsPageSyncBdsSync()) {
			LOGGER.info("影像文件页数同步完成");
			return false;
		}
		for (int i = 0; i < filePageColl.length; i++) {
			DynamicObject pageObj = filePageColl[i];
			String imageNo = pageObj.getString("image_no");
			String thirdOrgNum = pageObj.getString("third_org_num");
			// The lock per image number keeps two runs off the same image. tryLock waits up to 600
			// s (600 * 1000 ms); if the lock is not taken, the row is skipped and stays "2".
			try (DLock lock = DLock.create("lock_bds_page_sync_dkws_" + imageNo, "道可维斯任务处理锁")) {
				if (lock.tryLock(600 * 1000)) {
					long thirdFilePage = pageObj.getInt("third_file_page");
					// With syncPageNum true, a stored page count of zero is refilled from the file
					// URL and the third org is applied to the bill. With no bill or file the JSON
					// is empty, and getLongValue yields 0 for both values.
					JSONObject bdsFileJson = getBdsFile(imageNo,true,thirdOrgNum);
					long fileId = bdsFileJson.getLongValue("fileid");
					long bdsPagenum = bdsFileJson.getLongValue("bds_file_page");
					pageObj.set("bds_file_page", bdsPagenum);
					pageObj.set("fileid", fileId);
					// Example: third count 5 and bill file count 5 gives "1"; a bill count of 4,
					// or 0 when no file was found, gives "0".
					if (bdsPagenum != thirdFilePage) {
						pageObj.set("page_same", "0");
					} else {
						pageObj.set("page_same", "1");
					}
					SaveServiceHelper.save(new DynamicObject[]{pageObj});
				}
			}
		}
		return true;
	}

	private boolean againDownloadOfDKWS0(ListSelectedRowCollection selectedRows) {
		// Takes the first row in state "0" by id.
		DynamicObject[] filePageColl = BusinessDataServiceHelper.load("bds_migration_file_page",
				"fileid,page_same,third_file_page,bds_file_page,image_no,third_org_num",
				new QFilter[]{getBdsPageQFilter(Collections.singletonList("0"), selectedRows)}, "id", 1);
		if (filePageColl == null || filePageColl.length == 0 || closeDkwsPageSyncAgain()) {
			return false;
		}
		// The URL config is read once per batch and shared by its download tasks.
		ConfigBean config = MigrationImageUtils.getUrlConfig();
		for (DynamicObject filePageObj : filePageColl) {
			String imageNo = filePageObj.getString("image_no");
			String third_org_num = filePageObj.getString("third_org_num");
			try (DLock lock = DLock.create("lock_again_download_dkws_" + imageNo, "道可维斯任务处理锁")) {
				if (lock.tryLock(5 * 1000)) {
					LOGGER.info("重新下载影像文件{}", imageNo);
					// Setting "2" and saving before the download keeps the next batch query for
					// "0" from returning this row, and queues it for the page sync.
					filePageObj.set("page_same", "2");
					SaveServiceHelper.save(new DynamicObject[]{filePageObj});
					MigrationImageLogItemBean item = new MigrationImageLogItemBean();
					item.setScanBillNo(imageNo);
					// The org number comes from the row's third_org_num; otherwise it comes from
					// the first migration log item with this scan bill number, or "" if none
					// exists.
					if(StringUtils.isNotEmpty(third_org_num)){
						item.setOrgNo(third_org_num);
					}else{
						item.setOrgNo(queryOrgNo(imageNo));
					}
					DownFileDKWSTask task = new DownFileDKWSTask(item, config);
					// run is called directly, so the download completes on this pool thread before
					// the lock is released.
					task.run();
				}
			}
		}
		return true;
	}

	private String queryOrgNo(String imageNo) {
		QFilter scanBillQf = new QFilter("bds_file_mig_log_item.scan_bill_no", "=", imageNo);
		DynamicObjectCollection query = QueryServiceHelper.query("bds_file_migration_log", "bds_file_mig_log_item.org_no",
				new QFilter[]{scanBillQf});
		if(CollUtils.isNotEmpty(query)){
			return query.get(0).getString("bds_file_mig_log_item.org_no");
		}
		return "";
	}

	/**
	 * 第三方组织导入
	 * @param evt
	 */
	public void thirdOrgImport(UploadEvent evt){
		Object[] urls = evt.getUrls();
		// Only the first uploaded file is read, by the headers 影像编码 and 组织编码.
		List<Map<String, String>> excelData = new CreateMigLogService().readExcelFirstSheet(urls[0].toString(),new String[]{"影像编码", "组织编码" });
		threadExec(() -> setDkwsOrgName(excelData));
	}

	/**
	 * 第三方文件页数导入
	 * @param evt
	 */
	public void thirdPageImport(UploadEvent evt){
		Object[] urls = evt.getUrls();
		try(InputStream expIn = FileUtils.getAttachStream(urls[0].toString());
			InputStreamReader isReader = new InputStreamReader(expIn);
			BufferedReader bufferReader = new BufferedReader(isReader) ) {
			// Each line must be "imageNo TAB pageCount", for example "A001\t3" gives image A001
			// with 3 pages. A line without a tab or with a non-numeric count throws, the whole
			// import is logged and rethrown, and nothing is queued.
			List<DkwsBill> dkwsBills = new ArrayList<>(2000000);
			String line;
			while ((line = bufferReader.readLine()) != null) {
				//对读取到的文件进行处理
				String[] split = line.split("\t");
				DkwsBill dkwsBill = new DkwsBill();
				dkwsBill.setImageNo(split[0]);
				dkwsBill.setFilePage(Integer.parseInt(split[1]));
				dkwsBills.add(dkwsBill);
			}
			// Parsing runs on the request thread, while the lookups and saves for each row run on
			// the pool thread.
			threadExec(() -> initDkwlFilePage(dkwsBills));
		} catch (Exception e){
			LOGGER.info("",e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 初始化道可维斯文件页数
	 * @param dkwsBills 道可维斯文件页数数组
	 */
	private void initDkwlFilePage(List<DkwsBill> dkwsBills) {
		// Rows are saved in groups of 1000, or 2 under unit test.
		int saveSize = 1000;
		if(BdsConfigContant.isUnitTest()){
			saveSize = 2;
		}
		ArrayList<DynamicObject> save = new ArrayList<>(saveSize);
		for( int i = 0; i < dkwsBills.size(); i++){
			DkwsBill dkwsBill = dkwsBills.get(i);
			String imageNo = dkwsBill.imageNo;
			int dkwsPage = dkwsBill.filePage;
			// With syncPageNum false, the stored page count is used as is, and no org change is
			// made.
			JSONObject bdsFileJson = getBdsFile(imageNo, false, null);
			long fileId = bdsFileJson.getLongValue("fileid");
			long bdsPagenum = bdsFileJson.getLongValue("bds_file_page");
			// An image number repeated within the unsaved batch takes the row held for it.
			DynamicObject[] migrationFilePages = BusinessDataServiceHelper.load("bds_migration_file_page", "image_no,fileid,third_file_page,page_same,bds_file_page", new QFilter[]{new QFilter("image_no", "=", imageNo)});
			DynamicObject migrationFilePage = save.stream().filter(v -> imageNo.equals(v.getString("image_no"))).findFirst().orElse(null);
			// Removing the held row and adding it again at the end keeps it in the batch only
			// once, with the latest line's values.
			if (migrationFilePage != null) {
				save.remove(migrationFilePage);
			} else if (migrationFilePages == null || migrationFilePages.length < 1) {
				migrationFilePage = BusinessDataServiceHelper.newDynamicObject("bds_migration_file_page");
			} else {
				migrationFilePage = migrationFilePages[0];
			}
			migrationFilePage.set("third_file_page", dkwsPage);
			migrationFilePage.set("image_no", imageNo);
			migrationFilePage.set("fileid", fileId);
			migrationFilePage.set("bds_file_page",bdsPagenum);
			// A zero file id or page count means no bill, no file or an unknown count. Such a row
			// gets "2" so that the page sync revisits it and can count the pages from the file
			// URL.
			if (fileId == 0 || bdsPagenum == 0) {
				migrationFilePage.set("page_same", "2");
			} else {
				if (bdsPagenum != dkwsPage) {
					migrationFilePage.set("page_same","0");
				} else {
					migrationFilePage.set("page_same", "1");
				}
			}
			save.add(migrationFilePage);
			// Flushes a full batch; the rest is saved after the loop.
			if (save.size() >= saveSize) {
				SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
				save.clear();
			}
			LOGGER.info("第三方文件页数导入{}",i);
			// Stopping still writes the rows held in save below.
			if (closeDkwsPageSyncUpload()) {
				break;
			}
		}
		if (!save.isEmpty()) {
			SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
		}
		LOGGER.info("第三方文件页数导入完成");
	}

	private JSONObject getBdsFile(String imageNo, boolean syncPageNum, String thirdOrgNum){
		JSONObject bdsFileJson = new JSONObject();
		// Uses the first bds_bill with this image number; with no bill, an empty JSON is returned.
		DynamicObjectCollection billColl = QueryServiceHelper.query("bds_bill", "id", new QFilter[]{new QFilter("image_no", "=", imageNo)});
		if (CollUtils.isEmpty(billColl)) {
			return bdsFileJson;
		}
		Long billId = billColl.get(0).getLong("id");
		// A third org number that resolves to a non-zero org id is written to the bill's org and
		// saved.
		if(StringUtils.isNotEmpty(thirdOrgNum)){
			Long orgId = TenantUtils.getOrgByNumberOrTaxNo(thirdOrgNum, null);
			if(orgId != null && orgId != 0){
				DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, "bds_bill", "org");
				billObj.set("org", orgId);
				SaveServiceHelper.save(new DynamicObject[]{billObj});
			}
		}
		DynamicObject[] fileColl = BusinessDataServiceHelper.load("bds_file", "id,pagenum,file_url", new QFilter[]{new QFilter("billid", "=", billId)});
		if(fileColl == null || fileColl.length == 0){
			return bdsFileJson;
		}
		// Only the first file of the bill is used.
		DynamicObject bdsFileObj = fileColl[0];
		long fileId = bdsFileObj.getLong("id");
		long bdsPagenum = bdsFileObj.getLong("pagenum");
		// Only in sync mode, and only when the stored count is zero, are the pages counted from
		// file_url and saved back to the file.
		if(syncPageNum && bdsPagenum == 0){
			String fileUrl = bdsFileObj.getString("file_url");
			Pair<String, Integer> filePageForUrl = FilePageUtil.getFilePageForUrl(fileUrl);
			bdsPagenum = filePageForUrl.getRight();
			bdsFileObj.set("pagenum", bdsPagenum);
			SaveServiceHelper.save(new DynamicObject[]{bdsFileObj});
		}
		bdsFileJson.put("fileid",fileId);
		bdsFileJson.put("bds_file_page",bdsPagenum);
		// Runs for every bill that has a file, after any org or page update.
		RecognitionService.updateImageCount(billId);
		return  bdsFileJson;
	}

	/**
	 * One parsed line of the page-count text file.
	 */
	static class DkwsBill{
		String imageNo;
		int filePage;

		public DkwsBill() {
		}

		public void setImageNo(String imageNo) {
			this.imageNo = imageNo;
		}
		public void setFilePage(int filePage) {
			this.filePage = filePage;
		}
	}

	/**
	 * Each Excel row sets third_org_num on the first migration row with that image number and
	 * resets page_same to "2", so that the next page sync applies the org to the bill. Image
	 * numbers with no migration row are logged and skipped.
	 */
	public void setDkwsOrgName(List<Map<String, String>> dkwsBills) {
		if(dkwsBills == null){
			LOGGER.info("excel没有读到数据");
			return;
		}
		for (Map<String, String> dkwsBill : dkwsBills) {
			// The switch is checked before each row, so turning it on stops the import part-way.
			if (closeDkwsPageSyncUpload()) {
				return;
			}
			String imageNo = dkwsBill.get("影像编码");
			String orgNum = dkwsBill.get("组织编码");
			DynamicObject[] migrationFilePageObjs = BusinessDataServiceHelper.load("bds_migration_file_page", "third_org_num,page_same", new QFilter[]{new QFilter("image_no", "=", imageNo)});
			if (migrationFilePageObjs == null || migrationFilePageObjs.length < 1) {
				LOGGER.info("影像数据不存在");
				continue;
			}
			DynamicObject migrationFilePageObj = migrationFilePageObjs[0];
			migrationFilePageObj.set("third_org_num", orgNum);
			migrationFilePageObj.set("page_same", "2");
			SaveServiceHelper.save(new DynamicObject[]{migrationFilePageObj});
		}
		LOGGER.info("组织编码导入完成");
	}

	private static boolean closeDkwsPageSyncUpload() {
		// The switch is on only when the value is exactly "1"; any other value or no value leaves
		// the job running.
		return "1".equals(ImcConfigUtil.getValue("bds_config", "closeDkwsPageSyncUpload"));
	}

	private static boolean closeDkwsPageSyncAgain() {
		return "1".equals(ImcConfigUtil.getValue("bds_config", "closeDkwsPageSyncAgain"));
	}

	private static boolean closeDkwsPageSyncBdsSync() {
		return "1".equals(ImcConfigUtil.getValue("bds_config", "closeDkwsPageSyncBdsSync"));
	}


	/**
	 * @param run 任务执行的内容
	 */
	private static void threadExec(Runnable run) {
		// Every background job of this page goes through here under the same task name.
		ThreadPools.executeOnceIncludeRequestContext("migrationFilePageThreadExec", run);
	}

	private void refreshBill() {
		this.getView().invokeOperation("refresh");
	}
}
