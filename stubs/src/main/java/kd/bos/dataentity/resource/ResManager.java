package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        throw new UnsupportedOperationException("not yet");
    }
}
