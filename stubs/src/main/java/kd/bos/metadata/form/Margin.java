package kd.bos.metadata.form;

/**
 * Stand-in for the platform's margin of a control's style.
 */
public class Margin extends Sides {
}
