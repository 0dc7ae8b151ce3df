/*
 * Applies the same purchased-first ordering as the index comparator, but reads the material
 * attribute straight from each RequireRowData.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.util.Comparator;

import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Orders requirement rows so that purchased parts come first.
 */
public class MaterialAttrCmp2 implements Comparator<RequireRowData> {
    @Override
    public int compare(RequireRowData o1, RequireRowData o2) {
        // The cast selects String.valueOf(Object), which turns a null attribute into the text
        // null.
        String mO1 = String.valueOf((Object) o1.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
        String mO2 = String.valueOf((Object) o2.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
        // Purchased rows get -1 against others and others get 1 against purchased; pairs where
        // both or neither are purchased tie at 0.
        if(MaterialAttrEnum.PURCHASEDPART.getValue().equals(mO1)){
            if(MaterialAttrEnum.PURCHASEDPART.getValue().equals(mO2)){
                return 0;
            }
            else {
                return -1;
            }
        }
        else {
            if(MaterialAttrEnum.PURCHASEDPART.getValue().equals(mO2)){
                return 1;
            }
            else {
                return 0;
            }
        }

    }
}
