/*
 * Checks the licence import page, starting from an empty store with no cached licence or config.
 * On open the page shows this machine's feature code, with the failure panel visible and the
 * success panel hidden. Uploading a file that is not a signed licence reports that the file cannot
 * be parsed. After that refusal, config, cache and the parameter table all stay empty.
 */
package kd.imc.bds.formplugin.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.license.MachineLicenseUtil;

public class LicenseImportPluginTest {
    private HostView view;

    @Before
    public void openPage() {
        DataStore.clear();
        CacheHelper.remove("bds_license");
        ImcConfigUtil.removeCache("bds_config");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bds_license_import");
        view = new HostView(parameter, null);
        // Opened after the clearing, so each test sees the page state from a blank store.
        view.open();
    }

    @Test
    public void openShowsFeatureCodeAndFailPanel() {
        assertEquals(MachineLicenseUtil.machineCode(), view.getModel().getValue("feature_code"));
        assertEquals(Boolean.TRUE, view.getControlState("fail_flex", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("success_flex", "visible"));
    }

    @Test
    public void refusedLicenceFileIsNotStored() {
        // Plain text uploaded as the licence file, so parsing has to fail.
        String url = FileServiceFactory.getAttachmentFileService().upload("upload/license.lic",
                new ByteArrayInputStream("not a signed licence".getBytes(StandardCharsets.UTF_8)));
        view.upload("import", url);
        assertTrue(view.hasRecord("exception", "许可文件导入失败,无法解析许可文件"));
        assertNull(ImcConfigUtil.getBdsConfigValue("sys_license"));
        assertNull(CacheHelper.get("bds_license"));
        assertTrue(DataStore.rows("invsm_param_configuration").isEmpty());
    }
}
