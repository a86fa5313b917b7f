/*
 * Holds the catalog's service definitions in static state, loaded once when the class initializes,
 * and answers lookups by service name or by method path. Initialization also gathers every
 * protocol type used by any definition and maps each non-empty method path to its service key.
 */
package kd.bos.mservice.manage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.util.StringUtils;

/**
 * 
 * M-Service定义管理
 *
 */
public class MServiceMetaManage {
	
	private static Log log = LogFactory.getLog(MServiceMetaManage.class);
	
	/**
	 * If the catalog call throws, this stays the empty map and every lookup returns null.
	 */
	private static Map<String, MServiceDefineMeta> mserviceDefines = Collections.emptyMap();
	
	private static Map<String, String> urlServiceNameMap  = new ConcurrentHashMap<>();
	
	private static Set<String> transProtocolTypes = new HashSet<>(2);
	
	
    static{
        try{
            init();
        }catch(Exception e){
            log.error("MserviceDefiner init error", e);
        }
    }
    
    private static void init(){
        mserviceDefines = ServiceCatalogFactory.getCatalog().getAllServiceDefine();
        mserviceDefines.forEach((k,v)->{
        	if(v.getTransProtocolTypes() != null) {
        		transProtocolTypes.addAll(v.getTransProtocolTypes());
        	}
        	if(v.getMethods() != null && v.getMethods().size() > 0) {
        		for(MServiceDefineMeta.MethodDefine methodDefine : v.getMethods()) {
        			if(StringUtils.isNotEmpty(methodDefine.getServiceMethodPath())) {
        				// Paths are matched exactly, and when two services declare the same path,
        				// the one visited last wins.
        				urlServiceNameMap.put(methodDefine.getServiceMethodPath(), k);
        			}
        		}
        	}
        });
    }
	
	/**
	 * 获取服务定义通过服务名称
	 * @param serviceName
	 * @return
	 */
	public static MServiceDefineMeta getServiceDefine(String serviceName) {
		return mserviceDefines.get(serviceName);
	}
	
	/**
	 * 获取服务定义通过路径
	 * @param path
	 * @return
	 */
	public static MServiceDefineMeta getServiceDefineByPath(String path) {
		String serviceName = urlServiceNameMap.get(path);
        if (null == serviceName) {
            return null;
        }
		return getServiceDefine(serviceName);
	}
	
	/**
	 * 查找消费者的注册服务类型
	 * @return
	 */
	public static Set<String> getServiceRegistryTypeConsumer(){
		// Both registry getters return the same mutable set, which holds the union of all
		// definitions' protocol types.
		return transProtocolTypes;
	}
	
	/**
	 * 查找服务提供者注册服务类型
	 * @return
	 */
	public static Set<String> getServiceRegistryTypeProvider(){
		return transProtocolTypes;
	}
}
