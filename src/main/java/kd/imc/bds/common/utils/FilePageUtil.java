/*
 * Gives a file's lower-case extension and page count, loading the bytes only for a PDF; any other
 * file counts as one page.
 */
package kd.imc.bds.common.utils;

import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 文件页数工具
 */
public class FilePageUtil {
    /**
     * 附件的类型（后缀，小写）与页数：PDF 按页数计，其他文件（图片）为一页
     */
    public static Pair<String, Integer> getFilePageForUrl(String url) {
        String ext = FileUtils.getFileType(url);
        // An address without an extension gives "" here and so counts as one page.
        if (!"pdf".equals(ext)) {
            return Pair.of(ext, 1);
        }
        try (PDDocument pdf = Loader.loadPDF(FileUtils.getAttachBytes(url))) {
            return Pair.of(ext, pdf.getNumberOfPages());
        } catch (IOException e) {
            throw new IllegalStateException("读取PDF页数失败：" + url, e);
        }
    }
}
