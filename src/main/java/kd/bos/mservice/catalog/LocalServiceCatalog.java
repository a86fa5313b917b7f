/*
 * Keeps service definitions and their MServiceInfo views in memory, indexed by service name and by
 * the registering type. regist stores the definitions first, rejecting any name already declared,
 * and then the infos. Each getter returns a read-only view of the live map, so later registrations
 * show through it.
 */
package kd.bos.mservice.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * 本地服务目录实现
 *
 *
 */
public class LocalServiceCatalog implements ServiceCatalog {


    /**
     * Service name to definition; together with serviceTypeMap it allows only one declaring type
     * per name.
     */
    private Map<String, MServiceDefineMeta> serviceDefineMap = new ConcurrentHashMap<>(2);

    private Map<String, List<MServiceDefineMeta>> type2serviceDefinesMap = new ConcurrentHashMap<>(2);

    private Map<String, MServiceInfo> serviceInfoMap = new ConcurrentHashMap<>(2);

    private Map<String, List<MServiceInfo>> type2serviceInfosMap = new ConcurrentHashMap<>(2);

    /**
     * Service name to the type that first declared it, consulted before any definition is stored.
     */
    private Map<String, String> serviceTypeMap = new ConcurrentHashMap<>(2);

    @Override
    public void regist(String type, Map<String, MServiceDefineMeta> serviceDefineMap, Map<String, MServiceInfo> serviceInfoMap) {
        // Definitions go first, so a duplicate name throws before any info from this call is
        // recorded.
        this.registMServiceDefine(type, serviceDefineMap);
        this.registMServiceInfo(type, serviceInfoMap);
    }


    /**
     * Throws KDException when a name was already declared by any type, the same type included.
     * Names processed before the duplicate stay registered, in serviceTypeMap, the type list and
     * the define map alike.
     */
    private void registMServiceDefine(String type, Map<String, MServiceDefineMeta> serviceDefineMetaMap) {
        // The list for the type is created even for an empty input map, so such a type still
        // appears with an empty list.
        List<MServiceDefineMeta> serviceDefineList = type2serviceDefinesMap.computeIfAbsent(type, k -> new ArrayList<>(2));
        serviceDefineMetaMap.forEach((serviceName, serviceDefine) -> {
            String pretype = serviceTypeMap.get(serviceName);
            if (pretype != null) {
                throw new KDException(new ErrorCode("###", "%s has declared by %s"), serviceName, pretype);
            }
            serviceTypeMap.put(serviceName, type);
            serviceDefineList.add(serviceDefine);
            serviceDefineMap.put(serviceName, serviceDefine);
        });
    }

    /**
     * Infos are not checked for duplicates: a repeated name replaces the earlier info in
     * serviceInfoMap, while both copies stay in the type lists.
     */
    private void registMServiceInfo(String type, Map<String, MServiceInfo> mServiceInfoMap) {
        List<MServiceInfo> serviceInfoList = type2serviceInfosMap.computeIfAbsent(type, k -> new ArrayList<>(2));
        mServiceInfoMap.forEach((serviceName, serviceInfo) -> {
            serviceInfoList.add(serviceInfo);
        });
        serviceInfoMap.putAll(mServiceInfoMap);
    }

    @Override
    public MServiceDefineMeta findServiceDefine(String serviceName) {
        return serviceDefineMap.get(serviceName);
    }

    @Override
    public Map<String, MServiceDefineMeta> getAllServiceDefine() {
        return Collections.unmodifiableMap(serviceDefineMap);
    }

    @Override
    public Map<String, List<MServiceDefineMeta>> getServiceDefineOfType() {
        return Collections.unmodifiableMap(type2serviceDefinesMap);
    }

    @Override
    public MServiceInfo findServiceInfo(String serviceName) {
        return serviceInfoMap.get(serviceName);
    }

    @Override
    public Map<String, MServiceInfo> getAllServiceInfo() {
        return Collections.unmodifiableMap(serviceInfoMap);
    }

    @Override
    public Map<String, List<MServiceInfo>> getServiceInfoOfType() {
        return Collections.unmodifiableMap(type2serviceInfosMap);
    }
}
