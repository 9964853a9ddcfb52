package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.host.HostView;

/**
 * Stand-in for the platform's text field control: its caption is kept in the view's control state.
 */
public class TextEdit extends Control {
    public void setCaption(LocaleString caption) {
        ((HostView) getView()).setControlState(getKey(), "caption", caption.getLocaleValue());
    }
}
