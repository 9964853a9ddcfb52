package kd.bos.form.control;

import kd.bos.host.HostView;

/**
 * Stand-in for the platform's image control: its picture URL and visibility are kept in the view's
 * control state.
 */
public class Image extends Control {
    public void setUrl(String url) {
        ((HostView) getView()).setControlState(getKey(), "url", url);
    }

    public void setInvisible(boolean invisible) {
        ((HostView) getView()).setControlState(getKey(), "visible", !invisible);
    }
}
