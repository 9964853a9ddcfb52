package kd.bos.form.field.events;

/**
 * Stand-in for the platform's listener before a reference field offers rows.
 */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
