package kd.mmc.mrp.framework.mq.event;

/**
 * Saves the planned orders and details of the run.
 */
public class MRPDataSaveEvent extends MRPEvent {

    public MRPDataSaveEvent(String mrpContextId) {
        // Only the run id is given; the event id and node come from MRPEvent.
        super(mrpContextId);
    }
}
