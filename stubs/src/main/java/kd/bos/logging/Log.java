package kd.bos.logging;

public interface Log {
    void warn(String msg);
    void error(String msg, Throwable t);
}
