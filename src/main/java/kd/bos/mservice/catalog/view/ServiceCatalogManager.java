/*
 * Serves the service view screen from the nodes under this cluster's runtime/serviceviewcatalog
 * path, read through the ZooEventifyCenter message center in the region given by the catalog
 * center. getAllCatalog builds a package tree from those child node names. getLocalAllCatalog
 * builds a tree from the local catalog's service info instead. getServiceByPackage reads the JSON
 * of each node matching a package and turns it into the MServiceInfo subtype that the JSON asks
 * for.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.util.JSONUtils;

/**
 * @description: View界面服务查询接口
 */
public class ServiceCatalogManager {

    private final static Log LOG = LogFactory.getLog(ServiceCatalogManager.class);

    /**
     * 获取全部目录树
     *
     * @return 目录树根节点
     */
    public static CatalogNode getAllCatalog() {
        CatalogNode root = new CatalogNode("root");
        //获取服务路径树
        List<String> viewCatalogList = getViewCatalogChildren();
        for (String tempPath : viewCatalogList) {
            // Only the text after the last "@@" is used as the package; a name with no "@@" is
            // taken whole. For example, "svc@@kd.a.b" adds kd.a.b to the tree.
            String[] pathArray = tempPath.split("@@");
            root.addPackage(pathArray[pathArray.length - 1]);
        }
        return root;
    }

    /**
     * 获取本地目录树
     *
     * @return 目录树根节点
     */
    public static CatalogNode getLocalAllCatalog() {
        CatalogNode root = new CatalogNode("root");
        Map<String, MServiceInfo> serviceInfoMap = ServiceCatalogFactory.getCatalog().getAllServiceInfo();
        for (Map.Entry<String, MServiceInfo> tempEntry : serviceInfoMap.entrySet()) {
            MServiceInfo tempMServiceInfo = tempEntry.getValue();
            // A null or empty package is ignored by addPackage.
            root.addPackage(tempMServiceInfo.getPkg());
        }
        return root;
    }

    /**
     * 根据包名称查询对应路径下的服务
     *
     * @return 服务信息列表
     */
    public static List<MServiceInfo> getServiceByPackage(String pkg) {
        List<MServiceInfo> serviceInfoList = new ArrayList<>(10);
        String region = ServiceCatalogFactory.getCatalogCenter().getRegionKey();
        // The path is scoped to this cluster's name, so each cluster reads its own catalog nodes.
        String parentPath = Instance.getClusterName() + "/runtime/serviceviewcatalog";
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
        List<String> childNameList = messageCenter.getChildrenNames(region, parentPath);
        for (String tempChildName : childNameList) {
            // A child name is "service@@package"; the package and its subpackages match: pkg
            // "kd.a" reads "x@@kd.a" and "x@@kd.a.b", not "x@@kd.ab".
            if ((tempChildName + ".").contains("@@" + pkg + ".")) {
                String jsonValue = messageCenter.getNodeValue(region, parentPath, tempChildName);
                try {
                    // The fromServiceFactory flag in the JSON picks the subtype, so that the
                    // method list is read into the matching method info class.
                    boolean isFromServiceFactory = Boolean.parseBoolean(JSONUtils.cast(jsonValue, Map.class).get("fromServiceFactory").toString());
                    MServiceInfo mServiceInfo;
                    if (isFromServiceFactory) {
                        mServiceInfo = JSONUtils.cast(jsonValue, ServiceFactoryMServiceInfo.class);
                    } else {
                        mServiceInfo = JSONUtils.cast(jsonValue, DefinedMServiceInfo.class);
                    }
                    serviceInfoList.add(mServiceInfo);
                } catch (Exception e) {
                    LOG.error("SeviceCatalogManager getServiceByPackage error,package=" + pkg, e);
                }
            }
        }
        // Empty when no node matches the package.
        return serviceInfoList;
    }

    /**
     * 获取服务目录树的子节点列表
     *
     * @return 子节点名称列表
     */
    private static List<String> getViewCatalogChildren() {
        String region = ServiceCatalogFactory.getCatalogCenter().getRegionKey();
        String parentPath = Instance.getClusterName() + "/runtime/serviceviewcatalog";
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
        return messageCenter.getChildrenNames(region, parentPath);
    }

}
