package kd.mmc.mrp.model;

import kd.mmc.mrp.model.table.res.RequirementDataTable;

public class PrioritySettingDatas {
    public int apply(RequirementDataTable table, int rowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
}
