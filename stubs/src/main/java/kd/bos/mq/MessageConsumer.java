// Stand-in for the platform's message queue consumer; here the runner calls it with each event.
package kd.bos.mq;

/**
 * Receives messages from a queue.
 */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
