package kd.bos.mq;

public interface MessageAcker {
}
