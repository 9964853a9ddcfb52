package kd.bos.list.events;

/**
 * Stand-in for the platform's listener of a click on a list row.
 */
public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent evt);
}
