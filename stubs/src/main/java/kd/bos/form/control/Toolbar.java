package kd.bos.form.control;

/**
 * Stand-in for the platform's toolbar: its items are clicked (item clicks) and may take uploads, whose
 * event names the item as callback key.
 */
public class Toolbar extends Button {
    /**
     * A plug-in listens to the toolbar's items: the host tells each of the page's plug-ins of an item
     * click once, registered or not.
     */
    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
    }
}
