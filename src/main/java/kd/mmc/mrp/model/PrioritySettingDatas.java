package kd.mmc.mrp.model;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * A requirement priority setting: conditions (column, value, priority) tried in order; a row gets
 * the priority of the first condition its column value matches.
 */
public class PrioritySettingDatas {

    /**
     * Kept in insertion order, which decides the winner when several conditions match one row.
     */
    private final List<Condition> conditions = new ArrayList<>();

    public void addCondition(String column, Object value, int priority) {
        conditions.add(new Condition(column, value, priority));
    }

    /**
     * The priority of the first matching condition, 0 when none matches. Numbers match by value,
     * other values by their text.
     */
    public int apply(RequirementDataTable table, int rowIdx) {
        for (Condition condition : conditions) {
            Object value = table.getValue(condition.column, rowIdx);
            // A null cell or a null condition value never matches, so the next condition is tried.
            if (value != null && condition.value != null && matches(value, condition.value)) {
                return condition.priority;
            }
        }
        return 0;
    }

    private static boolean matches(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Compared by value, so 5, 5L and 5.00 match, where equals would fail on type or
            // scale.
            return MRPUtil.toBigDecimal(a).compareTo(MRPUtil.toBigDecimal(b)) == 0;
        }
        // Mixed types fall back to text: String "5" matches Integer 5, but not BigDecimal 5.0.
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static final class Condition {

        private final String column;

        private final Object value;

        private final int priority;

        private Condition(String column, Object value, int priority) {
            this.column = column;
            this.value = value;
            this.priority = priority;
        }
    }
}
