package kd.bos.url;

/**
 * Stand-in for the platform's URL service: the address of this host's web context (system property
 * bds.domain, by default http://localhost:8080/ierp), the download address of a file-service file and
 * the address under which the web client previews an attachment of the file service.
 */
public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("bds.domain", "http://localhost:8080/ierp");
    }

    /**
     * The address of this host's mobile web context (system property bds.mobile.domain, by default the
     * web context's).
     */
    public static String getMobileDomainContextUrl() {
        return System.getProperty("bds.mobile.domain", getDomainContextUrl());
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }
}
