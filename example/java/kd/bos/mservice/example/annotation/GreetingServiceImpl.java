/*
 * A service declared through @KService in group "example" for app "demo", with one method, greet.
 */
package kd.bos.mservice.example.annotation;

import kd.bos.mservice.annotation.KService;
import kd.bos.mservice.annotation.KServiceMethod;
import kd.bos.mservice.annotation.KServiceParam;

/**
 * 注解方式定义的服务，由 kservice.factories 的包扫描发现
 */
@KService(group = "example", name = "GreetingService", appIds = "demo", description = "greeting",
        dataCodec = "javaobj", transprotocalType = "rpc")
public class GreetingServiceImpl {

    /**
     * greet("world") returns "Hello, world".
     */
    @KServiceMethod(name = "greet", description = "greets someone")
    public String greet(@KServiceParam(paramName = "who") String name) {
        return "Hello, " + name;
    }
}
