package kd.mmc.mrp.common.enums;

/**
 * Material attribute codes as they are stored in the material data.
 */
public enum MaterialAttrEnum {
    /**
     * The code is text, so compare it with the material's text value, not a number.
     */
    PURCHASEDPART("10040");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
