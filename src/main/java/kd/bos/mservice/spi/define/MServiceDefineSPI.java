package kd.bos.mservice.spi.define;

import java.util.Map;

/**
 * 服务定义加载SPI，由 MServiceDefineService 通过 ServiceLoader 加载
 */
public interface MServiceDefineSPI {

    /**
     * @description: 加载服务定义，以服务名称为key
     * @return java.util.Map<java.lang.String ,kd.bos.mservice.spi.define.MServiceDefineMeta>
     */
    Map<String, MServiceDefineMeta> loadMetaDefine();

    /**
     * @description: 服务定义的类型，如 annotation、jaxrs
     * @return java.lang.String
     */
    String type();
}
