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

    /**
     * Selects the card of the row, as a click on it shows it selected (no row click is fired).
     */
    public void selectCard(int row) {
        selectRows(row);
    }

    /**
     * Sends the entry's rows to the page again: nothing to do on this host, whose view reads the model.
     */
    public void refreshData() {
    }

    /**
     * The key of the entry the cards show: the control's own key.
     */
    public String getEntryKey() {
        return getKey();
    }
}
