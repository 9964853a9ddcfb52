package kd.bos.form.control;

/**
 * Stand-in for the platform's toolbar: its items are clicked (item clicks) and may take uploads, whose
 * event names the item as callback key.
 */
public class Toolbar extends Button {
}
