package kd.mmc.mrp.model.enums.strategy;

/**
 * How a supply bill may be split when only part of it is needed.
 */
public enum BillSplitStrategy {
    /**
     * Unlike the other strategy enums, these constants carry no code.
     */
    NONE, PART, WHOLE;
}
