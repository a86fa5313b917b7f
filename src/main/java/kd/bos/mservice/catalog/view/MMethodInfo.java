/*
 * A mutable bean for one service method as shown in the catalog view. It holds the name, return
 * type, two model strings, a description and an ordered parameter list. Parameters are added one
 * at a time through addParameter, because the list has no setter.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 服务目录中展示的服务方法信息
 */
public class MMethodInfo {
    private String methodName;
    private String returnType;
    private String paramModel;
    private String returnValModel;
    private String desc;
    /**
     * Starts empty rather than null, so a method without parameters can be iterated without a
     * check.
     */
    private List<MParamterInfo> parameters = new ArrayList<>();

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public String getParamModel() {
        return paramModel;
    }

    public void setParamModel(String paramModel) {
        this.paramModel = paramModel;
    }

    public String getReturnValModel() {
        return returnValModel;
    }

    public void setReturnValModel(String returnValModel) {
        this.returnValModel = returnValModel;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the backing list itself, so changes made through it alter this object.
     */
    public List<MParamterInfo> getParameters() {
        return parameters;
    }

    public void addParameter(MParamterInfo parameter) {
        parameters.add(parameter);
    }
}
