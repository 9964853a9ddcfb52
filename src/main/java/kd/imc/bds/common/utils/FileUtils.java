package kd.imc.bds.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件工具
 */
public class FileUtils {
    /**
     * All bytes of the stream; null for a null stream.
     */
    public static byte[] getByte(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The extension of a file name or URL, without the dot; "" when it has none.
     */
    public static String getFileType(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The content of an attachment of the attachment file service.
     */
    public static InputStream getAttachStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    /**
     * Removes an uploaded attachment from the attachment file service.
     */
    public static void deleteAttach(String url) {
        FileServiceFactory.getAttachmentFileService().delete(url);
    }
}
