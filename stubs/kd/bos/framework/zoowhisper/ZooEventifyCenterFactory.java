package kd.bos.framework.zoowhisper;

/**
 * Stand-in for the platform's message center factory: one in-memory tree per process.
 */
public class ZooEventifyCenterFactory {

    private static final ZooEventifyCenter messageCenter = new ZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return messageCenter;
    }
}
