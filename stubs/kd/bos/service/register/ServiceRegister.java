package kd.bos.service.register;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;

/**
 * Stand-in for the platform's service registry: keeps each registration in the message center,
 * region "registry", as node key under "/" with a child named by the value under "/" + key, so
 * that every key and every value registered for it can be read back.
 */
public class ServiceRegister {

    public static void registerService(String key, String value) {
        register(key, value);
    }

    public static void registerConsumer(String key, String value) {
        register(key, value);
    }

    private static void register(String key, String value) {
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
        messageCenter.setNode("registry", "/", key, "");
        messageCenter.setNode("registry", "/" + key, value, "");
    }
}
