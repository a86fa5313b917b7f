/*
 * Service info that the instance initializer flags as coming from the service factory when it is
 * created. Its methods are held as ServiceFactoryMMethodInfo in an insertion-ordered list.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过 MserviceFactory API接口获得的服务类型
 */
public class ServiceFactoryMServiceInfo extends MServiceInfo {
    {
        this.setFromServiceFactory(true);
    }

    private List<ServiceFactoryMMethodInfo> methods = new ArrayList<>();

    public List<ServiceFactoryMMethodInfo> getMethods() {
        return methods;
    }

    public void addMethod(ServiceFactoryMMethodInfo m) {
        methods.add(m);
    }
}
