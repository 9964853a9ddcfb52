package kd.imc.bds.common.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.UrlServiceUtils;

/**
 * 影像文件打包下载：文件放在 zip 中其影像编号的目录下（重名的加序号），zip 存入文件服务
 */
public class ImageFileDownloadService implements IImageFileDownloadService {
    private static final Log LOGGER = LogFactory.getLog(ImageFileDownloadService.class);
    private final boolean fullUrl;

    public ImageFileDownloadService(boolean fullUrl) {
        this.fullUrl = fullUrl;
    }

    @Override
    public String[] downloadScanFile(JSONArray files, String name) {
        if (files == null || files.isEmpty()) {
            return new String[]{"", ResManager.loadKDString("没有可下载的影像文件", "ImageFileDownloadService_1", "imc-bds-formplugin")};
        }
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        Set<String> entries = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (int i = 0; i < files.size(); i++) {
                JSONObject file = files.getJSONObject(i);
                String entry = file.getString("imageNo") + "/" + file.getString("fileName");
                for (int n = 1; !entries.add(entry); n++) {
                    entry = file.getString("imageNo") + "/" + n + "_" + file.getString("fileName");
                }
                zip.putNextEntry(new ZipEntry(entry));
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("url"))) {
                    zip.write(FileUtils.getByte(in));
                }
                zip.closeEntry();
            }
        } catch (IOException | IllegalStateException e) {
            LOGGER.error("影像打包失败", e);
            return new String[]{"", e.getMessage()};
        }
        String url = FileServiceFactory.getAttachmentFileService().upload("export/" + System.nanoTime() + "/" + name + ".zip",
                new ByteArrayInputStream(zipBytes.toByteArray()));
        return new String[]{fullUrl ? UrlServiceUtils.getDownloadUrl(url) : url, ""};
    }
}
