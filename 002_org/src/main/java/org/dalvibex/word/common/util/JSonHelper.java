/*
 * Converts between Java objects and JSON text through two libraries: fastjson for trimmed output
 * and quick parsing, and Jackson for the other reads and writes. A static initializer builds two
 * shared Jackson mappers once, at class load. fromObject and both Jackson readers use the mapper
 * that omits empty values, and fromObjectAlways uses the one that writes every property. I/O and
 * mapping failures in the Jackson methods are logged and turned into a null result, and readValue
 * also dumps the text it could not parse to a temporary file. Trimmed output hands property
 * selection to a new TrimFilter on each call.
 */
package org.dalvibex.word.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.IOHelper;

/**
 * 
 * Json解析辅助类<br/>
 */
public class JSonHelper {
    
    private JSonHelper() {
    }

    public static void main(String[] args) {
    }

    
    private static final Logger log = LoggerFactory.getLogger(JSonHelper.class);
    /**
     * Shared by fromObject, readValue and parseWithJackson; when writing, it leaves out null and
     * empty values.
     */
    private static ObjectMapper nonEmptyMapper;
    /**
     * Used only by fromObjectAlways; it writes every property, nulls included.
     */
    private static ObjectMapper alwaysMapper;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    static {
        // Both mappers share one yyyy-MM-dd formatter. Each configuration step has its own try, so
        // a Throwable in one step does not stop the later steps. A failed setting stays at the
        // mapper's default.
        synchronized (JSonHelper.class) {
            SimpleDateFormat myDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            nonEmptyMapper = new ObjectMapper();
            nonEmptyMapper.getSerializationConfig().withDateFormat(myDateFormatter);

            alwaysMapper = new ObjectMapper();
            alwaysMapper.getSerializationConfig().withDateFormat(myDateFormatter);

            try {
                nonEmptyMapper.getSerializationConfig().setDateFormat(myDateFormatter);
                alwaysMapper.getSerializationConfig().setDateFormat(myDateFormatter);

            } catch (Throwable e) {
                System.out.println("error: JSonHelper--> objectMapping.getSerializationConfig().setDateFormat is deprecation "
                        + e.getMessage());
            }

            try {
                nonEmptyMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);
                alwaysMapper.setSerializationInclusion(JsonSerialize.Inclusion.ALWAYS);
            } catch (Throwable e) {
            }
            try {
                // Unknown JSON properties are skipped instead of failing the read, so input with
                // extra keys still maps onto valueType.
                nonEmptyMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                alwaysMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            } catch (Throwable e) {
            }

        }
    }

    /**
     * 
     * 从java对象转JSon字符串（走杰森），过滤空值与默认值
     * 
     * @param obj
     * @param ignoreKey
     * @return <br/>
     */
    public static String fromObjectWithTrim(Object obj, String ignoreKey) {
        // A new TrimFilter is built for each call, so its reflection caches last only for this
        // serialization. ignoreKey selects which IgnoreKey-annotated properties are dropped. The
        // empty feature array adds no fastjson features.
        return JSON.toJSONString(obj, new TrimFilter(ignoreKey), new SerializerFeature[0]);
    }
    
    
    /**
     * 
     * 从字符串转成JAVA对象(走杰克逊)
     * 
     * @param content
     * @param valueType
     * @return<br/>
     */
    public static <T> T readValue(String content, Class<?> valueType) {
        try {
            // The cast to T is unchecked, so a mismatch between T and valueType shows up at the
            // caller's assignment, not here.
            return (T) nonEmptyMapper.readValue(content, valueType);
        } catch (JsonParseException e) {
            // On a parse failure the raw content is saved and null is returned, so callers must
            // treat null as failure.
            log.error(e.getMessage());
            e.printStackTrace();
            saveToTempFile(content, valueType);
        } catch (JsonMappingException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            saveToTempFile(content, valueType);
        } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            saveToTempFile(content, valueType);
        }
        return null;
    }

    /**
     * 
     * 临时保存文件
     * 
     * @param content
     * @param valueType<br/>
     */
    private static void saveToTempFile(String content, Class<?> valueType) {
        String property = System.getProperty("java.io.tmpdir");
        // The dump is named after the current millisecond, for example tmpdir/eson/<millis>.json,
        // so two failures in the same millisecond get the same name.
        String fileName = property + File.separator + "eson" + File.separator + new Date().getTime() + ".json";
        try {
            // Write failures are only logged, so readValue still goes on to return null.
            IOHelper.saveAsFile(content.getBytes("UTF-8"), fileName);
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 
     * 从字符串转成JAVA对象（走杰森）
     * 
     * @param content
     * @param valueType
     * @return<br/>
     */
    public static <T> T fastParse(String content, Class<?> valueType) {
        // Unlike the Jackson readers, this method does not catch fastjson exceptions, so they
        // reach the caller.
        return (T) JSON.parseObject(content, valueType);

    }

    
    /**
     * 
     * 从java对象转JSon字符串（走杰克逊），不输出空值
     * 
     * @param value
     * @return<br/>
     */
    public static String fromObject(Object value) {
        try {
            // Any exception is logged and gives null. Null and empty values are left out of the
            // text.
            return nonEmptyMapper.writeValueAsString(value);
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * 从java对象转JSon字符串（走杰克逊），输出全部属性
     * 
     * @param value
     * @return<br/>
     */
    public static String fromObjectAlways(Object value) {
        try {
            // Any exception is logged and gives null. All properties are written, with nulls
            // written out as null.
            return alwaysMapper.writeValueAsString(value);
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * 从字符串转成JAVA对象(走杰克逊)
     * 
     * @param content
     * @param valueType
     * @return<br/>
     */
    public static <T> T parseWithJackson(String content, Class<?> valueType) {
        try {
            // Works like readValue, except that any exception, runtime ones included, is caught
            // and no temporary file is written.
            return (T) nonEmptyMapper.readValue(content, valueType);
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

}
