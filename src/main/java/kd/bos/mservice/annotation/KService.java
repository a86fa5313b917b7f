/*
 * A runtime-retained type annotation describing a service. Only name is required; the other
 * attributes default to an empty string or an empty array.
 */
package kd.bos.mservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记服务实现类，由 KServiceProviderLoader 扫描发现，AnnotationScan 解析为服务定义
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KService {

    String group() default "";

    String name();

    String[] appIds() default {};

    String description() default "";

    String[] dataCodec() default {};

    String[] transprotocalType() default {};
}
