package kd.mmc.mrp.model.enums.strategy;

/**
 * How a supply org covers the share of a requirement that is passed to it.
 */
public enum BillSupplyStrategy {
    /**
     * getValue gives the letter code, not the constant name.
     */
    DIRECT("A"), TRANSFER("B");

    private final String value;

    BillSupplyStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
