package kd.bos.cache;

/**
 * Stand-in for the platform's cache factory: its temp-file cache keeps files in the attachment file
 * service (one folder on this machine) and gives URLs that the same service reads back; its shared
 * cache keeps entries in a file of that folder.
 */
public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();
    private static final SharedCache SHARED = new SharedCache();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public SharedCache getSharedCache() {
        return SHARED;
    }
}
