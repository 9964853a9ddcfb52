package kd.bos.form.control.events;

/**
 * Stand-in for the platform's tab listener.
 */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
