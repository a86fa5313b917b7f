/*
 * Turns a set of class names into service definitions keyed by service name. Each class is loaded,
 * and each one carrying KService gets one MServiceDefineMeta with its group, name, app ids,
 * description, codecs and transport protocols. Each declared method carrying KServiceMethod adds a
 * method definition with its path, return type and parameters, using MServiceParameterParser for
 * the parameter and return details. Classes that fail to load or lack the annotation are left out
 * of the result.
 */
package kd.bos.mservice.define.annotation;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.mservice.annotation.KService;
import kd.bos.mservice.annotation.KServiceMethod;
import kd.bos.mservice.annotation.KServiceParam;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceParameterParser;
import kd.bos.util.SafeLogUtils;

/**
 * @description:  根据 KService注解扫描服务类，加载服务定义元数据信息
 */
public class AnnotationScan {
    /**
     * 解析服务类的 KService及 KServiceMethod注解，生成各服务的定义信息
     * @return java.util.Map<java.lang.String ,kd.bos.mservice.spi.define.MServiceDefineMeta>
     */
    public static Map<String, MServiceDefineMeta> scan(Set<String> serviceNames) {
        // Keyed by getServiceName(); if two classes yield the same service name, only the one
        // scanned last remains.
        Map<String, MServiceDefineMeta> serviceDefineMap = new HashMap<>();
        // Each return inside this lambda skips only the current class.
        serviceNames.forEach(mserviceDefineClassStr -> {
            Class<?> mserviceDefineClass;
            try {
                // Passing false loads the class without running its static initializers. Names
                // that cannot be loaded are logged and skipped.
                mserviceDefineClass = Class.forName(mserviceDefineClassStr, false, AnnotationScan.class.getClassLoader());

            } catch (Exception e) {
                SafeLogUtils.error(AnnotationScan.class, "load annotation class error " + mserviceDefineClassStr, e);
                return;
            }
            // A listed class without KService is skipped, so the rest of the scan goes on.
            KService kservice = mserviceDefineClass.getAnnotation(KService.class);
            if (kservice == null) {
                return;
            }
            String group = kservice.group();
            String name = kservice.name();
            String [] appIds = kservice.appIds();

            MServiceDefineMeta mdm = new MServiceDefineMeta();
            mdm.setServiceGroupAndName(group, name);
            mdm.setServiceImplClass(mserviceDefineClass.getName());
            mdm.setRegisterOrginalInteface(false);
            Class<?>[] serviceInterface = mserviceDefineClass.getInterfaces();
            // The first implemented interface in declaration order becomes the service interface;
            // a class implementing none uses its own name. For example, a class implementing A and
            // B gets A.
            mdm.setServiceInterface(serviceInterface.length > 0 ? serviceInterface[0].getName() : mserviceDefineClass.getName());
            mdm.setAppIds(appIds);
            mdm.setServiceDesc(kservice.description());
            String[] dataCodecTypes = kservice.dataCodec();
            for (String codecType : dataCodecTypes) {
                mdm.addDataCodecs(codecType);
            }
            String[] transprotocalTypes = kservice.transprotocalType();
            for (String transprotocalType : transprotocalTypes) {
                mdm.addTransProtocolTypes(transprotocalType);
            }
            // The meta is stored before its methods are filled in. The map holds this same object,
            // so the method definitions added below still appear in the result.
            serviceDefineMap.put(mdm.getServiceName(), mdm);
            // getDeclaredMethods covers only methods declared on this class, not inherited ones.
            // It returns them in no particular order, so method order in the definition may vary.
            Method[] methods = mserviceDefineClass.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].isAnnotationPresent(KServiceMethod.class)) {
                    KServiceMethod kserviceMethod = methods[i].getAnnotation(KServiceMethod.class);
                    MServiceDefineMeta.MethodDefine mDefine = new MServiceDefineMeta.MethodDefine();
                    mdm.addMethod(mDefine);
                    mDefine.setServiceMethodName(kserviceMethod.name());

                    // The path uses the KService name, not the group. For example, service name
                    // "order" with method "query" gives "/order/query".
                    mDefine.setServiceMethodPath("/" + name + "/" + mDefine.getServiceMethodName());
                    mDefine.setServiceMethodDesc(kserviceMethod.description());
                    mDefine.setServiceMethodReturnObjectType(methods[i].getGenericReturnType().getTypeName());
                    mDefine.setServiceMethodReturnParamDefine(MServiceParameterParser.parseParam(methods[i].getGenericReturnType()));

                    Parameter[] params = methods[i].getParameters();
                    // These names are used for parameters without KServiceParam; the array is
                    // indexed in step with params, so it needs one entry per parameter.
                    String[] parameterNames = MServiceParameterParser.getParameterNames(methods[i]);
                    for (int j = 0; j < params.length; j++) {
                        // A KServiceParam paramName replaces the parser's name for that parameter.
                        // Parameters are added in declaration order.
                        KServiceParam kserviceparams = params[j].getAnnotation(KServiceParam.class);
                        if (kserviceparams != null) {
                            MServiceDefineMeta.ParamDefine pd = MServiceParameterParser.parseParam(kserviceparams.paramName(), params[j]);
                            mDefine.addServiceMethodParam(pd);
                        } else {
                            MServiceDefineMeta.ParamDefine pd = MServiceParameterParser.parseParam(parameterNames[j], params[j]);
                            mDefine.addServiceMethodParam(pd);
                        }
                    }
                }
            }
        });

        return serviceDefineMap;
    }
}
