// Stand-in for the platform's logger interface; here LogFactory backs it with java.util.logging.
package kd.bos.logging;

/**
 * Logger used by the calculation node.
 */
public interface Log {
    void warn(String msg);

    void error(String msg, Throwable t);
}
