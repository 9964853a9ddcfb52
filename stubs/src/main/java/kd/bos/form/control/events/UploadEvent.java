package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's upload event: the URLs of the uploaded files, and the key of the toolbar
 * item they were uploaded on.
 */
public class UploadEvent extends EventObject {
    private final Object[] urls;
    private String callbackKey;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        this(source, urls);
        this.callbackKey = callbackKey;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }
}
