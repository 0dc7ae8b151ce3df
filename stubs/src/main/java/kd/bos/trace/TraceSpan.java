// Stand-in for the platform's trace span; here spans record nothing.
package kd.bos.trace;

/**
 * A traced span of work, closed when the work ends.
 */
public interface TraceSpan extends AutoCloseable {
    @Override
    void close();
}
