package kd.mmc.mrp.model.enums.strategy;

/**
 * How requirement priority levels are applied during the balance.
 */
public enum PriorityLevelApplyType {
    /**
     * The only constant, so a run has no other type to choose.
     */
    DYNAMIC;
}
