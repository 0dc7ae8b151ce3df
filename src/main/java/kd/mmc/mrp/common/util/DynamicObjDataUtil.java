package kd.mmc.mrp.common.util;

/**
 * Checks on id values read from data objects.
 */
public class DynamicObjDataUtil {

    /**
     * True when the id text is null, blank, "null" or the number 0.
     */
    public static boolean isNullStringOr0Long(String value) {
        // Null and whitespace-only text both count as empty.
        String text = value == null ? "" : value.trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return true;
        }
        try {
            // Signs and leading zeros still parse: "00", "-0" and "+0" are all 0. Text that is not
            // a long, such as "1.0" or a value too large for a long, gives false.
            return Long.parseLong(text) == 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
