/*
 * ApiInfoUtils copies value into the description and example into the example, for parameters and
 * for a model's non-static fields.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口测试的参数（或参数对象的字段）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ApiTestParam {
    String value();

    String example() default "";

    String dateTimeFormat() default "yyyy-MM-dd";
}
