/*
 * Merges image files into PDFs and stores the results in the attachment file service. For each
 * image row it picks the first of pdfurl, downloadUrl and snapshotUrl whose file type is pdf or an
 * image. It appends the pages of a pdf, and turns each picture into one page the size of the
 * picture. mergeToPdfAndUpload uploads one merged pdf, while groupMergePdfAndZipAndUpload zips one
 * pdf per group. Both give {url, detail}: the url is empty, with a message, when nothing merged or
 * an IOException occurred. Otherwise upload makes the url either the storage path or a full
 * download address, depending on fullUrl.
 */
package kd.imc.bds.common.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.UrlServiceUtils;

/**
 * 影像合并导出：每张影像取其 pdf（pdfurl、原文件）或图片（原文件、快照），pdf 的页和图片（一页一张）依次并入
 */
public class DownloadService implements IDownloadService {
    private static final Log LOGGER = LogFactory.getLog(DownloadService.class);
    /**
     * Tried in this order for each image: a row whose pdfurl is a pdf and whose downloadUrl is a
     * jpg is merged from the pdf.
     */
    private static final String[] URL_KEYS = {"pdfurl", "downloadUrl", "snapshotUrl"};
    private final boolean fullUrl;

    /**
     * fullUrl: the file's address is its full download address, for callers outside this system.
     */
    public DownloadService(boolean fullUrl) {
        this.fullUrl = fullUrl;
    }

    @Override
    public String[] mergeToPdfAndUpload(JSONArray images, String fileName) {
        try {
            byte[] pdf = mergePdf(images);
            // mergePdf gives null when no row added a page, so the caller gets an empty URL and a
            // message rather than an empty pdf.
            return pdf == null ? nothingToMerge() : new String[]{upload(fileName, pdf, fullUrl), ""};
        } catch (IOException e) {
            LOGGER.error("影像合并pdf失败", e);
            return new String[]{"", e.getMessage()};
        }
    }

    @Override
    public String[] groupMergePdfAndZipAndUpload(Map<String, ?> groups, String zipName) {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        int entries = 0;
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (Map.Entry<String, ?> group : groups.entrySet()) {
                // Each group value is cast to a JSONArray of image rows.
                byte[] pdf = mergePdf((JSONArray) group.getValue());
                if (pdf != null) {
                    // The entry is named after the group key plus .pdf; a group with nothing
                    // mergeable gets no entry and is not counted.
                    zip.putNextEntry(new ZipEntry(group.getKey() + ".pdf"));
                    zip.write(pdf);
                    zip.closeEntry();
                    entries++;
                }
            }
        } catch (IOException e) {
            LOGGER.error("影像合并压缩失败", e);
            return new String[]{"", e.getMessage()};
        }
        // Try-with-resources has already closed the zip here, so toByteArray includes the zip's
        // central directory.
        return entries == 0 ? nothingToMerge() : new String[]{upload(zipName, zipBytes.toByteArray(), fullUrl), ""};
    }

    private static String[] nothingToMerge() {
        return new String[]{"", ResManager.loadKDString("没有可合并为pdf的影像文件", "DownloadService_1", "imc-bds-formplugin")};
    }

    /**
     * Stores the export file; gives its full download address (fullUrl) or the file service's.
     */
    static String upload(String name, byte[] bytes, boolean fullUrl) {
        // The nanoTime segment gives exports of the same name separate paths.
        String url = FileServiceFactory.getAttachmentFileService().upload("export/" + System.nanoTime() + "/" + name,
                new ByteArrayInputStream(bytes));
        return fullUrl ? UrlServiceUtils.getDownloadUrl(url) : url;
    }

    /**
     * The pdf of the images that have a pdf or a picture, in their order; null when none has.
     */
    private static byte[] mergePdf(JSONArray images) throws IOException {
        // Appended pdfs stay open until target is saved, because PDFBox reads their pages at save
        // time; the finally block closes them afterwards, even after a failure.
        List<PDDocument> sources = new ArrayList<>();
        try (PDDocument target = new PDDocument()) {
            PDFMergerUtility merger = new PDFMergerUtility();
            for (int i = 0; i < images.size(); i++) {
                String url = mergeableUrl(images.getJSONObject(i));
                if (url == null) {
                    continue;
                }
                byte[] bytes = FileUtils.getAttachBytes(url);
                if ("pdf".equals(FileUtils.getFileType(url))) {
                    PDDocument source = Loader.loadPDF(bytes);
                    sources.add(source);
                    merger.appendDocument(target, source);
                } else {
                    PDImageXObject image = PDImageXObject.createFromByteArray(target, bytes, url);
                    // The page is exactly the image's width and height and the image is drawn at
                    // the origin at its own size, so one picture fills one page.
                    PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                    target.addPage(page);
                    try (PDPageContentStream content = new PDPageContentStream(target, page)) {
                        content.drawImage(image, 0, 0);
                    }
                }
            }
            // No pages means no row had a usable pdf or picture.
            if (target.getNumberOfPages() == 0) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            target.save(out);
            return out.toByteArray();
        } finally {
            for (PDDocument source : sources) {
                source.close();
            }
        }
    }

    private static String mergeableUrl(JSONObject image) {
        for (String key : URL_KEYS) {
            String url = image.getString(key);
            String type = FileUtils.getFileType(url);
            // Missing or empty values and other file types fall through to the next key; if no key
            // qualifies, the row is skipped.
            if (url != null && !url.isEmpty() && ("pdf".equals(type) || FileContant.isImage(type))) {
                return url;
            }
        }
        return null;
    }
}
