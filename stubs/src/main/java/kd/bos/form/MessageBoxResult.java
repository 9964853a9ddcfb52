package kd.bos.form;

/**
 * Stand-in for the platform's message box answers, with the values of their buttons (6 Yes, 7 No,
 * 2 Cancel, 1 OK), the keys callers give the buttons' names under.
 */
public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2), OK(1), None(0);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
