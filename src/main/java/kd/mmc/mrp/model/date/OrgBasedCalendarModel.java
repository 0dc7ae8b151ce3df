package kd.mmc.mrp.model.date;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The work calendar of one org: its off days and, when weekends are off, Saturdays and Sundays.
 * Working days are numbered from the plan date (0): the n-th working day after it is n, the n-th
 * before it is -n; a day off has the number of the nearest working day between it and the plan
 * date.
 */
public class OrgBasedCalendarModel {

    /**
     * Dates are cut to days in the JVM default zone; plan date, off days and returned dates all
     * follow it.
     */
    private final ZoneId zone = ZoneId.systemDefault();

    private final LocalDate planDay;

    private final Set<LocalDate> offDays = new HashSet<>();

    private final boolean weekendsOff;

    /**
     * @param offDays     days off as epoch millis (any time of the day)
     * @param weekendsOff whether Saturdays and Sundays are off
     */
    public OrgBasedCalendarModel(Date planDate, Set<Long> offDays, boolean weekendsOff) {
        this.planDay = toDay(planDate.getTime());
        for (Long offDay : offDays) {
            this.offDays.add(toDay(offDay));
        }
        this.weekendsOff = weekendsOff;
    }

    /**
     * The number of the date's working day (see the class comment).
     */
    public int getWorkDaySeq(Date date) {
        LocalDate day = toDay(date.getTime());
        // Example with weekends off and a Monday plan date: the Friday before is -1, that Saturday
        // and Sunday are 0, Tuesday is 1.
        return day.isBefore(planDay) ? -workDays(day.minusDays(1), planDay.minusDays(1)) : workDays(planDay, day);
    }

    /**
     * The nearest working day at or after (forward) or at or before the date, at midnight.
     */
    public Calendar getDate(Date date, boolean forward) {
        return getDate(date, forward, 0);
    }

    /**
     * The nearest working day at or after (forward) or at or before the date, then moved by
     * offsetDays working days (later when positive, earlier when negative), at midnight.
     */
    public Calendar getDate(Date date, boolean forward, int offsetDays) {
        LocalDate day = nearest(toDay(date.getTime()), forward);
        // Each step leaves the current working day by one day, then moves on to the next working
        // day in the offset's direction, so offsetDays counts working days, not calendar days.
        for (int i = 0; i < Math.abs(offsetDays); i++) {
            day = nearest(day.plusDays(offsetDays > 0 ? 1 : -1), offsetDays > 0);
        }
        // Midnight of the found day in the default zone.
        return GregorianCalendar.from(day.atStartOfDay(zone));
    }

    private LocalDate nearest(LocalDate day, boolean forward) {
        while (!isWorkDay(day)) {
            day = day.plusDays(forward ? 1 : -1);
        }
        return day;
    }

    /**
     * The number of working days after from, up to and including to (from not after to).
     */
    private int workDays(LocalDate from, LocalDate to) {
        long days = ChronoUnit.DAYS.between(from, to);
        long count = days;
        if (weekendsOff) {
            // Every full week holds exactly two weekend days; only the last days % 7 days up to to
            // are checked one by one. Example: Monday to the Wednesday 9 days later gives 9 - 2 =
            // 7, and the remaining Tuesday and Wednesday are weekdays.
            count -= days / 7 * 2;
            for (LocalDate d = to.minusDays(days % 7); d.isBefore(to);) {
                d = d.plusDays(1);
                count -= isWeekend(d) ? 1 : 0;
            }
        }
        for (LocalDate offDay : offDays) {
            // Off days that fall on a weekend were already taken away above, so they are skipped
            // here. offDays is a set, so no day counts twice.
            count -= offDay.isAfter(from) && !offDay.isAfter(to) && !(weekendsOff && isWeekend(offDay)) ? 1 : 0;
        }
        return (int) count;
    }

    private boolean isWorkDay(LocalDate day) {
        return !offDays.contains(day) && !(weekendsOff && isWeekend(day));
    }

    private static boolean isWeekend(LocalDate day) {
        return day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    private LocalDate toDay(long millis) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
    }
}
