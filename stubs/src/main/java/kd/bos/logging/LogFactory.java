package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        throw new UnsupportedOperationException("not yet");
    }
}
