package kd.mmc.mrp.vo;

import java.util.Date;

/**
 * A special merge period: requirements dated from start to end (both included) merge at the merge date.
 */
public class MergeCycleVo {

    private final Date startDate;

    private final Date endDate;

    private final Date mergeDate;

    public MergeCycleVo(Date startDate, Date endDate, Date mergeDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        // The merge date can come before requirements in the period: in the lot-sizing run, Jan 12
        // and Jan 25 both move back to Jan 10.
        this.mergeDate = mergeDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getMergeDate() {
        return mergeDate;
    }
}
