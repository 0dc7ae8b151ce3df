package kd.mmc.mrp.model.enums.strategy;

/**
 * How the priority levels of dependent requirements are found: inherited from the parent or
 * calculated again.
 */
public enum PriorityLevelCalcMode {
    /**
     * INHERIT takes the parent's level; RECALC works it out again.
     */
    INHERIT, RECALC;
}
