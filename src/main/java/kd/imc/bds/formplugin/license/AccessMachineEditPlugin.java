/*
 * Registers an access machine from the site name and machine code typed on the form, optionally
 * allocates access to it, then hands a result map back to the parent view and closes. Both buttons
 * share one click handler, which passes an allocate flag of false or true to the save routine
 * depending on the control key.
 */
package kd.imc.bds.formplugin.license;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.utils.license.MachineLicenseUtil;

/**
 * 影像设备注册
 */
public class AccessMachineEditPlugin extends LicenseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        Button saveAndAllocate = getControl("save_and_allocate");
        saveAndAllocate.addClickListener(this);

        Button save = getControl("save");
        save.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("save".equals(key)) {
            saveAccessMachine(false);
        } else if ("save_and_allocate".equals(key)) {
            saveAccessMachine(true);
        }
    }

    private void saveAccessMachine(boolean allocate) {

        Map<String, Object> retMap = new HashMap<>();

        String sitName = (String) getModel().getValue("sit_name");
        // A blank required field throws before anything is saved, so no record is written and the
        // form stays open.
        if (StringUtils.isEmpty(sitName)) {
            throw new KDBizException("添加设备失败，必填字段为空");
        }

        String machineCode = (String) getModel().getValue("machine_code");
        if (StringUtils.isEmpty(machineCode)) {
            throw new KDBizException("添加设备失败，必填字段为空");
        }

        // Computed before saving, because afterwards the lookup by machine code would always find
        // the record just saved.
        boolean isNew = MachineLicenseUtil.queryAccessMachine(null, machineCode, null).isEmpty();

        long bdsApplyId = MachineLicenseUtil.saveAccessMachine(null, machineCode, sitName, null);
        if (allocate) {
            try {
                MachineLicenseUtil.allocateAccess(Collections.singletonList(bdsApplyId));
            } catch (KDBizException e) {
                retMap.put("eMsg", e.getMessage());
            }
        }

        retMap.put("status", "success");
        retMap.put("isNew", isNew);
        this.getView().returnDataToParent(retMap);
        this.getView().close();
    }
}
