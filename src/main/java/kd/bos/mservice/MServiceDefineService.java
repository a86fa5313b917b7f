/*
 * Starts the service-definition stage of the distributed service framework. It collects service
 * definitions from each MServiceDefineSPI that ServiceLoader finds, records them in the catalog
 * center and in KRegistryInstanceCatalog, and then publishes them through ServiceRegister as
 * service and consumer entries. Inside loadAndRegistry the order is fixed: cache the definitions,
 * register the built-in InvokeService for rpc and http, and only then register the defined
 * services. Every registration passes through registerServiceAndConsumer, which uses the shared
 * hasRegister set so that each key and protocol pair is attempted at most once per instance. For
 * the dubbo RPC type, the RPC start phase is finished only after all of this.
 */
package kd.bos.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.instance.ServiceStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.catalog.ServiceCatalogCenter;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.discovery.KRegistryInstanceCatalog;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;
import kd.bos.service.register.ServiceRegister;

/**
 * 分布式服务框架，服务声明加载服务
 *
 * 1. 加载 MServiceDefineSPI，已实现的加载服务数据并注册
 * 2. 注册默认的InvokeService服务
 *
 */
public class MServiceDefineService implements Service {

    /**
     * Set only at the end of start, so it stays false when loading throws, for example when a
     * published definition has no app ids.
     */
    private boolean fIsStarted;
    private static Log log = LogFactory.getLog(MServiceDefineService.class);

    /**
     * Holds the keys already handed to ServiceRegister, each being the entry key followed by the
     * protocol type, e.g. foo.consumerrpc, so later calls for the same pair do nothing.
     */
    private Set<String> hasRegister = new HashSet<>();

    @Override
    public String getName() {
        return "MServiceDefineManager";
    }

    @Override
    public boolean isStarted() {
        return fIsStarted;
    }

    @Override
    public void start() {
        hasRegister.add(null);// null 标记1次
        loadAndRegistry();

        // 如果是dubbo协议的rpc，服务定义注册完成后结束rpc服务发布
        if ("dubbo".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            // dubbo rpc
            ServiceStatus.finishRpcServiceStarting();
        }
        // Reached only when loadAndRegistry returns normally; exceptions escaping it pass straight
        // out of start.
        fIsStarted = true;
    }

    /**
     * 加载元数据，并进行分布式服务发布
     */
    private void loadAndRegistry() {
        ServiceLoader<MServiceDefineSPI> loaders = ServiceLoader.load(MServiceDefineSPI.class);
        ServiceCatalogCenter catalog = ServiceCatalogFactory.getCatalogCenter();
        // Merged definitions of all loaders; a name declared by two loaders keeps the later
        // loader's definition here.
        Map<String, MServiceDefineMeta> allDefines = new HashMap<>(2);
        for (MServiceDefineSPI mserviceloader : loaders) {
            try {
                // The catalog is updated before the merge. When loading or catalog registration
                // throws, that loader's definitions are left out of allDefines and are neither
                // cached nor published, while the remaining loaders still run.
                Map<String, MServiceDefineMeta> defines = mserviceloader.loadMetaDefine();
                // 目录注册
                catalog.regist(mserviceloader.type(), defines);
                allDefines.putAll(defines);
            } catch (Exception e) {
                log.error("MServiceDeclare error,"+mserviceloader.getClass().getName(),e);
            }
        }

        // 缓存定义
        cacheDefinedService(allDefines);
        // 注册默认服务
        registerInvokeServiceDefault();
        // 根据定义，服务发布
        registerDefinedService(allDefines);

    }

    /**
     * Every merged definition is cached, including those that registerDefinedService later skips.
     */
    private void cacheDefinedService(Map<String, MServiceDefineMeta> allDefines) {
        for (Map.Entry<String,MServiceDefineMeta> tempEntry :allDefines.entrySet()){
            KRegistryInstanceCatalog.registerDefineMeta(tempEntry.getValue());
        }
    }

    /**
     * For each definition marked to register its original interface and having an interface name,
     * publishes one service and one consumer entry per transport protocol. Example: service foo,
     * interface a.B, class a.BImpl, protocol rpc, split apps x and y gives foo.service the lines
     * interface=a.B, class=a.BImpl, transProtocolType=rpc, appIds=x,y, and foo.consumer the same
     * lines without class.
     */
    private void registerDefinedService(Map<String, MServiceDefineMeta> allDefines) {
        allDefines.forEach((name, define) -> {
            if (!define.isRegisterOrginalInteface()) {
                return;
            }
            String serviceName = define.getServiceName();
            String serviceInterface = define.getServiceInterface();
            if (serviceInterface == null) {
                return;
            }
            String serviceImpl = define.getServiceImplClass();
            Set<String> transTypes = define.getTransProtocolTypes();
            // Evaluated even without app splitting, so a definition with no app ids throws here
            // and ends the whole pass.
            String appids = this.getAppIds(serviceName, define.getAppIds());
            String appIdvalue = Instance.isAppSplit() ? "\nappIds=" + appids : "";
            for (String transTpye : transTypes) {
                String consumerKey = serviceName + ".consumer";
                String consumerValue = "interface=" + serviceInterface;

                String serviceKey = serviceName + ".service";
                String serviceValue = String.format("interface=%s\nclass=%s", serviceInterface, serviceImpl);
                // consumer中注入协议
                consumerValue += "\ntransProtocolType=" + transTpye + appIdvalue;
                serviceValue += "\ntransProtocolType=" + transTpye + appIdvalue;
                registerServiceAndConsumer(consumerKey, consumerValue, serviceKey, serviceValue, transTpye, false);
            }
        });
    }

    /**
     * Joins the app ids with commas, e.g. {"a","b"} gives a,b. A lone * is replaced by the
     * instance's own app ids, or kept as * when those are null or empty. Null or empty input
     * throws KDException naming the service.
     */
    private String getAppIds(String serviceName, String[] appIds) {
        if (appIds == null || appIds.length == 0) {
            throw new KDException(MServiceErrorCode.serviceNotDefineAppID, serviceName);
        }
        String[] thisAppIds = appIds;
        // id为*，取得所有的
        if (appIds.length == 1 && "*".equals(appIds[0])) {
            String[] sysAppIds = Instance.getAppIds();
            if (sysAppIds != null && sysAppIds.length > 0) {
                thisAppIds = sysAppIds;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String appId : thisAppIds) {
            sb.append(appId).append(",");
        }

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * web只注册消费 dubbo注册服务和消费
     *
     * @param cusomeKey
     * @param cusomeValue
     * @param serviceKey
     * @param serviceValue
     */
    private void registerServiceAndConsumer(String cusomeKey, String cusomeValue, String serviceKey, String serviceValue, String transTpye, boolean isInvokeService) {
        String[] configNames = Instance.getConfigAppName();
        // When non-empty, this system property replaces the instance's configured app names, split
        // on commas.
        String configDubboAppService = System.getProperty("dubbo.service.configAppName", "");
        // -Ddubbo.service.configAppName=bos,test,engine
        if (configDubboAppService.length() > 0) {
            configNames = configDubboAppService.split(",");
        }
        // An instance whose only app name is web registers just the consumer side of defined
        // services, while other instances, and InvokeService on any instance, register both sides.
        // Each key is marked in hasRegister before the attempt, so a failed registration is only
        // logged and the same key is not tried again.
        if (!isInvokeService && (configNames.length == 1) && "web".equals(configNames[0])) {
            // A consumer key already registered is not registered again.
            if (!hasRegister.add(cusomeKey + transTpye)) {
                return;
            }
            try {
                ServiceRegister.registerConsumer(cusomeKey, cusomeValue);
                log.info(String.format("regisger consumer: %s %s ", cusomeKey, cusomeValue));
            } catch (Exception e) {
                log.error(String.format("regisger consumer error: %s %s ", cusomeKey, cusomeValue), e);
            }
        } else {
            if (hasRegister.add(serviceKey + transTpye)) {
                try {
                    ServiceRegister.registerService(serviceKey, serviceValue);
                    log.info(String.format("regisger service: %s %s ", serviceKey, serviceValue));
                } catch (Exception e) {
                    log.error(String.format("regisger service error: %s %s ", serviceKey, serviceValue), e);
                }
            }
            if (hasRegister.add(cusomeKey + transTpye)) {
                try {
                    ServiceRegister.registerConsumer(cusomeKey, cusomeValue);
                    log.info(String.format("regisger consumer: %s %s ", cusomeKey, cusomeValue));
                } catch (Exception e) {
                    log.error(String.format("regisger consumer error: %s %s ", cusomeKey, cusomeValue), e);
                }
            }
        }
    }

    /**
     * 注册默认的InvokeService服务（rpc与http协议）
     */
    private void registerInvokeServiceDefault() {
        // Both protocols share the same keys; hasRegister keeps them apart because the protocol is
        // appended to each key.
        String[] transTpyes = new String[]{"rpc", "http"};
        for (String transTpye : transTpyes) {
            // 消费
            String consumerKey = "InvokeService.consumer";
            String consumerValue = "interface=kd.bos.service.InvokeService";

            // 服务
            String serviceKey = "invoke.service";
            String serviceValue = "interface=kd.bos.service.InvokeService\n" +
                    "class=kd.bos.service.invoke.InvokeServiceImpl";

            consumerValue += "\ntransProtocolType=" + transTpye;
            serviceValue += "\ntransProtocolType=" + transTpye;
            // Passing true registers InvokeService as service and consumer even on a web-only
            // instance; its values carry no appIds line.
            registerServiceAndConsumer(consumerKey, consumerValue, serviceKey, serviceValue, transTpye, true);
        }
    }

    @Override
    public void stop() {
        // Only clears the flag; nothing registered during start is withdrawn, and hasRegister
        // keeps its keys.
        fIsStarted = false;
    }

}
