package kd.bos.form;

/**
 * Stand-in for the platform's message box answers.
 */
public enum MessageBoxResult {
    Yes, No, Cancel, OK, None;

    public int getValue() {
        return ordinal();
    }
}
