package kd.mmc.mrp.common.util;

public class SerializableUtils {
    public static <T> T fromSerializedString(String str, Class<T> clazz) {
        throw new UnsupportedOperationException("not yet");
    }
}
