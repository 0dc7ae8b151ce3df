package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean isBlank(String s) {
        throw new UnsupportedOperationException("not yet");
    }
}
