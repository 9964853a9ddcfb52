package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostView;

/**
 * Stand-in for the platform's card entry: an entry grid whose rows show or hide their own controls.
 */
public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            ((HostView) getView()).setControlState(key + "[" + row + "]", "visible", visible);
        }
    }
}
