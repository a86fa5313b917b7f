package kd.bos.mservice.catalog;

import java.util.List;
import java.util.Map;

import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * mservice目录服务（查询mservice文档的展示）
 *
 */
public interface ServiceCatalog {

    /**
     * @description: 注册服务定义和服务实现信息到目录服务
     * @param region        注册的服务所在区域
     * @param serviceDefineMap  注册的服务定义信息
     * @param serviceInfoMap    注册的服务实现信息
     */
    void regist(String region, Map<String, MServiceDefineMeta> serviceDefineMap, Map<String, MServiceInfo> serviceInfoMap);

    /**
     * @description: 查询服务定义信息
     * @param mserviceInterface     服务接口名
     * @return kd.bos.mservice.spi.define.MServiceDefineMeta
     */
    MServiceDefineMeta findServiceDefine(String mserviceInterface);

    /**
     * @description: 获得注册的所有服务定义信息
     * @return java.util.Map<java.lang.String ,kd.bos.mservice.spi.define.MServiceDefineMeta>
     */
    Map<String ,MServiceDefineMeta> getAllServiceDefine();

    /**
     * @description: 按不同类型来获得注册的所有服务定义信息
     * @return java.util.Map<java.lang.String,java.util.List<kd.bos.mservice.spi.define.MServiceDefineMeta>>
     */
    Map<String ,List<MServiceDefineMeta>> getServiceDefineOfType();

    /**
     * @description: 查询服务实现信息
     * @param mserviceClass     服务实现类名
     * @return kd.bos.mservice.catalog.view.MServiceInfo
     */
    MServiceInfo findServiceInfo(String mserviceClass);

    /**
     * @description: 获得注册的所有服务实现信息
     * @return java.util.Map<java.lang.String,kd.bos.mservice.catalog.view.MServiceInfo>
     */
    Map<String ,MServiceInfo> getAllServiceInfo();

    /**
     * @description: 按不同类型来获得注册的所有服务实现信息
     * @return java.util.Map<java.lang.String,java.util.List<kd.bos.mservice.catalog.view.MServiceInfo>>
     */
    Map<String ,List<MServiceInfo>> getServiceInfoOfType();
}
