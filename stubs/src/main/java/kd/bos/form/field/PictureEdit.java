package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's picture field control, which can be clicked.
 */
public class PictureEdit extends Control {
}
