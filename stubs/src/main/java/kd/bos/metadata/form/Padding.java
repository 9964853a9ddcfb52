package kd.bos.metadata.form;

/**
 * Stand-in for the platform's padding of a control's style.
 */
public class Padding extends Sides {
}
