package kd.mmc.mrp.integrate.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class ResDataModelCollection {
    public boolean isStorageSupplyMatch(SupplymentDataTable supplyTbl, SupplyStruct struct, DynamicObject invacc, Object[] supplyValues, boolean isCenterWarehouseCycle, PlanModel planModel, int supplyRowIdx, List<Object> out) {
        throw new UnsupportedOperationException("not yet");
    }
}
