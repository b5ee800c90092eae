/*
 * Wraps one shared Jackson ObjectMapper, configured once in a static block, with helpers that turn
 * objects into JSON text and parse text back. Unknown properties are ignored, empty beans
 * serialize, and floating-point numbers read into untyped targets become BigDecimal. The to-JSON
 * helpers and the Class and JavaType parse overloads log failures and return null, while the
 * TypeReference overload throws instead.
 */
package kd.epm.epbs.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JSONUtils {

    private static final Log log = LogFactory.getLog(JSONUtils.class);

    /**
     * The mapper is public and mutable, so a configure call made anywhere changes the behaviour of
     * every method in this class.
     */
    public static final ObjectMapper mapper = new ObjectMapper();

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static final JavaType strType = getMapper().getTypeFactory().constructType(String.class);

    static {
        // 反序列化属性不存在不抛异常
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // 序列化空对象不抛异常
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // float类型转为为BigDecimal
        mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    }

    public static String toString(Object object) {
        String jsonStr = null;
        try {
            jsonStr = mapper.writeValueAsString(object);
        } catch (Throwable ex) {
            log.error("toJSONString error:", ex);
        }
        return jsonStr;
    }

    public static String toJson(Object object, DateFormat format) {
        // The date format applies to this call only; the shared mapper keeps its own.
        String jsonStr = null;
        try {
            jsonStr = mapper.writer(format).writeValueAsString(object);
        } catch (Throwable ex) {
            log.error("toJSONString error:", ex);
        }
        return jsonStr;
    }

    public static <T> T parse(String jsonStr, Class<T> valueType) {
        // Blank or null text gives null without calling Jackson, the same result as a parse
        // failure, so callers cannot tell the two apart.
        if (jsonStr == null || jsonStr.trim().length() == 0) {
            return null;
        }
        try {
            return mapper.readValue(jsonStr, valueType);
        } catch (IOException ex) {
            log.error("parse JSONString error:", ex);
            return null;
        }
    }

    /**
     * 带泛型的转换
     */
    public static <T> T parse(String jsonStr, JavaType javaType) {
        if (jsonStr == null || jsonStr.trim().length() == 0 || javaType == null) {
            return null;
        }
        try {
            return mapper.readValue(jsonStr, javaType);
        } catch (IOException ex) {
            log.error("parse JSONString error:", ex);
            return null;
        }
    }

    /**
     * This overload has no blank check, and any failure, including one on empty text, is rethrown
     * wrapped in IllegalArgumentException.
     */
    public static <T> T parse(String jsonString, TypeReference<T> typeReference) {
        try {
            return mapper.readValue(jsonString, typeReference);
        } catch (Throwable throwable) {
            throw new IllegalArgumentException(throwable);
        }
    }

    public static <T> T parseFormMap(Map map, Class<?> clazz) {
        // Round-trips the map through JSON text, so {"a": 1.5} fills a bean field named a. If
        // serializing fails, the null text makes parse return null.
        return (T) parse(toString(map), clazz);
    }


}
