package kd.bos.list.events;

import java.util.EventObject;

/**
 * Stand-in for the platform's event of a click on a list row; its source is the list control.
 */
public class ListRowClickEvent extends EventObject {
    public ListRowClickEvent(Object source) {
        super(source);
    }
}
