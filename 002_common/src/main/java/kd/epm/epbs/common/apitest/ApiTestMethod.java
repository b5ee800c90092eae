/*
 * value becomes the method's description. ApiInfoUtils lists only a class's own declared methods
 * that carry this annotation.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口测试的方法；test 为 false 时只展示不可调用
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiTestMethod {
    String value();

    boolean test() default true;
}
