package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        throw new UnsupportedOperationException("not yet");
    }
}
