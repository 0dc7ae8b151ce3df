// Stand-in for the platform's request context; here one context for the whole process, whose
// user is a fixed id.
package kd.bos.context;

/**
 * Context of the current request: who runs it.
 */
public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return 1L;
    }
}
