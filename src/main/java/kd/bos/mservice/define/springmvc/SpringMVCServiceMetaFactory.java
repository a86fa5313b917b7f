/*
 * Builds an HTTP/JSON service definition for one Spring MVC controller class. One shared
 * BosRequestMappingHandlerMapping checks and scans the class, and each URI method it reports
 * becomes a method definition with its path, return type and parameters. Required flags and
 * parameter names are taken from @RequestParam and @PathVariable when those annotations are
 * present.
 */
package kd.bos.mservice.define.springmvc;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceParameterParser;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;

public class SpringMVCServiceMetaFactory {
    /**
     * One instance serves every call: methods are detected into it for a class and then read back
     * under that class's name.
     */
    private static final BosRequestMappingHandlerMapping bosHandlerMapping = new BosRequestMappingHandlerMapping();

    /**
     * 构造ServiceDefineMeta
     *
     * @param serviceName springmvc 注解类的类名
     * @return 服务定义，类不是处理器时返回null
     */
    protected static MServiceDefineMeta createMServiceDefineMeta(String serviceName) {
        Class<?> mserviceDefineClass = null;
        try {
            // The class is loaded without running its static initializers. A missing class becomes
            // a RuntimeException, which SpringMVCMServiceDefine logs before moving on.
            mserviceDefineClass = Class.forName(serviceName, false, SpringMVCServiceMetaFactory.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // A class the mapping does not treat as a handler yields null rather than an empty
        // definition.
        if (mserviceDefineClass == null || !bosHandlerMapping.isHandler(mserviceDefineClass)) {
            return null;
        }
        Class<?>[] interfaces = mserviceDefineClass.getInterfaces();
        //解析Method获取method信息,和Mservice meta信息
        bosHandlerMapping.detectHandlerMethods(mserviceDefineClass);
        List<BosRequestMappingHandlerMapping.MserviceUriMethod> mserviceUriMethods = bosHandlerMapping.getBosUriMethods(serviceName);
        MServiceDefineMeta mdm = null;
        // The definition is created on the first URI method only, so a handler with no mapped
        // methods returns null.
        boolean hasAddInterfaceMservice = false ;
        for (BosRequestMappingHandlerMapping.MserviceUriMethod mserviceUriMethod : mserviceUriMethods) {
            if (!hasAddInterfaceMservice) {
                hasAddInterfaceMservice = true;
                mdm = new MServiceDefineMeta();
                mdm.setGroup("springmvc");
                // Both the service name and the interface are the first implemented interface, or
                // the class name when there is none. Two controllers that share a first interface
                // therefore get the same service name.
                mdm.setServiceName(interfaces.length > 0 ? interfaces[0].getName() : mserviceDefineClass.getName());
                mdm.setServiceImplClass(serviceName);
                // The wildcard app id is set on every Spring MVC service built here.
                mdm.setAppIds(new String[] { "*" });
                mdm.setServiceDesc(mserviceDefineClass.getName());
                mdm.setServiceInterface( interfaces.length > 0 ? interfaces[0].getName() : mserviceDefineClass.getName() );
                mdm.addTransProtocolTypes("http");
                mdm.addDataCodecs("json");
            }

            HandlerMethod handlerMethod = mserviceUriMethod.getHandlerMethod();
            Method method = handlerMethod.getMethod();
            String path = mserviceUriMethod.getOriginalUri();
            //构造 MServiceDefineMeta.MethodDefine
            MServiceDefineMeta.MethodDefine methodDefine = new MServiceDefineMeta.MethodDefine();
            mdm.addMethod(methodDefine);
            methodDefine.setServiceMethodName(method.getName());
            methodDefine.setServiceMethodPath(path);
            methodDefine.setServiceMethodDesc(handlerMethod.getShortLogMessage() + ",path: " + path);
            methodDefine.setServiceMethodReturnObjectType(method.getGenericReturnType().getTypeName());
            methodDefine.setServiceMethodReturnParamDefine(MServiceParameterParser.parseParam(handlerMethod.getMethod().getGenericReturnType()));
            //解析参数
            MethodParameter[] methodParameters = handlerMethod.getMethodParameters();
            String[] parameterNames = MServiceParameterParser.getParameterNames(method);
            // Spring's handler parameters and the reflected parameters of method are paired by the
            // index i.
            for (int i = 0; i < methodParameters.length; i++) {
                MethodParameter methodParameter = methodParameters[i];
                boolean required = true;
                RequestParam requestParamAnnotation = methodParameter.getParameterAnnotation(RequestParam.class);
                PathVariable pathVariableAnnotation = methodParameter.getParameterAnnotation(PathVariable.class);
                // An annotated parameter takes required from its annotation; otherwise it stays true.
                if (null != requestParamAnnotation) {
                    // When both annotations are present, required follows @RequestParam, but the
                    // name can still come from @PathVariable if the @RequestParam value is empty.
                    required = requestParamAnnotation.required();
                } else if (null != pathVariableAnnotation) {
                    required = pathVariableAnnotation.required();
                }
                String paramName;
                // Name precedence: a non-empty @RequestParam value, then a non-empty @PathVariable
                // value, then the name Spring reports, then the name from MServiceParameterParser.
                if (null != requestParamAnnotation && !requestParamAnnotation.value().isEmpty()) {
                    paramName = requestParamAnnotation.value();
                } else if (null != pathVariableAnnotation && !pathVariableAnnotation.value().isEmpty()) {
                    paramName = pathVariableAnnotation.value();
                } else {
                    paramName = methodParameter.getParameterName();
                    if (paramName == null) {
                        // The parser's name array is indexed by the parameter's own position.
                        paramName = parameterNames[methodParameter.getParameterIndex()];
                    }
                }
                MServiceDefineMeta.ParamDefine pd = MServiceParameterParser.parseParam(paramName, method.getParameters()[i]);
                pd.setRequired(required);
                methodDefine.addServiceMethodParam(pd);
            }
        }
        return mdm;

    }
}
