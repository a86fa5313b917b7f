/*
 * Static Jackson helpers. toString writes with or without null properties, and cast reads JSON
 * into a class, failing on unknown properties unless told otherwise. The two mappers are built
 * once and shared.
 */
package kd.bos.mservice.util;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

/**
 * JSON读写，基于Jackson
 */
public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A separate mapper, so the inclusion setting never changes MAPPER.
     */
    private static final ObjectMapper NON_NULL_MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * @param ignoreNull 为true时不输出值为null的属性
     */
    public static String toString(Object obj, boolean ignoreNull) throws IOException {
        // For an object whose desc is null, true leaves "desc" out, while false writes
        // "desc":null.
        return (ignoreNull ? NON_NULL_MAPPER : MAPPER).writeValueAsString(obj);
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        // A strict read: any property the class can't set makes Jackson throw, and that exception
        // is an IOException.
        return cast(json, false, clazz);
    }

    /**
     * @param ignoreUnknown 为true时跳过类中无法设置的属性，如只有getter的派生属性 pkg
     */
    public static <T> T cast(String json, boolean ignoreUnknown, Class<T> clazz) throws IOException {
        // without(...) returns a new reader, so the shared mapper's settings stay unchanged for
        // other callers.
        ObjectReader reader = MAPPER.readerFor(clazz);
        return (ignoreUnknown ? reader.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES) : reader).readValue(json);
    }
}
