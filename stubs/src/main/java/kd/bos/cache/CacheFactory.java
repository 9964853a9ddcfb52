package kd.bos.cache;

import java.io.ByteArrayInputStream;

import kd.bos.fileservice.FileServiceFactory;

/**
 * Stand-in for the platform's cache factory: its temp-file cache keeps files in the attachment file
 * service (one folder on this machine) and gives URLs that the same service reads back.
 */
public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    /**
     * The temp-file cache.
     */
    public static class TempFileCache {
        /**
         * Keeps the bytes under the name and gives their URL (the timeout is not enforced here).
         */
        public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
            return FileServiceFactory.getAttachmentFileService().upload("temp/" + System.nanoTime() + "/" + name,
                    new ByteArrayInputStream(data));
        }
    }
}
