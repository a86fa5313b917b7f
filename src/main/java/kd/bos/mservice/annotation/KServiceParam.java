/*
 * A runtime-retained parameter annotation whose only attribute gives the parameter's name, e.g.
 * "who" in GreetingServiceImpl.
 */
package kd.bos.mservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定服务方法参数的名称
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface KServiceParam {

    String paramName();
}
