package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's logger: hands each call on to SLF4J.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    /**
     * "{}" placeholders take the args in turn; a last Throwable arg is logged with its stack.
     */
    public void error(String format, Object... args) {
        logger.error(format, args);
    }
}
