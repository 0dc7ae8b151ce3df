package kd.mmc.mrp.framework;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * The work calendars of a run's orgs, all numbering working days from the run's plan date.
 */
public class MRPWorkCalendarManager {

    private final Map<String, OrgBasedCalendarModel> calendars = new HashMap<>();

    private final OrgBasedCalendarModel everyDay;

    /**
     * @param offDaysByOrg   org id to its days off (epoch millis)
     * @param weekendOffOrgs ids of the orgs whose Saturdays and Sundays are off
     */
    public MRPWorkCalendarManager(Date planDate, Map<String, Set<Long>> offDaysByOrg, Set<String> weekendOffOrgs) {
        // An org listed only as weekend-off still gets a calendar, with no days off besides
        // weekends. Neither argument may be null.
        Set<String> orgs = new HashSet<>(offDaysByOrg.keySet());
        orgs.addAll(weekendOffOrgs);
        for (String org : orgs) {
            calendars.put(org, new OrgBasedCalendarModel(planDate,
                    offDaysByOrg.getOrDefault(org, Collections.emptySet()), weekendOffOrgs.contains(org)));
        }
        // Shared fallback for every org that has no calendar entry.
        everyDay = new OrgBasedCalendarModel(planDate, Collections.emptySet(), false);
    }

    /**
     * The calendar of the supply org, else of the requirement org, else one where every day is a
     * working day.
     */
    public OrgBasedCalendarModel get(String supplyOrgId, String requireOrgId) {
        OrgBasedCalendarModel calendar = calendars.get(supplyOrgId);
        if (calendar == null) {
            // A null or unknown supply org falls through to the requirement org, then to everyDay.
            calendar = calendars.getOrDefault(requireOrgId, everyDay);
        }
        return calendar;
    }

    /**
     * The number of the plan date's working day: 0, as working days are numbered from it.
     */
    public int getPlanDatePeriod(String supplyOrgId, String requireOrgId) {
        return 0;
    }
}
