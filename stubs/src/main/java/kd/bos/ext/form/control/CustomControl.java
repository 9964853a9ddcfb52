package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.host.HostView;

/**
 * Stand-in for the platform's custom (front-end) control: the data sent to it is kept in the view's
 * control state.
 */
public class CustomControl extends Control {
    public void setData(Object data) {
        ((HostView) getView()).setControlState(getKey(), "data", data);
    }
}
