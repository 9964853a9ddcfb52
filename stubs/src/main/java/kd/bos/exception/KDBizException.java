package kd.bos.exception;

/**
 * Stand-in for the platform's business exception: the host shows its message to the user.
 */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
