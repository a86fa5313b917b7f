package kd.bos.exception;

/**
 * Stand-in for the platform's error codes, with the one this library uses.
 */
public class BosErrorCode {

    public static final ErrorCode cannotLoadBeanClass = new ErrorCode("cannotLoadBeanClass", "%s");
}
