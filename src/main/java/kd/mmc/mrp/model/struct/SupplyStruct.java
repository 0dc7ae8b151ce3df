package kd.mmc.mrp.model.struct;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.model.PrioritySettingDatas;

/**
 * The supply and priority settings of an org; here its requirement priority settings.
 */
public class SupplyStruct {

    /**
     * Starts empty; callers get the list itself, so additions they make belong to this org.
     */
    private final List<PrioritySettingDatas> requirePrioritys = new ArrayList<>();

    /**
     * The requirement priority settings (a live list); a row's priority is the sum of theirs.
     */
    public List<PrioritySettingDatas> getRequirePrioritys() {
        return requirePrioritys;
    }
}
