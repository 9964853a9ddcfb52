package kd.bos.metadata.form;

/**
 * Stand-in for the platform's border of a control's style.
 */
public class Border extends Sides {
}
