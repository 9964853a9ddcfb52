package kd.bos.url;

/**
 * Stand-in for the platform's URL service: the address of this host's web context (system property
 * bds.domain, by default http://localhost:8080/ierp) and the download address of a file-service file.
 */
public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("bds.domain", "http://localhost:8080/ierp");
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
