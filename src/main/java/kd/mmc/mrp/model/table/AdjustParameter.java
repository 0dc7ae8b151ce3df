package kd.mmc.mrp.model.table;

/**
 * Date adjustment settings for matching a requirement: how many working days a supply may come
 * earlier (advance) or later (delay) than the requirement and still be matched, and the tolerances
 * within which a matched supply gets no adjust suggestion.
 */
public class AdjustParameter {

    private final int advanceAdjust;

    private final int delayAdjust;

    private final int tolerOfDelay;

    private final int tolerOfForward;

    /**
     * The four day counts are stored as given: nothing checks their sign or range, or that
     * tolerances stay within the advance and delay limits.
     */
    public AdjustParameter(int advanceAdjust, int delayAdjust, int tolerOfDelay, int tolerOfForward) {
        this.advanceAdjust = advanceAdjust;
        this.delayAdjust = delayAdjust;
        this.tolerOfDelay = tolerOfDelay;
        this.tolerOfForward = tolerOfForward;
    }

    public int getAdvanceAdjust() {
        return advanceAdjust;
    }

    public int getDelayAdjust() {
        return delayAdjust;
    }

    public int getTolerOfDelay() {
        return tolerOfDelay;
    }

    public int getTolerOfForward() {
        return tolerOfForward;
    }
}
