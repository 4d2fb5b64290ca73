/*
 * Converts between Java objects and JSON text through two statically configured Jackson 1.x
 * mappers, plus fastjson for the trimming serializer and the fast parser. mapper leaves out empty
 * values when writing and alwaysMapper writes every property; both format dates as yyyy-MM-dd and
 * ignore unknown properties when reading. The Jackson methods catch failures, log them and return
 * null, and readValue also saves the rejected JSON to a temporary file. fastParse lets fastjson's
 * exceptions reach the caller.
 */
package org.dalvibex.word.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.template.annotation.TrimFilter;

import system.io.IOHelper;

public class JSonHelper {
    private JSonHelper() {
    }

    /**
     * Prints sample BigDecimal serializations; new BigDecimal(12.0) has scale 0, so it prints 12,
     * and setScale(2) prints 12.00.
     */
    public static void main(String[] args) {
        Map testObj = new HashMap();
        testObj.put("v1", new BigDecimal(12));
        testObj.put("v2", new BigDecimal(12345678912345.0));
        testObj.put("v3", new BigDecimal(12345678912345.0).setScale(2));

        System.out.println(JSON.toJSONString(testObj));
        System.out.println(new BigDecimal(12.0).scale());
        System.out.println(new BigDecimal(12.0).toPlainString());
        System.out.println(new BigDecimal(12.0).setScale(2).toPlainString());
    }

    private static final Logger logger = LoggerFactory.getLogger(JSonHelper.class);
    private static ObjectMapper mapper;
    private static ObjectMapper alwaysMapper;

    static {
        synchronized (JSonHelper.class) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            mapper = new ObjectMapper();
            mapper.getSerializationConfig().withDateFormat(df);

            alwaysMapper = new ObjectMapper();
            alwaysMapper.getSerializationConfig().withDateFormat(df);

            // Each configuration step sits in its own try, so a failure in one still leaves the
            // later settings applied.
            try {
                mapper.getSerializationConfig().setDateFormat(df);
                alwaysMapper.getSerializationConfig().setDateFormat(df);
            } catch (Throwable ex) {
                System.out.println(
                        "error: JSonHelper--> objectMapping.getSerializationConfig().setDateFormat is deprecation " + ex.getMessage());
            }

            try {
                // NON_EMPTY drops null and empty values from fromObject output, while ALWAYS keeps
                // them for fromObjectAlways.
                mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);
                alwaysMapper.setSerializationInclusion(JsonSerialize.Inclusion.ALWAYS);
            } catch (Throwable ex) {
            }

            // 解析json的时候不处理未知属性
            try {
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                alwaysMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Serializes with fastjson, applying a TrimFilter built from key while each property is
     * written; no serializer features are enabled.
     */
    @SuppressWarnings("deprecation")
    public static String fromObjectWithTrim(Object object, String key) {
        return JSON.toJSONString(object, new TrimFilter(key), new SerializerFeature[0]);
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    public static <T extends Object> T readValue(String json, Class<?> clazz) {
        try {
            return (T) mapper.readValue(json, clazz);
        } catch (JsonParseException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            saveToTempFile(json, clazz);
        } catch (JsonMappingException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            saveToTempFile(json, clazz);
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            saveToTempFile(json, clazz);
        }
        return null;
    }

    /**
     * Writes the JSON as UTF-8 to an eson folder under java.io.tmpdir, naming the file after the
     * current time in milliseconds; write errors are only logged.
     */
    private static void saveToTempFile(String json, Class<?> clazz) {
        String pathStr = System.getProperty("java.io.tmpdir");
        pathStr = pathStr + File.separator + "eson" + File.separator + new Date().getTime() + ".json";
        try {
            IOHelper.saveAsFile(json.getBytes("UTF-8"), pathStr);
        } catch (UnsupportedEncodingException e1) {
            logger.error(e1.getMessage());
            e1.printStackTrace();
        } catch (IOException e1) {
            logger.error(e1.getMessage());
            e1.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Object> T fastParse(String json, Class<?> clazz) {
        // There is no exception handling here, so fastjson parse errors propagate to the caller.
        return (T) JSON.parseObject(json, clazz);
    }

    public static String fromObject(Object object) {
        try {
            // Returns null instead of throwing when serialization fails.
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as fromObject, except that null and empty properties are written as well.
     */
    public static String fromObjectAlways(Object object) {
        try {
            return alwaysMapper.writeValueAsString(object);
        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Object> T parseWithJackson(String json, Class<?> clazz) {
        try {
            return (T) mapper.readValue(json, clazz);
        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
}
