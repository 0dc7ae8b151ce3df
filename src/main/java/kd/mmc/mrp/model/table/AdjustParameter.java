package kd.mmc.mrp.model.table;

public class AdjustParameter {
    public int getAdvanceAdjust() {
        throw new UnsupportedOperationException("not yet");
    }
    public int getDelayAdjust() {
        throw new UnsupportedOperationException("not yet");
    }
    public int getTolerOfDelay() {
        throw new UnsupportedOperationException("not yet");
    }
    public int getTolerOfForward() {
        throw new UnsupportedOperationException("not yet");
    }
}
