package kd.mmc.mrp.framework.mq.event;

/**
 * Clears the planned orders that an earlier run of the plan saved.
 */
public class MRPPlanOrderClearEvent extends MRPEvent {

    public MRPPlanOrderClearEvent(String mrpContextId) {
        // Each new event gets a fresh event id and this node's address.
        super(mrpContextId);
    }
}
