package kd.bos.util;

import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's safe logging helper: logs through the logger of the given class.
 */
public class SafeLogUtils {

    public static void error(Class<?> clazz, String msg, Throwable t) {
        LogFactory.getLog(clazz).error(msg, t);
    }
}
