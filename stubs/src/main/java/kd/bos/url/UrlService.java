package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stand-in for the platform's URL service: the address under which the web client previews an
 * attachment of the file service.
 */
public class UrlService {
    public static String getAttachmentPreviewUrl(String path) {
        try {
            return "/attachment/preview.do?path=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
