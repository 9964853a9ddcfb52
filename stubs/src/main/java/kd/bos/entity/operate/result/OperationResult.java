package kd.bos.entity.operate.result;

/**
 * Stand-in for the platform's result of an operation: whether it ran without errors.
 */
public class OperationResult {
    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
