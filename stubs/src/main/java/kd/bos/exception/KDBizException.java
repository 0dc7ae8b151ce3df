// Stand-in for the platform's business exception (unchecked), thrown by the kitting statistics.
package kd.bos.exception;

/**
 * Business error with a message for the user.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
