package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.HostView;

/**
 * Stand-in for the platform's toolbar: its item click listeners are the view's.
 */
public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        ((HostView) getView()).addItemClickListener(getKey(), listener);
    }
}
