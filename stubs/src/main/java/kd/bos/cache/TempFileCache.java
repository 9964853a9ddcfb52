package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

/**
 * Stand-in for the platform's temp-file cache: a file is kept in the attachment file service (the
 * timeout is not enforced here) and read back through its address.
 */
public class TempFileCache {
    /**
     * Keeps the bytes under the name and gives their URL (the file service path).
     */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return save(name, new ByteArrayInputStream(data));
    }

    /**
     * Keeps the stream under the name and gives its full download address.
     */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        return UrlService.getAttachmentFullUrl(save(name, in));
    }

    private String save(String name, InputStream in) {
        return FileServiceFactory.getAttachmentFileService().upload("temp/" + System.nanoTime() + "/" + name, in);
    }
}
