package kd.mmc.mrp.integrate.entity;

import java.util.Map;
import java.util.Set;

import kd.mpscmm.msplan.business.inventory.InvLevel;

public class InventoryModel {
    public InvLevel getInvLevel() {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<Long, Set<Long>> getMtOrgsFromCache() {
        throw new UnsupportedOperationException("not yet");
    }
}
