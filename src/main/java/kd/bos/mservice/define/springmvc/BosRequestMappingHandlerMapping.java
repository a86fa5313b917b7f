package kd.bos.mservice.define.springmvc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.MethodIntrospector;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Reads the request mappings of controller classes with no application context or servlet
 * container, and records each handler method with its URI pattern by class name. The controller
 * is never instantiated: its handler methods hold the bean name, resolved to the class by a bean
 * factory that only knows its definition.
 */
public class BosRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    private final DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();

    private final Map<String, List<MserviceUriMethod>> bosUriMethodsMap = new ConcurrentHashMap<>();

    /**
     * Overridden so that SpringMVCServiceMetaFactory, in this package, may call it.
     */
    @Override
    protected boolean isHandler(Class<?> beanType) {
        return super.isHandler(beanType);
    }

    /**
     * Records the mapped methods of the class instead of registering them for requests.
     *
     * @param handler 控制器类
     */
    @Override
    protected void detectHandlerMethods(Object handler) {
        Class<?> handlerType = (Class<?>) handler;
        String beanName = handlerType.getName();
        beanFactory.registerBeanDefinition(beanName, new RootBeanDefinition(handlerType));
        Map<Method, RequestMappingInfo> methods = MethodIntrospector.selectMethods(handlerType,
                (MethodIntrospector.MetadataLookup<RequestMappingInfo>) method -> getMappingForMethod(method, handlerType));
        List<MserviceUriMethod> uriMethods = new ArrayList<>(methods.size());
        // A method mapped to several patterns is recorded with the first one.
        methods.forEach((method, mapping) -> uriMethods.add(new MserviceUriMethod(
                new HandlerMethod(beanName, beanFactory, method), mapping.getPatternValues().iterator().next())));
        bosUriMethodsMap.put(beanName, uriMethods);
    }

    public List<MserviceUriMethod> getBosUriMethods(String className) {
        return bosUriMethodsMap.getOrDefault(className, Collections.emptyList());
    }

    /**
     * 处理器方法及其原始URI
     */
    public static class MserviceUriMethod {

        private final HandlerMethod handlerMethod;

        private final String originalUri;

        public MserviceUriMethod(HandlerMethod handlerMethod, String originalUri) {
            this.handlerMethod = handlerMethod;
            this.originalUri = originalUri;
        }

        public HandlerMethod getHandlerMethod() {
            return handlerMethod;
        }

        public String getOriginalUri() {
            return originalUri;
        }
    }
}
