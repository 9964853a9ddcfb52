/*
 * Shows whether a valid license is in place when the form opens, and lets the user upload a
 * license file. On open, the local machine code is written into two fields, then either
 * success_flex or fail_flex is shown. A platform license check wins outright; otherwise the stored
 * sys_license config text is parsed and must have a non-zero resource, both start and end dates,
 * and not be past the day after end. Uploads go through the same resource and date checks, then
 * store the raw text in config, cache the parsed JSON and invoke refresh.
 */
package kd.imc.bds.formplugin.license;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.license.LicenseService;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.license.MachineLicenseUtil;

/**
 * 许可文件导入
 */
public class LicenseImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(LicenseImportPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The import and reimport buttons both feed afterUpload, so they run the same validation.
        Button upload = getControl("import");
        upload.addUploadListener(this);
        Button upload2 = getControl("reimport");
        upload2.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String localLicenseStr = ImcConfigUtil.getBdsConfigValue("sys_license");
        String machineCode = MachineLicenseUtil.machineCode();
        this.getModel().setValue("feature_code", machineCode);
        this.getModel().setValue("feature_code1", machineCode);

        //检查星瀚影像和BDS许可
        if (LicenseService.hasCosmicBdsLicense()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"success_flex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fail_flex"});
            // The expiry for the fixed id is formatted when present, otherwise a dash placeholder
            // is shown, and the suffix is appended in both cases.
            this.getModel().setValue("end_date",
                    Optional.ofNullable(LicenseService.getCosmicLicenseExpire(Long.valueOf(2286263435035459584L)))
                            .map(DateUtils::format)
                            .orElse("————") + "（mc许可）");
            return;
        }

        if (StringUtils.isEmpty(localLicenseStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"success_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fail_flex"});
            return;
        }

        JSONObject licenseInfo = null;
        // Parse errors are swallowed and treated like an empty result, so a corrupt stored string
        // only shows the fail panel.
        try {
            licenseInfo = MachineLicenseUtil.getLicenseDetail(localLicenseStr, true);
        } catch (Exception ex) {
            // ignore
        }
        if (licenseInfo == null || licenseInfo.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"success_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fail_flex"});
            return;
        }

        String resource = licenseInfo.getString("resource");
        // A missing resource or "0" counts as invalid, the same as an unparsable license.
        if (StringUtils.isEmpty(resource) || "0".equals(resource)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"success_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fail_flex"});
            return ;
        }


        Date start = licenseInfo.getDate("start");
        Date end = licenseInfo.getDate("end");

        // Comparing against end plus one day keeps the license valid for one more day: if end is
        // midnight of its last day, it fails only after the following midnight.
        if (start == null || end == null || new Date().after(DateUtils.addDay(end, 1))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"success_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fail_flex"});
            return;
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"fail_flex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"success_flex"});
        this.getModel().setValue("end_date", DateUtils.format(licenseInfo.getDate("end")));

    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        // Only the first uploaded URL is read, and try-with-resources closes the stream on every
        // return path.
        try (InputStream input = fileService.getInputStream(urls[0].toString())) {
            String license = new String(Objects.requireNonNull(FileUtils.getByte(input)), StandardCharsets.UTF_8);
            JSONObject licenseInfo = MachineLicenseUtil.getLicenseDetail(license);
            // The uploaded attachment is deleted once parsed, before any check, so rejected files
            // are not kept either.
            FileUtils.deleteAttach(urls[0].toString());
            if (licenseInfo == null || license.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("许可文件导入失败,无法解析许可文件", "LicenseImportPlugin_1", "imc-bds-formplugin", new Object[0]));
                return;
            }

            String resource = licenseInfo.getString("resource");
            if (StringUtils.isEmpty(resource) || "0".equals(resource)) {
                this.getView().showErrorNotification(ResManager.loadKDString("许可文件导入失败,请导入影像系统许可", "LicenseImportPlugin_2", "imc-bds-formplugin", new Object[0]));
                return;
            }

            Date start = licenseInfo.getDate("start");
            Date end = licenseInfo.getDate("end");
            if (start == null || end == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("许可文件导入失败,许可无有效期", "LicenseImportPlugin_3", "imc-bds-formplugin", new Object[0]));
                return;
            }
            // Applies the same one-day grace rule as the check on open.
            if (DateUtils.addDay(end, 1).before(new Date())) {
                this.getView().showErrorNotification(ResManager.loadKDString("许可文件导入失败,许可已过有效期", "LicenseImportPlugin_4", "imc-bds-formplugin", new Object[0]));
                return;
            }

            // Config is written first so the license survives once the cache entry, set with a
            // timeout of 24 * 3600 = 86400, runs out.
            ImcConfigUtil.setNewBdsConfig("sys_license", license);
            CacheHelper.put("bds_license", licenseInfo.toJSONString(), 24 * 3600);

        } catch (IOException ex) {
            logger.info("许可文件导入失败", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("许可文件导入失败,请导入正确的许可文件", "LicenseImportPlugin_5", "imc-bds-formplugin", new Object[0]));
            return;
        }

        // Reached only when every check passed, because each failure branch returns early.
        this.getView().showSuccessNotification(ResManager.loadKDString("许可文件更新成功", "LicenseImportPlugin_6", "imc-bds-formplugin", new Object[0]));
        this.getView().invokeOperation("refresh");
    }
}
