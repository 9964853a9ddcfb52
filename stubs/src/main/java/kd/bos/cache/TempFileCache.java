package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

/**
 * Stand-in for the platform's temp-file cache: a file is kept in the attachment file service (the
 * timeout is not enforced here) and read back through its download address.
 */
public class TempFileCache {
    /**
     * Keeps the stream under the name and gives its full download address.
     */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String path = FileServiceFactory.getAttachmentFileService().upload("temp/" + System.nanoTime() + "/" + name, in);
        return UrlService.getAttachmentFullUrl(path);
    }
}
