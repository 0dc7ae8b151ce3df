package kd.mmc.mrp.model.date;

import java.util.Calendar;
import java.util.Date;

public class OrgBasedCalendarModel {
    public Calendar getDate(Date date, boolean forward) {
        throw new UnsupportedOperationException("not yet");
    }
    public Calendar getDate(Date date, boolean forward, int offsetDays) {
        throw new UnsupportedOperationException("not yet");
    }
    public int getWorkDaySeq(Date date) {
        throw new UnsupportedOperationException("not yet");
    }
}
