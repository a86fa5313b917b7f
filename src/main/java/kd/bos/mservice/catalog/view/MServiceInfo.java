/*
 * A mutable bean for one service in the catalog view: its name, cloud, app id, package,
 * description, and whether it came from a service factory. CatalogTest shows PriceService with
 * package kd.bos.mservice.test.sample.resource and app id "p1", and ListService with cloud "tc".
 */
package kd.bos.mservice.catalog.view;

/**
 * @description: 服务目录中展示的服务信息
 */
public class MServiceInfo {
    private String serviceName;
    private String cloud;
    /**
     * A single string, unlike the app id array in MServiceDefineMeta.
     */
    private String appId;
    /**
     * The dotted package name, which the view tree splits into one node per segment.
     */
    private String pkg;
    private String desc;
    /**
     * Written to the view catalog as "fromServiceFactory"; getServiceByPackage reads it back to
     * choose the subclass.
     */
    private boolean fromServiceFactory;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isFromServiceFactory() {
        return fromServiceFactory;
    }

    public void setFromServiceFactory(boolean fromServiceFactory) {
        this.fromServiceFactory = fromServiceFactory;
    }
}
