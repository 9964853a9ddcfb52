package kd.bos.form.control.events;

/**
 * Stand-in for the platform's entry row click listener.
 */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
