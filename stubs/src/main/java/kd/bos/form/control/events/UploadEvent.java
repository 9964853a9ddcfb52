package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's upload event: the URLs of the uploaded files, and the key of the toolbar
 * item they were uploaded on.
 */
public class UploadEvent extends EventObject {
    private final Object[] urls;
    private String callbackKey;
    private boolean cancel;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /**
     * An upload through a toolbar item: the item key is the callback key.
     */
    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        this(source, urls);
        this.callbackKey = callbackKey;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object[] getUrls() {
        return urls;
    }
}
