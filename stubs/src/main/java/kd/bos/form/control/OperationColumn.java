package kd.bos.form.control;

/**
 * Stand-in for the platform's operation column of an entry grid (its links run operations).
 */
public class OperationColumn extends Control {
}
