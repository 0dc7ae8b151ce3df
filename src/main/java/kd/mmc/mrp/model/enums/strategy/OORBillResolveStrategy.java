package kd.mmc.mrp.model.enums.strategy;

/**
 * What the balance does with bills whose dates lie outside the plan range.
 */
public enum OORBillResolveStrategy {
    /**
     * The only constant, so every run resolves such bills this way.
     */
    RECORDEXCEPTIONTAG;
}
