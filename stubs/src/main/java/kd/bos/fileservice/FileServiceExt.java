package kd.bos.fileservice;

/**
 * Stand-in for the platform's file service extension: the real path of a file given by its stored
 * address, which may be a download address of this host (…download.do?path=/x) or the path itself.
 */
public class FileServiceExt {
    public String getRealPath(String url) {
        int at = url == null ? -1 : url.indexOf("path=");
        return at < 0 ? url : url.substring(at + "path=".length());
    }
}
