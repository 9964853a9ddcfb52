package kd.imc.bds.common.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件上传工具
 */
public class FileUploadUtils {
    /**
     * 影像文件在附件服务中的存放目录：bds/来源/日期/，如 bds/DKWS/20260105/
     */
    public static String getBdsFileDir(String sub) {
        return "bds/" + sub + "/" + DateUtils.format(new Date(), "yyyyMMdd") + "/";
    }

    /**
     * Stores the base64 content as the file of the name at the path of the attachment file service; gives
     * its URL.
     */
    public static String uploadBase64(String storePath, String fileName, String base64) {
        return uploadBytes(storePath, fileName, Base64.getMimeDecoder().decode(base64));
    }

    /**
     * Stores the content as the file of the name at the path of the attachment file service; gives its URL.
     */
    public static String uploadBytes(String storePath, String fileName, byte[] content) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, storePath, new ByteArrayInputStream(content)));
    }

    /**
     * Renders the first page of the PDF attachment as a JPG stored at the path; gives its URL.
     */
    public static String pdf2imageAndUpload(String pdfUrl, String imageName, String storePath) {
        try (PDDocument pdf = Loader.loadPDF(FileUtils.getAttachBytes(pdfUrl))) {
            BufferedImage page = new PDFRenderer(pdf).renderImageWithDPI(0, 144);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(page, "jpg", out);
            return uploadBytes(storePath, imageName, out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("PDF转图片失败：" + pdfUrl, e);
        }
    }
}
