package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's click listener: beforeClick (which may cancel), then click.
 */
public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
