/*
 * Turns each class listed for type springmvc into a service definition through
 * SpringMVCServiceMetaFactory and returns the definitions keyed by service name.
 */
package kd.bos.mservice.define.springmvc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;
import kd.bos.util.SafeLogUtils;

public class SpringMVCMServiceDefine implements MServiceDefineSPI {

	@Override
	public String type() {
		return "springmvc";
	}

	@Override
	public Map<String, MServiceDefineMeta> loadMetaDefine() {
		Set<String> serviceNames  = KServiceProviderLoader.loadKservice(this.type(), this.getClass().getClassLoader());
        Map<String, MServiceDefineMeta> serviceDefineMap = new HashMap<>();
		// Each class is handled on its own. An exception is logged and that class is skipped while
		// the rest still load. A null result, for a class that is not a handler or has no mapped
		// methods, adds nothing.
		serviceNames.forEach((serviceName)->{
            try{
                MServiceDefineMeta mserviceDefineMeta = SpringMVCServiceMetaFactory.createMServiceDefineMeta(serviceName);
                if(mserviceDefineMeta != null){
                    serviceDefineMap.put(mserviceDefineMeta.getServiceName(), mserviceDefineMeta);
                }
            }catch(Exception e){
                SafeLogUtils.error(this.getClass(), "load springmvc exception ", e);
                //ignore
            }
        });
		return serviceDefineMap;
	}
}
