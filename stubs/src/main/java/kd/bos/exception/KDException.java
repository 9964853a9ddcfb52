package kd.bos.exception;

/**
 * Stand-in for the platform's base exception.
 */
public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    /**
     * An exception of an error code, its message formatted with the arguments.
     */
    public KDException(ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage().replaceAll("\\{\\d+}", "%s"), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, String message) {
        super(message, cause);
    }
}
