/*
 * Builds, once, a catalogue of the classes under kd.epm.epbs that carry @ApiTest, grouped by
 * feature. scan visits each class. toMethodVO turns each marked method into a MethodVO keyed by
 * its signature. toParameterVO describes each parameter and return value, recursing into classes
 * marked @ApiTestModel. The finished map is kept in a volatile field filled by double-checked
 * locking, and every caller gets that same instance.
 */
package kd.epm.epbs.common.apitest.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestModel;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.apitest.vo.ClassVO;
import kd.epm.epbs.common.apitest.vo.MethodVO;
import kd.epm.epbs.common.apitest.vo.ParameterVO;

import org.reflections.Reflections;
import org.reflections.scanners.TypeAnnotationsScanner;

/**
 * Scans the project's classes for @ApiTest and lists their @ApiTestMethod methods by feature. The
 * classpath does not change while running, so the scan is made once.
 */
public class ApiInfoUtils {

    /**
     * Only classes under this package prefix are scanned; annotated classes elsewhere are not
     * listed.
     */
    private static final String SCAN_PACKAGE = "kd.epm.epbs";

    /**
     * Stays null until the first call. volatile makes a thread that sees it non-null also see the
     * fully built map.
     */
    private static volatile Map<ApiTestFeatureEnum, List<ClassVO>> apiInfos;

    /**
     * Features in declaration order, classes by name, methods by their full info.
     */
    public static Map<ApiTestFeatureEnum, List<ClassVO>> scanBusinessPackageClassWithApiTestAnnotation() {
        // The unlocked check lets calls after the first skip the lock.
        if (apiInfos == null) {
            synchronized (ApiInfoUtils.class) {
                // Checked again under the lock, so two threads racing on the first call do not
                // both scan.
                if (apiInfos == null) {
                    apiInfos = scan();
                }
            }
        }
        return apiInfos;
    }

    private static Map<ApiTestFeatureEnum, List<ClassVO>> scan() {
        Reflections reflections = new Reflections(SCAN_PACKAGE, new TypeAnnotationsScanner());
        // An EnumMap iterates in enum declaration order; a feature with no class gets no key.
        Map<ApiTestFeatureEnum, List<ClassVO>> map = new EnumMap<>(ApiTestFeatureEnum.class);
        // Sorting by class name keeps each feature's list in a stable order whatever order the
        // scanner returns.
        reflections.getTypesAnnotatedWith(ApiTest.class, true).stream()
                .sorted(Comparator.comparing(Class::getName))
                .forEach(clazz -> {
                    ApiTest apiTest = clazz.getAnnotation(ApiTest.class);
                    ClassVO classVO = new ClassVO();
                    classVO.setName(clazz.getName());
                    classVO.setDescription(apiTest.value());
                    // getDeclaredMethods takes only methods declared in the class itself, not
                    // inherited ones, whatever their visibility.
                    classVO.setMethods(Arrays.stream(clazz.getDeclaredMethods())
                            .filter(m -> m.isAnnotationPresent(ApiTestMethod.class))
                            .map(ApiInfoUtils::toMethodVO)
                            .sorted(Comparator.comparing(MethodVO::getFullMethodInfo))
                            .collect(Collectors.toList()));
                    map.computeIfAbsent(apiTest.feature(), k -> new ArrayList<>()).add(classVO);
                });
        return map;
    }

    /**
     * Parameter names are the compiled ones: the source names when compiled with -parameters,
     * else arg0, arg1, ...
     */
    private static MethodVO toMethodVO(Method method) {
        ApiTestMethod apiTestMethod = method.getAnnotation(ApiTestMethod.class);
        MethodVO methodVO = new MethodVO();
        methodVO.setName(method.getName());
        methodVO.setDescription(apiTestMethod.value());
        methodVO.setCanTest(apiTestMethod.test());
        // Uses simple type names: method run(String, long) of a.B gives "a.B.run(String,long)",
        // which also serves as the sort key.
        methodVO.setFullMethodInfo(method.getDeclaringClass().getName() + "." + method.getName() + "("
                + Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName).collect(Collectors.joining(",")) + ")");
        Parameter[] parameters = method.getParameters();
        List<ParameterVO> parameterVOs = new ArrayList<>(parameters.length);
        for (int i = 0; i < parameters.length; i++) {
            ApiTestParam apiTestParam = parameters[i].getAnnotation(ApiTestParam.class);
            // Each parameter gets its own empty path, so the expansion guard does not carry from
            // one parameter to the next.
            parameterVOs.add(toParameterVO(parameters[i].getName(), parameters[i].getType(), parameters[i].getParameterizedType(), apiTestParam, new HashSet<>()));
        }
        methodVO.setParameterNames(parameterVOs);
        // The return value is named "return" and has no @ApiTestParam, so its description is empty
        // unless its type is a model.
        methodVO.setReturnParameter(toParameterVO("return", method.getReturnType(), method.getGenericReturnType(), null, new HashSet<>()));
        return methodVO;
    }

    /**
     * A model's marked fields are listed in turn; a model met again below itself is not expanded.
     */
    private static ParameterVO toParameterVO(String name, Class<?> clazz, Type type, ApiTestParam apiTestParam, Set<Class<?>> path) {
        ParameterVO parameterVO = new ParameterVO();
        parameterVO.setName(name);
        // Strips every qualifier before a dot or $: "java.util.List<java.lang.Long>" becomes
        // "List<Long>", and "a.Outer$Inner" becomes "Inner".
        parameterVO.setClassName(type.getTypeName().replaceAll("\\w+[.$]", ""));
        parameterVO.setFullClassName(clazz.getName());
        parameterVO.setDescription(apiTestParam != null ? apiTestParam.value() : "");
        parameterVO.setExample(apiTestParam != null ? apiTestParam.example() : "");
        // add returns false when the class is already on the current chain, so a model nested
        // inside itself is not expanded again and the recursion ends.
        if (clazz.isAnnotationPresent(ApiTestModel.class) && path.add(clazz)) {
            parameterVO.setModel(true);
            // A description from the parameter's own annotation takes precedence over the model's
            // description.
            if (apiTestParam == null) {
                parameterVO.setDescription(clazz.getAnnotation(ApiTestModel.class).value());
            }
            List<ParameterVO> fields = new ArrayList<>();
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(ApiTestParam.class)) {
                    // Each field gets a copy of the path, so the same model in two sibling fields
                    // is expanded in both and only a true cycle is cut.
                    fields.add(toParameterVO(field.getName(), field.getType(), field.getGenericType(),
                            field.getAnnotation(ApiTestParam.class), new HashSet<>(path)));
                }
            }
            parameterVO.setModelFields(fields);
        }
        return parameterVO;
    }
}
