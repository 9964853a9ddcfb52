package kd.bos.form;

/**
 * Stand-in for the platform's kinds of message box.
 */
public enum MessageTypes {
    Default, Commit
}
