/*
 * Adds no state or behaviour of its own to MMethodInfo; only the type differs.
 */
package kd.bos.mservice.catalog.view;

/**
 * @description:  通过 MserviceFactory API接口获得的服务方法
 */
public class ServiceFactoryMMethodInfo extends MMethodInfo {

    public ServiceFactoryMMethodInfo() {
        super();
    }
}
