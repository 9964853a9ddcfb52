package kd.bos.form.container;

import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's container (panel): a control that can be clicked.
 */
public class Container extends Control {
}
