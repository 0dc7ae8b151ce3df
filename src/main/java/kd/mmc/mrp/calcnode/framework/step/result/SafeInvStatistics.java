/*
 * Carries a safety-stock requirement row together with the start and end dates of its period; it
 * exposes only setters.
 */
package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.Date;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * A safety-stock requirement and the period it covers.
 */
public class SafeInvStatistics {

    private RequireRowData requireData;

    private Date start;

    private Date end;

    public void setRequireData(RequireRowData requireData) {
        this.requireData = requireData;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
