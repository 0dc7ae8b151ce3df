package kd.mmc.mrp.model.enums.strategy;

/**
 * Plan mode of a material: the kind of plan that covers it.
 */
public enum MaterialPlanMode {
    /**
     * getValue gives the letter code, not the constant name.
     */
    MPS("A"), MRP("B"), REORDERPOINT("C");

    private final String value;

    MaterialPlanMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
