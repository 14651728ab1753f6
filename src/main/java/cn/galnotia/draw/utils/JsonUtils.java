/*
 * Wraps one shared Jackson ObjectMapper to convert objects to and from JSON strings and files.
 * Every method catches failures, prints the stack trace and reports them as null or false, so
 * callers never see an exception. configureMapper applies the lenient, null-omitting settings and
 * must run before they take effect.
 */
package cn.galnotia.draw.utils;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

public class JsonUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static void configureMapper() {
        // Without this setting, a JSON field with no matching property makes parsing fail.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Null properties are left out of toJson output and of written files.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    // 解析失败返回 null
    public static <T> T parseJson(Class<T> clazz, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return mapper.readValue(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 文件不存在或解析失败返回 null
    public static <T> T readJson(String filePath, Class<T> clazz) {
        File file = new File(filePath);
        // A missing path or a directory returns null without attempting a read.
        if (!file.isFile()) {
            return null;
        }
        try {
            return mapper.readValue(file, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 覆盖写入，必要时创建父目录
    public static boolean writeJson(String filePath, Object object) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // An existing parent directory is used as is. A path without a parent is written relative
        // to the working directory.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            mapper.writeValue(file, object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeJsonFile(Context context, String filePath, Object object) {
        return writeJson(filePath, object);
    }
}
