package kd.mmc.mrp.framework;

import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

public class MRPWorkCalendarManager {
    public OrgBasedCalendarModel get(String supplyOrgId, String requireOrgId) {
        throw new UnsupportedOperationException("not yet");
    }
    public int getPlanDatePeriod(String supplyOrgId, String requireOrgId) {
        throw new UnsupportedOperationException("not yet");
    }
}
