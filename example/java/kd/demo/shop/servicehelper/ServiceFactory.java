/*
 * Keeps a static map from service name to implementation class name, filled once when the class is
 * initialized.
 */
package kd.demo.shop.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 云 demo、应用 shop 的服务工厂，由系统属性 cloudAppidMapping=shop=demo 找到
 */
public class ServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("StockService", "kd.demo.shop.service.StockServiceImpl");
    }
}
