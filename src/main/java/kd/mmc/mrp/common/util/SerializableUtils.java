package kd.mmc.mrp.common.util;

import com.alibaba.fastjson.JSON;

/**
 * Turns serialized (JSON) text back into objects.
 */
public class SerializableUtils {

    public static <T> T fromSerializedString(String str, Class<T> clazz) {
        // Any fastjson parse error reaches the caller unchanged.
        return JSON.parseObject(str, clazz);
    }
}
