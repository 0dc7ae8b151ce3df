package kd.mmc.mrp.framework.mq.event;

/**
 * Fetches the rows of the BOM model into the run cache.
 */
public class MRPDataFetchEvent4BOM extends MRPEvent {

    public MRPDataFetchEvent4BOM(String mrpContextId) {
        // Each new event gets a fresh event id and this node's address.
        super(mrpContextId);
    }
}
