package kd.mmc.mrp.framework.mq.event;

/**
 * Clears the collaborative plan bills that an earlier run of the plan saved.
 */
public class MRPCollaboratePlanBillClearEvent extends MRPEvent {

    public MRPCollaboratePlanBillClearEvent(String mrpContextId) {
        // Only the run id is given; the event id and node come from MRPEvent.
        super(mrpContextId);
    }
}
