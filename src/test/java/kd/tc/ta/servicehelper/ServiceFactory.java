/*
 * Holds a static map from service name to implementation class name, filled once when the class
 * loads.
 */
package kd.tc.ta.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Found through the setting cloudAppidMapping=ta=tc.
 */
public class ServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("StockService", "kd.bos.mservice.test.sample.factory.StockServiceImpl");
        serviceMap.put("ListService", "java.util.ArrayList");
    }
}
