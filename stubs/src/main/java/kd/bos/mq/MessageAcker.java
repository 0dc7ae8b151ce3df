// Stand-in for the platform's message queue acknowledger; here the runner's queue implements it.
package kd.bos.mq;

/**
 * Acknowledges a handled message.
 */
public interface MessageAcker {
    void ack(String messageId);
}
