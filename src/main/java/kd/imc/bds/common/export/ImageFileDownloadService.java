/*
 * Builds a zip of image files, one folder per image number, and stores it through
 * DownloadService.upload. A file that cannot be read is logged, named in the failure detail and
 * left out, and the other files are still zipped. A write failure on the zip aborts with {"",
 * message}.
 */
package kd.imc.bds.common.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.FileUtils;

/**
 * 影像文件下载：文件从文件服务读出，同一影像编号下重名的文件名前加序号
 */
public class ImageFileDownloadService implements IImageFileDownloadService {
    private static final Log LOGGER = LogFactory.getLog(ImageFileDownloadService.class);
    private final boolean fullUrl;

    /**
     * fullUrl: the zip's address is its full download address, for callers outside this system.
     */
    public ImageFileDownloadService(boolean fullUrl) {
        this.fullUrl = fullUrl;
    }

    @Override
    public String[] downloadScanFile(JSONArray files, String name) {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        List<String> failed = new ArrayList<>();
        // Holds the entry names already written; a zip cannot take two entries with the same name.
        // At the end, an empty set means no file was zipped.
        Set<String> entries = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (int i = 0; i < files.size(); i++) {
                JSONObject file = files.getJSONObject(i);
                byte[] bytes;
                try {
                    bytes = FileUtils.getAttachBytes(file.getString("url"));
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("影像文件读取失败：" + file, e);
                    failed.add(file.getString("fileName"));
                    continue;
                }
                String entry = file.getString("imageNo") + "/" + file.getString("fileName");
                // A taken name gets a numeric prefix, trying 1, 2 and so on until one is free: a
                // second a.pdf under 001 becomes 001/1_a.pdf and a third becomes 001/2_a.pdf.
                for (int n = 1; !entries.add(entry); n++) {
                    entry = file.getString("imageNo") + "/" + n + "_" + file.getString("fileName");
                }
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(bytes);
                zip.closeEntry();
            }
        } catch (IOException e) {
            LOGGER.error("影像文件压缩失败", e);
            return new String[]{"", e.getMessage()};
        }
        String failDetail = failed.isEmpty() ? "" : ResManager.loadKDString("以下文件读取失败：%1$s", "ImageFileDownloadService_1",
                "imc-bds-formplugin", String.join("，", failed));
        // When nothing was zipped, the failure detail is still given, next to the empty URL.
        return entries.isEmpty() ? new String[]{"", failDetail} : new String[]{DownloadService.upload(name + ".zip", zipBytes.toByteArray(), fullUrl), failDetail};
    }
}
