package kd.bos.context;

public class RequestContext {
    public static RequestContext get() {
        throw new UnsupportedOperationException("not yet");
    }
    public long getCurrUserId() {
        throw new UnsupportedOperationException("not yet");
    }
}
