package kd.mmc.mrp.framework.mq.event;

/**
 * Balances one material, or a group of materials, at one low-level code.
 */
public class MRPDataBalanceEvent extends MRPEvent {

    public MRPDataBalanceEvent(String mrpContextId) {
        // Each new event gets a fresh event id and this node's address.
        super(mrpContextId);
    }
}
