package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean equalsIgnoreCase(String a, String b) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean isBlank(String s) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean isNotBlank(String s) {
        throw new UnsupportedOperationException("not yet");
    }
}
