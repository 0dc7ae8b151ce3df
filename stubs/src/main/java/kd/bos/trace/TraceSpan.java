package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    void close();
}
