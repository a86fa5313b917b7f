/*
 * Holds one static, thread-safe map keyed by service name.
 */
package kd.bos.mservice.discovery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * 注册实例目录，按服务名称缓存服务定义
 */
public class KRegistryInstanceCatalog {

    private static final Map<String, MServiceDefineMeta> defineMetaMap = new ConcurrentHashMap<>();

    public static void registerDefineMeta(MServiceDefineMeta defineMeta) {
        // A later definition with the same name replaces the earlier one; ConcurrentHashMap
        // rejects null keys, so a nameless definition throws NullPointerException.
        defineMetaMap.put(defineMeta.getServiceName(), defineMeta);
    }
}
