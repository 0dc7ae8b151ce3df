package kd.mmc.mrp.vo;

import java.util.Date;

public class MergeCycleVo {
    public Date getStartDate() {
        throw new UnsupportedOperationException("not yet");
    }
    public Date getEndDate() {
        throw new UnsupportedOperationException("not yet");
    }
    public Date getMergeDate() {
        throw new UnsupportedOperationException("not yet");
    }
}
