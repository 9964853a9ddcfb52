package kd.bos.form.control.events;

/**
 * Stand-in for the platform's toolbar item click listener: beforeItemClick (which may cancel), then itemClick.
 */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
