package kd.mmc.mrp.integrate.entity;

import java.util.Map;

import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;

public class PlanModel {
    public boolean isReserve() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isReorderPoint() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isMaxMinInventory() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isOnWayTransfer(String orgId) {
        throw new UnsupportedOperationException("not yet");
    }
    public String getOcpWeakReserve() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getPlanDataByParam(String param, Object defaultValue) {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<String, Object> getPriorityRelations() {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<String, String> getWipSupply2Require() {
        throw new UnsupportedOperationException("not yet");
    }
    public SupplyOrgTypeStruct getSupplyOrgTypeStruct(Long supplyNetwork, String requireOrgId, String materialId) {
        throw new UnsupportedOperationException("not yet");
    }
}
