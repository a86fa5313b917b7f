/*
 * Builds RPC service definitions from the static serviceMap tables of the platform and per-app
 * ServiceFactory classes, found by reflection. loadMetaDefine gets the configured strings for type
 * servicefactory. It runs doTransformServiceFactory first for the platform factory and then once
 * per cloud/app mapping, and every run fills one shared map keyed by service name. Each serviceMap
 * entry whose implementation class name contains a configured string becomes one definition,
 * listing its public declared methods and their parameters.
 */
package kd.bos.mservice.define.servicefactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.instance.Cluster;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;
import kd.bos.mservice.spi.define.MServiceParameterParser;

public class ServiceFactoryMServiceDefine implements MServiceDefineSPI {
	
	private static Log log = LogFactory.getLog(ServiceFactoryMServiceDefine.class);

	@Override
	public Map<String, MServiceDefineMeta> loadMetaDefine() {
		Set<String> serviceNameSet = KServiceProviderLoader.loadKservice(type(), this.getClass().getClassLoader());
		Map<String, MServiceDefineMeta> serviceDefineMap = new HashMap<>();
		// With nothing configured, no factory class is touched and an empty map is returned.
		if (serviceNameSet == null || serviceNameSet.size() == 0) {
			return serviceDefineMap;
		}
		long startTime = System.currentTimeMillis();
		log.info("加载平台ServiceFactory开始：");
		String bosServiceFactoryClassName = "kd.bos.service.ServiceFactory";
		doTransformServiceFactory(serviceNameSet, serviceDefineMap, "bos", "bos" , bosServiceFactoryClassName);
		// get cloud map
		Map<String, String> cloudAppMap = Cluster.getCloudAppidMapping();
		// Each mapped app yields a lowercased factory class name. For appId Abc and cloud XY the
		// class is kd.xy.abc.servicehelper.ServiceFactory and the group is xy.Abc, because the
		// appId passed on keeps its case. A later run overwrites an earlier definition that has
		// the same service name.
		for (Map.Entry<String, String> entry : cloudAppMap.entrySet()) {
			String appId = entry.getKey();
			String cloud = entry.getValue().toLowerCase();
			String packageName = "kd." + cloud.toLowerCase() + "." + appId.toLowerCase() + ".servicehelper";
			String className = packageName + ".ServiceFactory";
			doTransformServiceFactory(serviceNameSet, serviceDefineMap, entry.getKey(), cloud, className);
		}
		long costTime =  System.currentTimeMillis() - startTime;
		log.info("加载平台ServiceFactory结束：" + costTime);
		return serviceDefineMap;
	}
	
	@SuppressWarnings("unchecked")
	private void doTransformServiceFactory(Set<String> serviceNameSet, Map<String, MServiceDefineMeta> serviceDefineMap,
			String appId, String cloud, String className) {
		try {
			// A factory class that does not exist ends in the ClassNotFoundException branch below,
			// and that app adds no definitions.
			Class<?> serviceFactoryClass = Class.forName(className, false, this.getClass().getClassLoader());
			Field field = serviceFactoryClass.getDeclaredField("serviceMap");
	        field.setAccessible(true);
	        // The field is read as a static field, with a null receiver, and is taken to map
	        // service names to implementation class names.
	        Map<String, String> map = (Map<String, String>) field.get(null);
	        map.forEach((serviceName, serviceImplClass) -> {
	        	// Only entries whose implementation class name contains at least one configured
	        	// string are kept. Wildcard entries of this type are stored as package names by
	        	// KServiceProviderLoader, so one package entry matches every class under it.
	        	if(!serviceNameSet.stream().anyMatch(serviceImplClass::contains)) {
	        		return;
	        	}
	        	Class<?> mserviceDefineClass = null;
				try {
					mserviceDefineClass = Class.forName(serviceImplClass, false, this.getClass().getClassLoader());
				} catch (Exception e1) {
					// An implementation class that cannot be loaded skips only this entry.
					return;
				}
	        	
	        	MServiceDefineMeta mdm = new MServiceDefineMeta();
				mdm.setServiceGroupAndName(cloud + "." + appId  , serviceName);
				Class<?>[] serviceInterface = mserviceDefineClass.getInterfaces();
				// Only the first implemented interface is recorded, and a class with none gets no
				// service interface.
				if (serviceInterface.length > 0) {
					mdm.setServiceInterface(serviceInterface[0].getName());
				}
				mdm.setServiceImplClass(serviceImplClass);
				mdm.setAppIds(new String[] { appId });
				mdm.addTransProtocolTypes("rpc");
				mdm.addDataCodecs("javaobj");
				// The map key is the name set above, so a duplicate name replaces the earlier
				// definition.
				serviceDefineMap.put(mdm.getServiceName(), mdm);
				
				Method[] methods = mserviceDefineClass.getDeclaredMethods();
				for (int i = 0; i < methods.length; i++) {
					// Only public methods declared on the class itself are listed; inherited
					// methods are not.
					if (Modifier.isPublic(methods[i].getModifiers())) {
						MServiceDefineMeta.MethodDefine mDefine = new MServiceDefineMeta.MethodDefine();
						mdm.addMethod(mDefine);
						mDefine.setServiceMethodName(methods[i].getName());
						mDefine.setServiceMethodDesc("This is " + methods[i].getName());
						mDefine.setServiceMethodReturnObjectType(methods[i].getGenericReturnType().getTypeName());
						mDefine.setServiceMethodReturnParamDefine(
								MServiceParameterParser.parseParam(methods[i].getGenericReturnType()));
						Parameter[] parameters = methods[i].getParameters();
						// The parser supplies the names, which are read with the same index as the
						// reflected parameters.
						String[] parameterNames = MServiceParameterParser.getParameterNames(methods[i]);
						for (int j = 0; j < parameters.length; j++) {
							if (parameters != null) {
								MServiceDefineMeta.ParamDefine pd = MServiceParameterParser.parseParam(parameterNames[j],
										parameters[j]);
								mDefine.addServiceMethodParam(pd);
							}
						}
					}
				}
	        });
		} catch (ClassNotFoundException e) {
			// not found.
			return;
		} catch (Exception | Error e) {
			// other exception: the entries after the failing one are not defined.
			log.error("doTransformServiceFactory " + className + " error.", e);
			return;
		}
	}

	@Override
	public String type() {
		return "servicefactory";
	}

}
