package kd.mmc.mrp.model.struct;

import java.util.List;

import kd.mmc.mrp.model.PrioritySettingDatas;

public class SupplyStruct {
    public SupplyStruct() {
    }
    public List<PrioritySettingDatas> getRequirePrioritys() {
        throw new UnsupportedOperationException("not yet");
    }
}
