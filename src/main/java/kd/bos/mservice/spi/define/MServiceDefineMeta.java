/*
 * A mutable bean for one service definition. It holds group, name, interface and implementation
 * class, app ids, description, ordered sets of transport protocols and data codecs, a publish
 * flag, and the method list with its parameter and return definitions. Instances are built with
 * of(...) or through setters and adders. CatalogTest reads one back with the protocols still in
 * the order "[rpc, http]" and the parameter types as names. getPkg derives the package from the
 * class names instead of storing it.
 */
package kd.bos.mservice.spi.define;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 服务定义元数据，以JSON写入目录中心并读回
 */
public class MServiceDefineMeta {

    private String group;
    private String serviceName;
    private String serviceInterface;
    private String serviceImplClass;
    /**
     * setAppIds stores the caller's array reference, so later changes to that array show up here.
     */
    private String[] appIds;
    private String serviceDesc;
    /**
     * LinkedHashSet keeps insertion order and drops duplicates: adding "rpc", "http", "rpc" leaves
     * [rpc, http].
     */
    private Set<String> transProtocolTypes = new LinkedHashSet<>(2);
    /**
     * Ordered and free of duplicates, in the same way as the protocol set.
     */
    private Set<String> dataCodecs = new LinkedHashSet<>(2);
    /**
     * Only definitions where this is true are published as service and consumer.
     */
    private boolean registerOrginalInteface = true;
    /**
     * Methods in the order they were added.
     */
    private List<MethodDefine> methods = new ArrayList<>();

    /**
     * serviceName comes before group here, which is the reverse of setServiceGroupAndName.
     * Collections.addAll throws NullPointerException for a null array, so pass empty arrays for no
     * protocols or codecs; appIds and desc may be null.
     */
    public static MServiceDefineMeta of(String serviceName, String group, String serviceInterface, String serviceImplClass,
            String[] transProtocolTypes, String[] dataCodecs, String[] appIds, String desc) {
        MServiceDefineMeta meta = new MServiceDefineMeta();
        meta.setServiceGroupAndName(group, serviceName);
        meta.setServiceInterface(serviceInterface);
        meta.setServiceImplClass(serviceImplClass);
        // Duplicates collapse: {"rpc", "rpc", "http"} becomes [rpc, http].
        Collections.addAll(meta.transProtocolTypes, transProtocolTypes);
        Collections.addAll(meta.dataCodecs, dataCodecs);
        meta.setAppIds(appIds);
        meta.setServiceDesc(desc);
        return meta;
    }

    public void setServiceGroupAndName(String group, String serviceName) {
        this.group = group;
        this.serviceName = serviceName;
    }

    /**
     * 服务所在的包，取自服务接口，无接口时取自实现类，如 kd.bos.a.Api 为 kd.bos.a
     */
    public String getPkg() {
        // The interface wins when both names are set. With no interface and the implementation
        // "kd.demo.shop.service.StockServiceImpl", the result is "kd.demo.shop.service".
        String className = serviceInterface != null ? serviceInterface : serviceImplClass;
        // If both names are null or the class has no package, the result is "" rather than null.
        if (className == null || className.lastIndexOf('.') < 0) {
            return "";
        }
        return className.substring(0, className.lastIndexOf('.'));
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public String getServiceImplClass() {
        return serviceImplClass;
    }

    public void setServiceImplClass(String serviceImplClass) {
        this.serviceImplClass = serviceImplClass;
    }

    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public String getServiceDesc() {
        return serviceDesc;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    /**
     * Returns the live set, so anything added through it changes this definition.
     */
    public Set<String> getTransProtocolTypes() {
        return transProtocolTypes;
    }

    public void addTransProtocolTypes(String transProtocolType) {
        transProtocolTypes.add(transProtocolType);
    }

    /**
     * Returns the live set, like getTransProtocolTypes.
     */
    public Set<String> getDataCodecs() {
        return dataCodecs;
    }

    public void addDataCodecs(String dataCodec) {
        dataCodecs.add(dataCodec);
    }

    public boolean isRegisterOrginalInteface() {
        return registerOrginalInteface;
    }

    public void setRegisterOrginalInteface(boolean registerOrginalInteface) {
        this.registerOrginalInteface = registerOrginalInteface;
    }

    /**
     * Returns the live list; addMethod appends to the same list.
     */
    public List<MethodDefine> getMethods() {
        return methods;
    }

    public void addMethod(MethodDefine method) {
        methods.add(method);
    }

    /**
     * 服务方法定义
     */
    public static class MethodDefine {

        /**
         * ExampleHost prints this together with serviceMethodPath for each method.
         */
        private String serviceMethodName;
        private String serviceMethodPath;
        private String serviceMethodDesc;
        private String serviceMethodReturnObjectType;
        /**
         * Describes the return value as a ParamDefine, next to the plain type name in
         * serviceMethodReturnObjectType.
         */
        private ParamDefine serviceMethodReturnParamDefine;
        /**
         * setServiceMethodParams swaps in the caller's list by reference; addServiceMethodParam
         * then appends to that list, so it must be mutable and not null.
         */
        private List<ParamDefine> serviceMethodParams = new ArrayList<>();

        public String getServiceMethodName() {
            return serviceMethodName;
        }

        public void setServiceMethodName(String serviceMethodName) {
            this.serviceMethodName = serviceMethodName;
        }

        public String getServiceMethodPath() {
            return serviceMethodPath;
        }

        public void setServiceMethodPath(String serviceMethodPath) {
            this.serviceMethodPath = serviceMethodPath;
        }

        public String getServiceMethodDesc() {
            return serviceMethodDesc;
        }

        public void setServiceMethodDesc(String serviceMethodDesc) {
            this.serviceMethodDesc = serviceMethodDesc;
        }

        public String getServiceMethodReturnObjectType() {
            return serviceMethodReturnObjectType;
        }

        public void setServiceMethodReturnObjectType(String serviceMethodReturnObjectType) {
            this.serviceMethodReturnObjectType = serviceMethodReturnObjectType;
        }

        public ParamDefine getServiceMethodReturnParamDefine() {
            return serviceMethodReturnParamDefine;
        }

        public void setServiceMethodReturnParamDefine(ParamDefine serviceMethodReturnParamDefine) {
            this.serviceMethodReturnParamDefine = serviceMethodReturnParamDefine;
        }

        public List<ParamDefine> getServiceMethodParams() {
            return serviceMethodParams;
        }

        public void setServiceMethodParams(List<ParamDefine> serviceMethodParams) {
            this.serviceMethodParams = serviceMethodParams;
        }

        public void addServiceMethodParam(ParamDefine paramDefine) {
            serviceMethodParams.add(paramDefine);
        }
    }

    /**
     * 方法参数或返回值定义
     */
    public static class ParamDefine {

        private String name;
        private String describe;
        /**
         * Defaults to false.
         */
        private boolean required;
        /**
         * Null until withType or setType is called.
         */
        private JavaType type;

        /**
         * Has the same effect as setType but returns this, so MServiceParameterParser can create
         * and type a definition in one expression.
         */
        public ParamDefine withType(JavaType type) {
            this.type = type;
            return this;
        }

        /**
         * 参数类型的名称，未设置类型时为null
         */
        public String getTypeStr() {
            // Being a public getter, this is also written to JSON as a derived "typeStr" property
            // that has no setter.
            return type == null ? null : type.getName();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public JavaType getType() {
            return type;
        }

        public void setType(JavaType type) {
            this.type = type;
        }
    }
}
