package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.HostView;

/**
 * Stand-in for the platform's field editor: whether the field must be filled is kept in the view's
 * control state ("mustInput").
 */
public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((HostView) getView()).setControlState(getKey(), "mustInput", mustInput);
    }
}
