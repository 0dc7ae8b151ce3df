package kd.mmc.mrp.framework.mq.event;

/**
 * Fetches the rows of one requirement model into the run cache.
 */
public class MRPDataFetchEvent4Require extends MRPEvent {

    public MRPDataFetchEvent4Require(String mrpContextId) {
        // Only the run id is given; the event id and node come from MRPEvent.
        super(mrpContextId);
    }
}
