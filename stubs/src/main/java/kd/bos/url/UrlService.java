package kd.bos.url;

/**
 * Stand-in for the platform's URL service: the address of the web application (system property
 * bds.domain).
 */
public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("bds.domain", "http://127.0.0.1:8080/ierp");
    }
}
