package kd.mmc.mrp.framework.mq.event;

/**
 * Balances one material with the newer balance steps.
 */
public class MRPDataBalanceNewEvent extends MRPEvent {

    public MRPDataBalanceNewEvent(String mrpContextId) {
        // Only the run id is given; the event id and node come from MRPEvent.
        super(mrpContextId);
    }
}
