/*
 * Manages machine licenses on a form that holds a bill list of machines. An upload button sends
 * file URLs to uploadLicense, which reads the file through the attachment file service and parses
 * it with MachineLicenseUtil. Some license files are saved at once; others open a Yes/No confirm
 * that carries the raw license text as its custom value, and confirmCallBack saves that text only
 * on Yes. The add, del, allocate and unlink buttons act on the selected list rows and then refresh
 * the view. Closing the add-machine dialog reports the result and refreshes the list.
 */
package kd.imc.bds.formplugin.license;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.ViewUtil;
import kd.imc.bds.common.utils.license.MachineLicenseUtil;

import org.apache.commons.lang3.StringUtils;

public class MachineLicensePlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(MachineLicensePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the upload listener, so the upload button's file URLs reach
        // upload(); the four toolbar keys are routed to click().
        Button functionToolBarLeft = getControl("upload_license");
        functionToolBarLeft.addUploadListener(this);
        addClickListeners("add", "del", "allocate", "unlink");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        System.out.println(args);

    }

    public void afterCreateNewData(EventObject evt) {
        afterCreateNewData0();

    }

    /**
     * Selection is kept (false) after an upload, because a confirm dialog may still be pending for
     * the same import.
     */
    public void upload(UploadEvent evt) {
        uploadLicense(evt.getUrls());
        freshView(false);
    }


    /**
     * Dispatches on the clicked control's key; unknown keys do nothing except the refresh below.
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("add".equals(key)) {
            addMachine(evt);
        } else if ("del".equals(key)) {
            delMachine();
        } else if ("allocate".equals(key)) {
            alloLicense();
        } else if ("unlink".equals(key)) {
            unlinkLicense();
        }
        // Runs after every click, even when an action stopped early because no rows were selected,
        // and it clears the list selection.
        freshView(true);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the add-machine dialog's close is handled; a null return (dialog closed without
        // data) shows nothing and does not refresh.
        if ("addMachine".equals(actionId) && returnData != null) {
            // Return data is read as a Map, and a non-null eMsg is still reported as a successful
            // add, with the message appended as a tip.
            Object eMsg = ((Map) returnData).get("eMsg");
            if (eMsg != null) {
                this.getView().showTipNotification(ResManager.loadKDString("添加设备成功;%1$s","MachineLicensePlugin_1","imc-bds-formplugin", eMsg));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("添加设备成功","MachineLicensePlugin_2","imc-bds-formplugin"));
            }
            freshView(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String customVaule = evt.getCustomVaule();
        String callBackId = evt.getCallBackId();
        // Any result other than exactly "Yes", including null, counts as No, so nothing is saved.
        boolean backYes = StringUtils.equals(evt.getResultValue(), "Yes");
        if ("uploadLicenseConfirm".equals(callBackId)) {
            if (backYes) {
                // customVaule is the license text stored by showConfirm in uploadLicense; this
                // repeats that save call with the flag now true.
                MachineLicenseUtil.saveLicenseSec(customVaule, true);
                freshView(true);
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功","MachineLicensePlugin_3","imc-bds-formplugin"));
            }
        } else if ("uploadSysLicenseConfirm".equals(callBackId)) {
            if (backYes) {
                // Stores the raw license text as sys_license, then removes the bds_license and
                // bds_config cache entries after the write.
                ImcConfigUtil.setNewBdsConfig("sys_license", customVaule);
                CacheHelper.remove("bds_license");
                ImcConfigUtil.removeCache("bds_config");
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功","MachineLicensePlugin_3","imc-bds-formplugin"));
            }

        }
    }

    private List<Long> getSelectMachine() {
        BillList billlistap = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        if (selectedRows.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Primary keys are cast to Long, so the list's keys must be Long values or the cast throws
        // ClassCastException.
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).map(t -> (Long) t).collect(Collectors.toList());
    }

    private void afterCreateNewData0() {
        JSONObject licenseInfo = MachineLicenseUtil.getLicenseDetail();
        String machineCode = MachineLicenseUtil.machineCode();
        // Calls the count with a null argument; the result fills the used-count label.
        int countAccessOfAllocate = MachineLicenseUtil.countAccessOfAllocate(null);
        Label labelap10 = (Label) this.getView().getControl("labelap10");
        labelap10.setText(ResManager.loadKDString("特征码：%1$s","MachineLicensePlugin_4","imc-bds-formplugin", machineCode));
        Label labelap3 = (Label) this.getView().getControl("labelap3");
        labelap3.setText(ResManager.loadKDString("已使用数量：%1$s","MachineLicensePlugin_5","imc-bds-formplugin", countAccessOfAllocate));
        // Without license details, only the code and used-count labels are set; the date and
        // available-count labels keep their form defaults.
        if (licenseInfo != null) {
            // A new SimpleDateFormat is made on each call, so no formatter is shared across
            // threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Label labelap5 = (Label) this.getView().getControl("labelap5");
            labelap5.setText(ResManager.loadKDString("更新时间：%1$s","MachineLicensePlugin_6","imc-bds-formplugin", format.format(licenseInfo.getDate("start"))));
            Label labelap4 = (Label) this.getView().getControl("labelap4");
            labelap4.setText(ResManager.loadKDString("有效期至：%1$s","MachineLicensePlugin_7","imc-bds-formplugin", format.format(licenseInfo.getDate("end"))));
            Label labelap2 = (Label) this.getView().getControl("labelap2");
            labelap2.setText(ResManager.loadKDString("可用数量：%1$s","MachineLicensePlugin_8","imc-bds-formplugin", licenseInfo.getString("availNum")));
        }
    }

    private void uploadLicense(Object[] urls) {
        // Exactly one file is accepted; an empty array or several files show the error and nothing
        // is read.
        if (urls.length != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("许可文件导入失败,请导入正确的许可文件","MachineLicensePlugin_9","imc-bds-formplugin"));
            return;
        }
        logger.info("uploadLicense :{}", urls[0]);
        FileService fService = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = fService.getInputStream(urls[0].toString())) {
            // The whole file is read into memory and decoded as UTF-8; a null byte array throws
            // NullPointerException, which the IOException handler below does not catch.
            String license = new String(Objects.requireNonNull(FileUtils.getByte(inputStream)), StandardCharsets.UTF_8);
            JSONObject licenseDetail = MachineLicenseUtil.getLicenseDetail(license);
            // When the parsed detail's resource field is "1", the file is not saved here; the
            // confirm carries the license text and the callback id uploadSysLicenseConfirm, so Yes
            // stores it as the sys_license config.
            if ("1".equals(licenseDetail.getString("resource"))) {
                // Maps two button codes to the localized labels from the helpers at the bottom of
                // the class.
                Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
                btnName.put(6, confirmUpdateLicenseTip());
                btnName.put(2, cancelTip());
                this.getView().showConfirm(ResManager.loadKDString("当前导入的许可类型是“影像系统许可”，是否继续导入？","MachineLicensePlugin_12","imc-bds-formplugin"),
                        ResManager.loadKDString("点击【确认更新许可】，系统继续导入","MachineLicensePlugin_13","imc-bds-formplugin"),
                        MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener("uploadSysLicenseConfirm", this), btnName, license);
                return;
            }
            // A null result leads to success and deletion of the uploaded attachment; any non-null
            // pair opens the uploadLicenseConfirm dialog. Only the null branch deletes the
            // attachment.
            Pair<Integer, Integer> ret = MachineLicenseUtil.saveLicenseSec(license, false);
            if (ret == null) {
                FileUtils.deleteAttach(urls[0].toString());
                this.getView().showSuccessNotification(ResManager.loadKDString("许可文件导入成功","MachineLicensePlugin_17","imc-bds-formplugin"));
            } else {
                Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
                btnName.put(6, confirmUpdateLicenseTip());
                btnName.put(2, cancelTip());
                this.getView().showConfirm(ResManager.loadKDString("导入的许可数量不足，是否继续导入？","MachineLicensePlugin_14","imc-bds-formplugin"),
                        ResManager.loadKDString("点击【确认更新许可】，系统将按照设备接入先后顺序，时间倒叙解绑","MachineLicensePlugin_15","imc-bds-formplugin"), MessageBoxOptions.YesNo,
                        ConfirmTypes.Save, new ConfirmCallBackListener("uploadLicenseConfirm", this), btnName, license);
            }

        } catch (IOException e) {
            // IOExceptions from opening or reading the stream are logged at info level and shown
            // as an import error; the stream is closed by try-with-resources in every case.
            logger.info("许可文件导入失败", e);
            this.getView().showErrorNotification(ResManager.loadKDString("许可文件导入失败,请导入正确的许可文件","MachineLicensePlugin_16","imc-bds-formplugin"));
        }
    }

    /**
     * Like alloLicense and delMachine, it checks the selection first, so an empty selection makes
     * no MachineLicenseUtil call.
     */
    private void unlinkLicense() {
        List<Long> selectMachine = getSelectMachine();
        if (selectMachine.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("解绑许可失败,请勾选需要操作的设备编号","MachineLicensePlugin_18","imc-bds-formplugin"));
            return;
        }
        MachineLicenseUtil.unlinkAccess(selectMachine);
        this.getView().showSuccessNotification(ResManager.loadKDString("解绑许可成功","MachineLicensePlugin_19","imc-bds-formplugin"));
    }

    /**
     * Passes the selected machine ids to allocateAccess and reports success whenever the call
     * returns without throwing.
     */
    private void alloLicense() {
        List<Long> selectMachine = getSelectMachine();
        if (selectMachine.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("分配许可失败,请勾选需要操作的设备编号","MachineLicensePlugin_20","imc-bds-formplugin"));
            return;
        }
        MachineLicenseUtil.allocateAccess(selectMachine);
        this.getView().showSuccessNotification(ResManager.loadKDString("分配许可成功","MachineLicensePlugin_21","imc-bds-formplugin"));
    }

    /**
     * Deletes the selected machines through delAccessMachine; the list is refreshed afterwards by
     * click().
     */
    private void delMachine() {
        List<Long> selectMachine = getSelectMachine();
        if (selectMachine.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("删除设备失败,请勾选需要操作的设备编号","MachineLicensePlugin_22","imc-bds-formplugin"));
            return;
        }
        MachineLicenseUtil.delAccessMachine(selectMachine);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除设备成功","MachineLicensePlugin_23","imc-bds-formplugin"));
    }

    private void addMachine(EventObject evt) {
        // Opens the edit dialog with action id addMachine, which closedCallBack matches when the
        // dialog closes.
        ViewUtil.openDialog(this, null, "bds_access_machine_edit", "addMachine");
    }

    /**
     * Refreshes the form, then optionally clears the list selection, then refreshes the list's own
     * view so rows changed by the action are reloaded.
     */
    private void freshView(boolean cleanSelect) {
        this.getView().invokeOperation("refresh");
        BillList billlistap = getControl("billlistap");
        if (cleanSelect) {
            billlistap.clearSelection();
        }
        billlistap.getView().invokeOperation("refresh");
    }

    /**
     * Public and static so the same localized label can serve both confirm dialogs in
     * uploadLicense.
     */
    public static String confirmUpdateLicenseTip() {
        return ResManager.loadKDString("确认更新许可","MachineLicensePlugin_10","imc-bds-formplugin");
    }

    public static String cancelTip() {
        return ResManager.loadKDString("取消","MachineLicensePlugin_11","imc-bds-formplugin");
    }
}
