// Stand-in for the platform's query timeout scope; the in-memory queries here need no timeout,
// so closing it does nothing.
package kd.bos.xdb;

/**
 * Scope of a query timeout, closed when the queries of the scope are done.
 */
public class QueryTimeout implements AutoCloseable {

    @Override
    public void close() {
    }
}
