/*
 * Checks the machine licence page against two seeded access devices: M-11 is allocated and M-12 is
 * not. The page shows the machine code and the used count, and new devices are added through an
 * edit dialog opened by the add button. No licence is held, so allocating a device fails, while
 * adding, unlinking and deleting succeed. A refused licence upload stores nothing, and each action
 * clicked with no device selected is refused with its own message.
 */
package kd.imc.bds.formplugin.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.license.MachineLicenseUtil;

public class MachineLicensePluginTest {
    private HostView view;

    @Before
    public void openPage() {
        DataStore.clear();
        ImcConfigUtil.removeCache("bds_config");
        // One device is allocated and one is not, so the page's used count reads 1.
        DataStore.loadSeed("{\"bds_access_machine\": ["
                + "{\"id\": 11, \"machine_code\": \"M-11\", \"site_name\": \"一楼\", \"allocate_status\": \"1\"},"
                + "{\"id\": 12, \"machine_code\": \"M-12\", \"site_name\": \"二楼\", \"allocate_status\": \"0\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bds_machine_license");
        view = new HostView(parameter, null);
        view.open();
    }

    /**
     * Clicks add, checks that the last form shown is the device edit dialog, and returns that
     * dialog as a child view for the caller to fill and save.
     */
    private HostView openDeviceDialog() {
        view.click("add");
        assertEquals("bds_access_machine_edit", Pages.lastShown(view).getFormId());
        return Pages.child(view);
    }

    /**
     * Returns the first stored device with the given machine code; if there is none, get(0) throws
     * and the test fails.
     */
    private DynamicObject device(String machineCode) {
        return MachineLicenseUtil.queryAccessMachine(null, machineCode, null).get(0);
    }

    @Test
    public void openShowsMachineCodeAndAllocatedCount() {
        assertEquals("特征码：" + MachineLicenseUtil.machineCode(), view.getControlState("labelap10", "text"));
        assertEquals("已使用数量：1", view.getControlState("labelap3", "text"));
    }

    @Test
    public void devicesAddedThroughTheDialog() {
        HostView dialog = openDeviceDialog();
        dialog.setValue("sit_name", "三楼");
        dialog.setValue("machine_code", "M-13");
        dialog.click("save");
        assertTrue(dialog.isClosed());
        assertTrue(view.hasRecord("success", "添加设备成功"));
        // A plain save stores the new device unallocated.
        assertEquals("0", device("M-13").getString("allocate_status"));

        dialog = openDeviceDialog();
        dialog.setValue("sit_name", "四楼");
        dialog.setValue("machine_code", "M-14");
        // Saving and allocating still stores the device but reports that allocation failed.
        dialog.click("save_and_allocate");
        // No licence is held, so no seat is free: the device is stored, not allocated.
        assertEquals("0", device("M-14").getString("allocate_status"));
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("tip: 添加设备成功;分配许可失败,许可数量不足")));
    }

    @Test
    public void refusedLicenceUploadIsShownAndNotStored() {
        // Puts a file at the upload path before the page is handed that path.
        Pages.storeFiles("upload/machine.lic");
        view.upload("upload_license", "upload/machine.lic");
        assertTrue(view.hasRecord("exception", "许可文件导入失败,无法解析许可文件"));
        assertTrue(view.getShownForms().isEmpty());
        assertNull(ImcConfigUtil.getBdsConfigValue("machine_license"));
        assertTrue(DataStore.rows("invsm_param_configuration").isEmpty());
    }

    @Test
    public void blankRequiredFieldAddsNoDevice() {
        HostView dialog = openDeviceDialog();
        dialog.setValue("machine_code", "M-15");
        dialog.click("save");
        assertTrue(dialog.hasRecord("exception", "添加设备失败，必填字段为空"));
        assertTrue(MachineLicenseUtil.queryAccessMachine(null, "M-15", null).isEmpty());
    }

    @Test
    public void selectedDevicesAreUnlinkedAllocatedAndDeleted() {
        // Unlinking M-11 sets its status from 1 to 0.
        view.select(11L);
        view.click("unlink");
        assertTrue(view.hasRecord("success", "解绑许可成功"));
        assertEquals("0", device("M-11").getString("allocate_status"));

        view.select(12L);
        // No licence is held, so allocating M-12 fails and its status stays 0.
        view.click("allocate");
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("exception: 分配许可失败,许可数量不足")));
        assertEquals("0", device("M-12").getString("allocate_status"));

        // Deleting both selected devices empties the device table.
        view.select(11L, 12L);
        view.click("del");
        assertTrue(view.hasRecord("success", "删除设备成功"));
        assertTrue(DataStore.rows("bds_access_machine").isEmpty());
    }

    @Test
    public void actionsWithoutSelectionAreRefused() {
        // Each action is clicked with nothing selected; each logs its own refusal and no device is
        // removed.
        for (String key : new String[]{"del", "allocate", "unlink"}) {
            view.click(key);
        }
        List<String> records = view.getRecords();
        assertTrue(records.contains("error: 删除设备失败,请勾选需要操作的设备编号"));
        assertTrue(records.contains("error: 分配许可失败,请勾选需要操作的设备编号"));
        assertTrue(records.contains("error: 解绑许可失败,请勾选需要操作的设备编号"));
        assertEquals(2, DataStore.rows("bds_access_machine").size());
    }
}
