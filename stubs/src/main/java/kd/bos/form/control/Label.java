package kd.bos.form.control;

import kd.bos.host.HostView;

/**
 * Stand-in for the platform's label: its text is kept in the view's control state.
 */
public class Label extends Control {
    public void setText(String text) {
        ((HostView) getView()).setControlState(getKey(), "text", text);
    }

    public void setUrl(String url) {
        ((HostView) getView()).setControlState(getKey(), "url", url);
    }

    public void setInvisible(boolean invisible) {
        ((HostView) getView()).setControlState(getKey(), "visible", !invisible);
    }
}
