/*
 * Publishes service catalogs to a shared registry and reads them back, on top of the in-memory
 * LocalServiceCatalog. One instance serves as both ServiceCatalog and ServiceCatalogCenter. regist
 * turns definitions into MServiceInfo views, built from definition metadata, or for the
 * servicefactory type by reflecting over ServiceFactory classes. It stores both locally, then
 * writes the definitions under the cluster's /runtime/servicecatalog node and the views under
 * /runtime/serviceviewcatalog, in the configUrl region. The read methods list the children of the
 * definition node and parse each JSON value back into MServiceDefineMeta.
 */
package kd.bos.mservice.catalog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Cluster;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.catalog.view.DefinedMMethodInfo;
import kd.bos.mservice.catalog.view.DefinedMServiceInfo;
import kd.bos.mservice.catalog.view.MParamterInfo;
import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.catalog.view.ServiceFactoryMMethodInfo;
import kd.bos.mservice.catalog.view.ServiceFactoryMServiceInfo;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceParameterParser;
import kd.bos.mservice.util.JSONUtils;
import kd.bos.util.SafeLogUtils;
import kd.bos.util.StringUtils;

public class RemoteServiceCatalog extends LocalServiceCatalog implements ServiceCatalogCenter {

    private static final Log LOG = LogFactory.getLog(RemoteServiceCatalog.class);

    // 发布服务的节点
    private static final String SERVICE_CATALOG = "/runtime/servicecatalog";

    // 发布展示在页面上的服务的节点
    private static final String SERVICE_VIEW_CATALOG = "/runtime/serviceviewcatalog";

    // 给节点拼接packageName的分隔符 如scs/ims@@kd.scs.ims.helper
    private static final String SERVICE_CATALOG_SEPARATOR = "@@";

    /**
     * Created eagerly and returned by both accessors, so the local maps inherited from
     * LocalServiceCatalog are shared by all callers.
     */
    private static final RemoteServiceCatalog instance = new RemoteServiceCatalog();

    protected static ServiceCatalog getInstance() {
        return instance;
    }

    protected static ServiceCatalogCenter getInstanceCenter() {
        return instance;
    }

    /**
     * Rebuilds the map on every call, keyed by service interface rather than by node name, so two
     * nodes with the same interface leave whichever is iterated last. A node whose JSON fails to
     * parse is logged and skipped; an error from getChildren itself is not caught here.
     */
    @Override
    public Map<String, MServiceDefineMeta> getServiceFromCatalogCenter() {
        Map<String, MServiceDefineMeta> mServiceDefineMetaMap = new HashMap<>(8);
        String region = getRegionKey();
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
        String serviceCatalogPath = Instance.getClusterName() + SERVICE_CATALOG;
        // 节点下收集所有的服务
        Map<String, String> childMap = messageCenter.getChildren(region, serviceCatalogPath);
        for (Map.Entry<String, String> tempEntry : childMap.entrySet()) {
            String serviceName = tempEntry.getKey();
            String jsonValue = tempEntry.getValue();
            try {
                // 跳过无内容或带包名分隔符的节点
                if ((!StringUtils.isNotEmpty(jsonValue)) || serviceName.contains(SERVICE_CATALOG_SEPARATOR)) {
                    continue;
                }
                MServiceDefineMeta mServiceDefineMeta = JSONUtils.cast(jsonValue, true, MServiceDefineMeta.class);
                mServiceDefineMetaMap.put(mServiceDefineMeta.getServiceInterface(), mServiceDefineMeta);
            } catch (Exception e) {
                LOG.error("RemoteServiceCatalog getServiceFromCatalogCenter cast json error", e);
            }
        }
        return mServiceDefineMetaMap;
    }

    /**
     * Per-interface cache for getMServiceDefineMeta, shared by all callers; this class never
     * removes entries.
     */
    private static final Map<String, MServiceDefineMeta> interfaceMServiceDefineMap = new ConcurrentHashMap<>(8);

    @Override
    public MServiceDefineMeta getMServiceDefineMeta(String interfaceName) {
        // The registry is scanned only on a cache miss, and the first node whose interface matches
        // is returned and cached. When nothing matches the lambda yields null, which
        // computeIfAbsent does not store, so the next lookup of that interface scans the registry
        // again.
        return interfaceMServiceDefineMap.computeIfAbsent(interfaceName, v -> {
            String region = getRegionKey();
            ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
            String serviceCatalogPath = Instance.getClusterName() + SERVICE_CATALOG;
            // 节点下收集所有的服务
            Map<String, String> childMap = messageCenter.getChildren(region, serviceCatalogPath);
            for (Map.Entry<String, String> tempEntry : childMap.entrySet()) {
                String serviceName = tempEntry.getKey();
                String jsonValue = tempEntry.getValue();
                try {
                    // 跳过无内容或带包名分隔符的节点
                    if ((!StringUtils.isNotEmpty(jsonValue)) || serviceName.contains(SERVICE_CATALOG_SEPARATOR)) {
                        continue;
                    }
                    MServiceDefineMeta mServiceDefineMeta = JSONUtils.cast(jsonValue, true, MServiceDefineMeta.class);
                    if (!mServiceDefineMeta.getServiceInterface().equals(interfaceName)) {
                        continue;
                    }
                    return mServiceDefineMeta;
                } catch (Exception e) {
                    LOG.error("RemoteServiceCatalog getMServiceDefineMeta cast json error", e);
                }
            }
            return null;
        });
    }

    /**
     * Example: type spi with an empty map returns without effect, while type servicefactory with
     * null continues with an empty map, because its views come from ServiceFactory classes rather
     * than from definitions.
     */
    @Override
    public void regist(String type, Map<String, MServiceDefineMeta> serviceDefineMap) {
        // 非servicefactory类型且无服务定义时，不进行注册
        if ((serviceDefineMap == null || serviceDefineMap.size() == 0) && !type.equals("servicefactory")) {
            return;
        }
        // servicefactory无服务定义时仍注册其服务目录
        if (serviceDefineMap == null) {
            serviceDefineMap = Collections.emptyMap();
        }
        Map<String, MServiceInfo> serviceInfoMap = this.transformToMserviceInfo(type, serviceDefineMap);
        // Local registration runs first; if it throws on a duplicate name, nothing from this call
        // is written to the registry, though names stored before the duplicate stay local.
        super.regist(type, serviceDefineMap, serviceInfoMap);
        this.remoteRegist(type, serviceDefineMap, serviceInfoMap);
    }

    private Map<String, MServiceInfo> transformToMserviceInfo(String type, Map<String, MServiceDefineMeta> mserviceDefineMap) {
        if (type.equals("servicefactory")) {
            // This branch does not read the definitions; the map serves only as the initial size
            // of the result.
            return this.transformByServiceFactory(mserviceDefineMap);
        } else {
            return this.transformByDefined(mserviceDefineMap);
        }
    }

    /**
     * 基于MServiceDefineMeta定义的数据转换，对应非ServiceFactory的一套方案
     *
     * @param mserviceMeta
     * @return
     */
    private Map<String, MServiceInfo> transformByDefined(Map<String, MServiceDefineMeta> mserviceMeta) {
        // One DefinedMServiceInfo per definition, keyed by the map key rather than by
        // getServiceName, with an empty cloud and the app ids joined by commas, e.g. {"a","b"}
        // gives a,b. Each method keeps its declared return type and described parameters; the
        // param and return-value models are left empty.
        Map<String, MServiceInfo> serviceInfoMap = new ConcurrentHashMap<>(mserviceMeta.size());
        mserviceMeta.forEach((serviceName, serviceDefine) -> {
            DefinedMServiceInfo serviceInfo = new DefinedMServiceInfo();
            serviceInfo.setServiceName(serviceName);
            serviceInfo.setCloud("");
            serviceInfo.setAppId(String.join(",", serviceDefine.getAppIds()));
            serviceInfo.setPkg(serviceDefine.getPkg());
            serviceInfo.setDesc(serviceDefine.getServiceDesc());
            List<MServiceDefineMeta.MethodDefine> methodDefineList = serviceDefine.getMethods();
            for (MServiceDefineMeta.MethodDefine tempMethodDefine : methodDefineList) {
                DefinedMMethodInfo methodInfo = new DefinedMMethodInfo();
                methodInfo.setMethodName(tempMethodDefine.getServiceMethodName());
                methodInfo.setReturnType(tempMethodDefine.getServiceMethodReturnObjectType());
                methodInfo.setParamModel("");
                methodInfo.setReturnValModel("");
                methodInfo.setDesc(tempMethodDefine.getServiceMethodDesc());
                serviceInfo.addMethod(methodInfo);
                List<MServiceDefineMeta.ParamDefine> paramDefineList = tempMethodDefine.getServiceMethodParams();
                for (MServiceDefineMeta.ParamDefine tempParamDefine : paramDefineList) {
                    MParamterInfo paramterInfo = new MParamterInfo();
                    paramterInfo.setName(tempParamDefine.getName());
                    paramterInfo.setType(tempParamDefine.getTypeStr());
                    paramterInfo.setDesc(tempParamDefine.getDescribe());
                    methodInfo.addParameter(paramterInfo);
                }
            }
            // 若有重复则不覆盖
            serviceInfoMap.putIfAbsent(serviceName, serviceInfo);
        });
        return serviceInfoMap;
    }

    /**
     * 基于ServiceFactory.serviceMap的数据转换，用于服务目录
     *
     * @param mserviceMeta
     * @return
     */
    private Map<String, MServiceInfo> transformByServiceFactory(Map<String, MServiceDefineMeta> mserviceMeta) {
        Map<String, MServiceInfo> serviceInfoMap = new ConcurrentHashMap<>(mserviceMeta.size());
        String bosServiceFactoryPackage = "kd.bos.service";
        String bosServiceFactoryClassName = bosServiceFactoryPackage + ".ServiceFactory";
        try {
            // The bos factory is scanned before any cloud, and later scans skip names already
            // present, so a name found in several factories keeps the bos entry, otherwise the
            // entry of the first cloud scanned.
            doTransformServiceFactory(serviceInfoMap, "bos", "bos", bosServiceFactoryPackage, bosServiceFactoryClassName);
        } catch (Exception ex) {
            throw new RuntimeException("transform " + bosServiceFactoryClassName + " error.", ex);
        }
        // scan cloud
        Map<String, String> cloudAppMap = Cluster.getCloudAppidMapping();
        for (Map.Entry<String, String> entry : cloudAppMap.entrySet()) {
            String appId = entry.getKey();
            String cloud = entry.getValue().toLowerCase();
            String packageName = "kd." + cloud.toLowerCase() + "." + appId.toLowerCase() + ".servicehelper";
            String className = packageName + ".ServiceFactory";
            this.doTransformServiceFactory(serviceInfoMap, cloud, appId, packageName, className);
        }
        return serviceInfoMap;
    }

    /**
     * 根据 serviceFactory.serviceMap 统计聚合 对应serviceFactory的一套方案，基于ServiceFactory
     *
     * @param serviceInfoMap
     * @param cloud
     * @param appId
     * @param packageName
     * @param className
     */
    private void doTransformServiceFactory(Map<String, MServiceInfo> serviceInfoMap, String cloud, String appId, String packageName, String className) {
        Map<String, String> serviceMap;
        try {
            // load ServiceFactory's serviceMap
            Class<?> serviceFactoryClass = Class.forName(className, false, this.getClass().getClassLoader());
            Field serviceMapField = serviceFactoryClass.getDeclaredField("serviceMap");
            serviceMapField.setAccessible(true);
            serviceMap = (Map<String, String>) serviceMapField.get(null);
            if (serviceMap == null || serviceMap.size() == 0) {
                return;
            }
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // not found.
            return;
        } catch (Exception | Error e) {
            // other exception.
            return;
        }

        // do transform.
        // copy
        Map<String, String> copyServiceMap;
        // The copy is taken while holding the map's own monitor, and the loop below works on that
        // snapshot.
        synchronized (serviceMap) {
            copyServiceMap = new HashMap<>(serviceMap);
        }
        copyServiceMap.forEach((serviceName, serviceImplClass) -> {
            // A name already added by an earlier factory keeps that entry; this factory's entry is
            // skipped.
            if (serviceInfoMap.containsKey(serviceName)) {
                return;
            }
            Method[] methods;
            Class<?> mserviceDefineClass = null;
            try {
                // A missing implementation class drops only this service, silently; any other
                // failure is logged and the loop moves on to the next service.
                mserviceDefineClass = Class.forName(serviceImplClass, false, this.getClass().getClassLoader());
                ServiceFactoryMServiceInfo serviceInfo = new ServiceFactoryMServiceInfo();
                serviceInfo.setServiceName(serviceName);
                serviceInfo.setCloud(cloud);
                serviceInfo.setAppId(appId);
                serviceInfo.setPkg(packageName);
                serviceInfo.setDesc("");
                // Only public methods declared by the implementation class itself are listed;
                // inherited methods are not.
                methods = mserviceDefineClass.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (Modifier.isPublic(methods[i].getModifiers())) {
                        Method method = methods[i];
                        ServiceFactoryMMethodInfo methodInfo = new ServiceFactoryMMethodInfo();
                        methodInfo.setMethodName(method.getName());
                        methodInfo.setReturnType(method.getGenericReturnType().getTypeName());
                        methodInfo.setParamModel("");
                        methodInfo.setReturnValModel("");
                        methodInfo.setDesc("");
                        serviceInfo.addMethod(methodInfo);
                        Parameter[] parameterArray = method.getParameters();
                        // Names come from MServiceParameterParser and are paired with the
                        // reflected parameters by position; types use the generic signature, e.g.
                        // java.util.List<java.lang.String>.
                        String[] parameterNames = MServiceParameterParser.getParameterNames(methods[i]);
                        if (parameterArray != null && parameterArray.length > 0) {
                            for (int j = 0; j < parameterArray.length; j++) {
                                MParamterInfo paramterInfo = new MParamterInfo();
                                paramterInfo.setName(parameterNames[j]);
                                paramterInfo.setType(parameterArray[j].getParameterizedType().getTypeName());
                                paramterInfo.setDesc("");
                                methodInfo.addParameter(paramterInfo);
                            }
                        }
                    }
                }
                serviceInfoMap.putIfAbsent(serviceName, serviceInfo);
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                // not found.
                return;
            } catch (Exception | Error e) {
                // other exception.
                LOG.error("doTransformServiceFactory " + className + " error.", e);
            }
        });
    }

    /**
     * 远程注册
     *
     * @param type
     * @param serviceDefineMap
     */
    private void remoteRegist(String type, Map<String, MServiceDefineMeta> serviceDefineMap, Map<String, MServiceInfo> serviceInfoMap) {
        // Definitions go to SERVICE_CATALOG; the service infos of every type, servicefactory
        // included, go to SERVICE_VIEW_CATALOG for the view.
        this.registMServiceDefine(type, serviceDefineMap, SERVICE_CATALOG);
        if (!type.equals("servicefactory")) {
        }
        this.registMServiceInfo(type, serviceInfoMap, SERVICE_VIEW_CATALOG);
    }

    /**
     * Each definition becomes JSON in a persistent node named by getServiceName under the
     * cluster's path, with a child named by this instance's id and an empty value beneath it. A
     * definition that fails to serialize is logged and skipped; any other exception ends the
     * remaining writes and is logged once. The type argument is not read.
     */
    private void registMServiceDefine(String type, Map<String, MServiceDefineMeta> serviceDefineMap, String path) {
        try {
            String region = getRegionKey();
            String appIdPath = Instance.getClusterName() + path;
            serviceDefineMap.forEach((k, define) -> {
                // 注册json数据到region服务
                String jsonValue = null;
                try {
                    jsonValue = JSONUtils.toString(define, true);
                } catch (IOException e1) {
                    SafeLogUtils.error(this.getClass(), "", e1);
                    return;
                }
                ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
                messageCenter.setNodeWithPersistent(region, appIdPath, define.getServiceName(), jsonValue);
                // 节点下加入instanceid信息
                String nodePath = appIdPath + "/" + define.getServiceName();
                messageCenter.setNode(region, nodePath, Instance.getInstanceId(), "");
            });
        } catch (Exception e) {
            LOG.error("RemoteServiceCatalog remoteRegist error", e);
        }
    }

    private void registMServiceInfo(String type, Map<String, MServiceInfo> serviceInfoMap, String path) {
        try {
            String region = getRegionKey();
            String appIdPath = Instance.getClusterName() + path;
            serviceInfoMap.forEach((k, info) -> {
                // 注册json数据到region服务
                String jsonValue = null;
                try {
                    jsonValue = JSONUtils.toString(info, true);
                } catch (IOException e1) {
                    SafeLogUtils.error(this.getClass(), "", e1);
                    return;
                }
                ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
                String nodeName = info.getServiceName() + SERVICE_CATALOG_SEPARATOR + info.getPkg();
                messageCenter.setNodeWithPersistent(region, appIdPath, nodeName, jsonValue);
                // 节点下加入instanceid信息
                String nodePath = appIdPath + "/" + nodeName;
                messageCenter.setNode(region, nodePath, Instance.getInstanceId(), "");
            });
        } catch (Exception e) {
            LOG.error("RemoteServiceCatalog remoteRegist error", e);
        }
    }

    /**
     * Every read and write in this class uses this one constant region.
     */
    @Override
    public String getRegionKey() {
        return "configUrl";
    }

}
