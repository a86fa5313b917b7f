/*
 * Builds jaxrs service definitions from class names that KServiceProviderLoader returns for the
 * "jaxrs" type. Each name is loaded without initialisation, and only classes that carry their own
 * @Path are kept. Each kept class becomes one definition with http and json, every app id, and a
 * name taken from its first interface or from the class itself. Each of the class's own methods
 * that has @Path then becomes a method entry. Its path is the class path joined to the method
 * path, and its return type and parameters are described by MServiceParameterParser.
 */
package kd.bos.mservice.define.jersey;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Path;

import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;
import kd.bos.mservice.spi.define.MServiceParameterParser;
import kd.bos.util.SafeLogUtils;

/**
 * 基于Jersey的服务提供者SPI
 *
 */
public class JerseyMServiceDefine implements MServiceDefineSPI {

    @Override
    public String type() {
        return "jaxrs";
    }

    @Override
    public Map<String, MServiceDefineMeta> loadMetaDefine() {
        // The returned strings go straight to Class.forName below, so each one must be a fully
        // qualified class name that this class's loader can see.
        Set<String> serviceNames = KServiceProviderLoader.loadKservice(type(),this.getClass().getClassLoader());
        Map<String, MServiceDefineMeta> serviceDefineMap = new HashMap<>();

        serviceNames.forEach(mserviceDefineClassStr -> {
        	Class<?> mserviceDefineClass;
        	try {
        		// The class is loaded without running its static initialisers. A name that fails
        		// to load is logged and skipped, and the rest still continue.
        		mserviceDefineClass = Class.forName(mserviceDefineClassStr, false, this.getClass().getClassLoader());
            }catch(Exception e) {
            	SafeLogUtils.error(this.getClass(), "load jaxrs class error " + mserviceDefineClassStr, e);
            	return;
            }

            Path path = mserviceDefineClass.getAnnotation(Path.class);
            // A class without its own @Path is skipped, so the rest still load.
            if (path == null) {
                return;
            }
            MServiceDefineMeta mdm = new MServiceDefineMeta();
            String url = path.value();

            Class<?>[] interfaces = mserviceDefineClass.getInterfaces();
            mdm.setGroup("jaxrs");
            // With no interface the class itself is the key. Two classes with the same first
            // interface share a key, so the later put replaces the earlier one, and the set's
            // iteration order decides which survives.
            mdm.setServiceName(interfaces.length > 0 ? interfaces[0].getName() : mserviceDefineClass.getName());
            mdm.setServiceImplClass(mserviceDefineClass.getName());
            mdm.setAppIds(new String[]{"*"});
            // The class-level @Path value becomes both the service description and the prefix of
            // every method path built below.
            mdm.setServiceDesc(url);
            mdm.setServiceInterface(interfaces.length > 0 ? interfaces[0].getName() : mserviceDefineClass.getName());
            mdm.addTransProtocolTypes("http");
            mdm.addDataCodecs("json");
            // The definition goes into the map before its methods are added. Later changes to the
            // same object still show through the map entry.
            serviceDefineMap.put(mdm.getServiceName(), mdm);
            // getDeclaredMethods returns only methods declared on this class, in no fixed order. A
            // @Path placed only on an interface or superclass method is not seen here.
            Method[] methods = mserviceDefineClass.getDeclaredMethods();
            for (int i = 0; i < methods.length; i ++) {
                if(methods[i].isAnnotationPresent(Path.class) ) {

                    Path methodPath = methods[i].getAnnotation(Path.class);
                    MServiceDefineMeta.MethodDefine mDefine = new MServiceDefineMeta.MethodDefine();
                    // The method entry is added before its fields are set. Because the same object
                    // is held, the setters below still reach the stored definition.
                    mdm.addMethod(mDefine);
                    mDefine.setServiceMethodName(methods[i].getName());
                    // The two paths are joined by one "/": "/user" + "/get" and "/user" + "get"
                    // both give "/user/get".
                    mDefine.setServiceMethodPath(url + (url.endsWith("/") || methodPath.value().startsWith("/") ? "" : "/") + methodPath.value());
                    mDefine.setServiceMethodDesc(methods[i].getName());
                    // The generic return type keeps type arguments, so a method returning
                    // List<String> is recorded as "java.util.List<java.lang.String>".
                    mDefine.setServiceMethodReturnObjectType(methods[i].getGenericReturnType().getTypeName());
                    mDefine.setServiceMethodReturnParamDefine(MServiceParameterParser.parseParam(methods[i].getGenericReturnType()));
                    Parameter[] parameters = methods[i].getParameters();
                    // The names array is read by the same index as the parameters array, so it
                    // needs at least one entry per parameter.
                    String[] parameterNames = MServiceParameterParser.getParameterNames(methods[i]);
                    for(int j = 0;j < parameters.length; j++) {
                    	MServiceDefineMeta.ParamDefine pd = MServiceParameterParser.parseParam(parameterNames[j], parameters[j]);
                    	mDefine.addServiceMethodParam(pd);
                    }
                }
            }
        });
        return serviceDefineMap;
    }
}
