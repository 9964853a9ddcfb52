package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.HostView;

/**
 * Stand-in for the platform's toolbar: its items are clicked (item clicks; its item click listeners are
 * the view's) and may take uploads, whose event names the item as callback key.
 */
public class Toolbar extends Button {
    public void addItemClickListener(ItemClickListener listener) {
        ((HostView) getView()).addItemClickListener(getKey(), listener);
    }
}
