/*
 * Pairs each material attribute with a numeric code, read through getValue; codes step by ten from
 * 10020 to 10070.
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * Material attributes: how a material is supplied.
 */
public enum MaterialAttribute {
    PHANTOMPART(10020), FABRICATEDPART(10030), PURCHASEDPART(10040), EXTERNALPROCESSINPART(10050),
    STORAGEPART(10060), OTHER(10070);

    private final int value;

    MaterialAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
