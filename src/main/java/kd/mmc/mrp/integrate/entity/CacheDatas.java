package kd.mmc.mrp.integrate.entity;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class CacheDatas {
    public Set<Long> getChildByFeatureTypes(Set<Long> featureTypes) {
        throw new UnsupportedOperationException("not yet");
    }
    public Long getPurOrgBySupplyOrg(Long supplyOrgId) {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isSelectMaterialPlan() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isSelectMaterialPlan4PlanScope() {
        throw new UnsupportedOperationException("not yet");
    }
    public DynamicObject reloadDataById(String entityName, Object id) {
        throw new UnsupportedOperationException("not yet");
    }
}
