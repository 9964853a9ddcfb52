package kd.imc.bds.common.open.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.url.UrlService;

/**
 * 开放接口返回的页面地址
 */
public class UrlUtils {
    /**
     * The address of a page of this host (path ending in its event code parameter) for the event code.
     */
    public static String getRealUrl(String eventCode, String path) {
        return UrlService.getDomainContextUrl() + path + eventCode;
    }

    /**
     * The address that signs the user in and then opens the address given.
     */
    public static String getLoginUrl(String url) {
        try {
            return UrlService.getDomainContextUrl() + "/login.html?redirect=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
