/*
 * Orders requirement rows by __PRIORITY_LEVEL__ from highest to lowest, counting a missing level
 * as -1 so those rows sort after any level of zero or above; for example, with levels 5 and 2 the
 * row with 5 comes first.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;

public class RequirePriorityComparator implements Comparator<RequireRowData> {
    @Override
    public int compare(RequireRowData o1, RequireRowData o2) {
        Integer i1 = (Integer) o1.getValue(RequireField.__PRIORITY_LEVEL__.getName());
        Integer i2 = (Integer) o2.getValue(RequireField.__PRIORITY_LEVEL__.getName());
        if(i1 == null){
            i1 = -1;
        }
        if(i2 == null){
            i2 = -1;
        }
        return i2.compareTo(i1);
    }
}
