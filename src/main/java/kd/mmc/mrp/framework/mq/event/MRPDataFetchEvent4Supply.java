package kd.mmc.mrp.framework.mq.event;

/**
 * Fetches the rows of one supply model into the run cache.
 */
public class MRPDataFetchEvent4Supply extends MRPEvent {

    public MRPDataFetchEvent4Supply(String mrpContextId) {
        // Each new event gets a fresh event id and this node's address.
        super(mrpContextId);
    }
}
