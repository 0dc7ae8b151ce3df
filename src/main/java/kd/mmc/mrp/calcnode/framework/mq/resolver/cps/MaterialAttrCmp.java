/*
 * Compares requirement row indexes by the material attribute read from the wrapped table, placing
 * purchased-part rows before all others.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.util.Comparator;

import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/**
 * Orders requirement row indexes so that purchased parts come first.
 */
public class MaterialAttrCmp implements Comparator<Integer> {
    /**
     * Attribute values are read from this table at every comparison.
     */
    private RequirementDataTable requireTbl;
    public MaterialAttrCmp(RequirementDataTable requireTbl) {
        this.requireTbl = requireTbl;
    }
    @Override
    public int compare(Integer o1, Integer o2) {
        // A null attribute becomes the text null and is compared like any other value.
        String mO1 = String.valueOf(requireTbl.getValue(DefaultField.RequireField.MATERIALATTR.getName(), o1));
        String mO2 = String.valueOf(requireTbl.getValue(DefaultField.RequireField.MATERIALATTR.getName(), o2));
        // Only two classes exist: (purchased, other) gives -1, (other, purchased) gives 1, and two
        // rows of the same class give 0, so a stable sort keeps their order.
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
