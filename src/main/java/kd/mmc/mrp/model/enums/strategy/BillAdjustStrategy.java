/*
 * Gives each adjust suggestion a numeric code and a text alias; parseInt turns a code back into
 * its constant.
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * Suggestion made for a supply bill after balancing.
 */
public enum BillAdjustStrategy {
    NONE(0, "none"), ADVANCE(1, "advance"), DELAY(2, "delay"), CANCEL(3, "cancel");

    private final int value;

    private final String alias;

    BillAdjustStrategy(int value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public int getValue() {
        return value;
    }

    public String getAlias() {
        return alias;
    }

    public static BillAdjustStrategy parseInt(int value) {
        for (BillAdjustStrategy s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        // A code other than 0 to 3 gives NONE, e.g. parseInt(7) is NONE, so an unknown code never
        // fails.
        return NONE;
    }
}
