package kd.bos.exception;

/**
 * Stand-in for the platform's error code: a code and a message format with "%s" placeholders.
 */
public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
