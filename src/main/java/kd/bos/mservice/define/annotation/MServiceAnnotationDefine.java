/*
 * Service definition loader of type "annotation". It asks KServiceProviderLoader for the class
 * names registered under that type, using this class's loader. It then passes them to
 * AnnotationScan.scan, whose map of definitions keyed by service name is returned.
 */
package kd.bos.mservice.define.annotation;

import java.util.Map;
import java.util.Set;

import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;

/**
 * @description:  注解方式的服务定义加载
 */
public class MServiceAnnotationDefine implements MServiceDefineSPI {
    @Override
    public Map<String, MServiceDefineMeta> loadMetaDefine( ) {
        Set<String> serviceNames = KServiceProviderLoader.loadKservice(type(), this.getClass().getClassLoader());
        return AnnotationScan.scan(serviceNames);
    }

    @Override
    public String type() {
        return "annotation";
    }
}
