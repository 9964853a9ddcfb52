package kd.bos.form.events;

/**
 * Stand-in for the platform's listener of hyperlink fields in entry rows.
 */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
