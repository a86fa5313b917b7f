/*
 * Reads assembly settings from JVM system properties on every call, with no caching.
 */
package kd.bos.mservice.config;

/**
 * 分布式服务的装配配置
 */
public class MserviceAssemblyConfig {

    /**
     * rpc的实现类型，取自系统属性 mservice.rpc.type，如 dubbo；未配置时为null
     */
    public static String getMserviceRpcType() {
        return System.getProperty("mservice.rpc.type");
    }
}
