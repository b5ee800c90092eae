/*
 * Marks a class for the API test page. value becomes its description and feature the group
 * ApiInfoUtils lists it under.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;

/**
 * 可在接口测试界面调用的类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiTest {
    String value();

    ApiTestFeatureEnum feature();
}
