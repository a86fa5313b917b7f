/*
 * Starts the service definition service and then prints four views of what it loaded: the
 * definitions grouped by type, with each method's name and path; the catalog view tree; the
 * services under package kd.demo.shop, with cloud and app id; and every registration value under
 * the message center's "registry" tree. All the printing comes after start(), which the tests show
 * fills the catalog and the registry.
 */
package kd.bos.mservice.example;

import java.util.List;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.mservice.MServiceDefineService;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.catalog.view.CatalogNode;
import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.catalog.view.ServiceCatalogManager;
import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * 宿主示例：创建并启动服务定义服务，打印加载的定义、目录树、某包下的服务及注册中心的注册信息
 */
public class ExampleHost {

    public static void main(String[] args) {
        MServiceDefineService service = new MServiceDefineService();
        service.start();
        System.out.println(service.getName() + " started: " + service.isStarted());

        System.out.println("== definitions by type");
        ServiceCatalogFactory.getCatalog().getServiceDefineOfType().forEach((type, defines) -> {
            for (MServiceDefineMeta define : defines) {
                System.out.println("[" + type + "] " + define.getServiceName() + " " + define.getTransProtocolTypes());
                for (MServiceDefineMeta.MethodDefine method : define.getMethods()) {
                    System.out.println("    " + method.getServiceMethodName() + " " + method.getServiceMethodPath());
                }
            }
        });

        System.out.println("== view tree");
        printNode(ServiceCatalogManager.getAllCatalog(), "");

        System.out.println("== services of package kd.demo.shop");
        for (MServiceInfo info : ServiceCatalogManager.getServiceByPackage("kd.demo.shop")) {
            System.out.println(info.getServiceName() + " cloud=" + info.getCloud() + " appId=" + info.getAppId());
        }

        System.out.println("== registrations");
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
        // Registry keys are the children of "/", such as "PriceService.service", and each key's
        // own children are its registration values.
        for (String key : messageCenter.getChildrenNames("registry", "/")) {
            for (String value : messageCenter.getChildrenNames("registry", "/" + key)) {
                // A value spans several lines, e.g. "interface=X\ntransProtocolType=rpc", and
                // prints on one line as "interface=X; transProtocolType=rpc".
                System.out.println(key + ": " + value.replace("\n", "; "));
            }
        }
    }

    private static void printNode(CatalogNode node, String indent) {
        // Walks the tree depth-first, adding two spaces of indent per level; the package is shown
        // only for nodes that have one.
        System.out.println(indent + node.getName() + (node.getPkg() != null ? "  (" + node.getPkg() + ")" : ""));
        List<CatalogNode> children = node.getChildren();
        for (CatalogNode child : children) {
            printNode(child, indent + "  ");
        }
    }
}
