package kd.mmc.mrp.exception;

/**
 * An error of the MRP calculation; the message is formatted with the given arguments.
 */
public class MRPBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MRPBizException(String message, Object... args) {
        // Without args the message is used as it is, so a literal % in it needs no escaping.
        super(args == null || args.length == 0 ? message : String.format(message, args));
    }
}
