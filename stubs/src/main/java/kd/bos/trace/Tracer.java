// Stand-in for the platform's tracer; here it hands out spans that record nothing.
package kd.bos.trace;

/**
 * Opens trace spans.
 */
public class Tracer {

    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
