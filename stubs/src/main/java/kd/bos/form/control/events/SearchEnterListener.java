package kd.bos.form.control.events;

/**
 * Stand-in for the platform's search box listener.
 */
public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
