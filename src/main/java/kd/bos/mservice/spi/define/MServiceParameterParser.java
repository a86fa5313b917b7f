/*
 * Turns reflected parameter types into ParamDefine objects that carry the full generic type name.
 * For example, Map<String, Integer> becomes "java.util.Map<java.lang.String, java.lang.Integer>".
 */
package kd.bos.mservice.spi.define;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

/**
 * 通过反射解析方法参数，编译时需带 -parameters 才能取得源码中的参数名
 */
public class MServiceParameterParser {

    public static String[] getParameterNames(Method method) {
        Parameter[] parameters = method.getParameters();
        String[] parameterNames = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // Without parameter metadata in the class file, reflection returns arg0, arg1 and so
            // on.
            parameterNames[i] = parameters[i].getName();
        }
        return parameterNames;
    }

    public static MServiceDefineMeta.ParamDefine parseParam(String name, Parameter parameter) {
        // getParameterizedType keeps the generic arguments, which getType would drop.
        MServiceDefineMeta.ParamDefine paramDefine = parseParam(parameter.getParameterizedType());
        // The name passed in by the caller is used in place of the reflected one.
        paramDefine.setName(name);
        return paramDefine;
    }

    public static MServiceDefineMeta.ParamDefine parseParam(Type type) {
        // The result has no name and required set to false, which suits a return value;
        // CatalogTest reads "java.lang.String" for PriceService's parameter.
        return new MServiceDefineMeta.ParamDefine().withType(JavaType.getType(type.getTypeName()));
    }
}
