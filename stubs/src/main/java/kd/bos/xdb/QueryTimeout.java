package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {
    public void close() {
        throw new UnsupportedOperationException("not yet");
    }
}
