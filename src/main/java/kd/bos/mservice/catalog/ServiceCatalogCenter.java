package kd.bos.mservice.catalog;

import java.util.Map;

import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * @description: MService目录中心
 */
public interface ServiceCatalogCenter {

    /**
     * @description: 向区域注册中心注册服务信息
     * @param region        注册的服务所在的区域
     * @param serviceDefineMap   注册的服务信息
     */
    void regist(String region, Map<String, MServiceDefineMeta> serviceDefineMap);

    /**
     * @description: 获取区域注册中心的服务信息
     * @return java.util.Map<java.lang.String ,kd.bos.mservice.spi.define.MServiceDefineMeta>
     */
    Map<String ,MServiceDefineMeta> getServiceFromCatalogCenter();

    /**
     * @description: 根据服务名称获得区域注册中心的服务信息
     * @param serviceName   服务名称
     * @return kd.bos.mservice.spi.define.MServiceDefineMeta
     */
    MServiceDefineMeta getMServiceDefineMeta(String serviceName);

    /**
     * @description: 获得目录中心注册服务的区域
     * @return java.lang.String
     */
    String getRegionKey();

}
