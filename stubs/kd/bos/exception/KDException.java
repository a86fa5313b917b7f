package kd.bos.exception;

/**
 * Stand-in for the platform's unchecked exception: its message is the code's message formatted
 * with the args.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }
}
