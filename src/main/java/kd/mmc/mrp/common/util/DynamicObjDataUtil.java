package kd.mmc.mrp.common.util;

public class DynamicObjDataUtil {
    public static boolean isNullStringOr0Long(String value) {
        throw new UnsupportedOperationException("not yet");
    }
}
