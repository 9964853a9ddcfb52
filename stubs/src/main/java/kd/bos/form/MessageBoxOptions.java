package kd.bos.form;

/**
 * Stand-in for the platform's message box button sets.
 */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, None
}
