package kd.bos.mservice.catalog;

/**
 * @description: 获得服务目录或目录服务中心的工厂
 */
public class ServiceCatalogFactory {

    /**
     * @description: 获得服务目录
     * @return kd.bos.mservice.catalog.ServiceCatalog
     */
    public static ServiceCatalog getCatalog() {
        // Both factory methods delegate to RemoteServiceCatalog, so the catalog and its center
        // share one implementation class.
        return RemoteServiceCatalog.getInstance();
    }

    /**
     * @description: 获得目录服务中心
     * @return kd.bos.mservice.catalog.ServiceCatalogCenter
     */
    public static ServiceCatalogCenter getCatalogCenter(){
        return RemoteServiceCatalog.getInstanceCenter();
    }
}
