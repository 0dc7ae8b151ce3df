package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;

/**
 * Inventory level settings of a run: whether levels apply, the levels, and which orgs each material
 * has them in.
 */
public class InventoryModel {

    private final InvLevel invLevel;

    private final JSONObject settings;

    private final Map<Long, Set<Long>> mtOrgs = new HashMap<>();

    public InventoryModel(JSONObject settings) {
        this.settings = settings;
        // Levels apply only when the settings contain "invLevels", even if its value is null.
        // Otherwise this is null, and callers test for null.
        this.invLevel = settings.containsKey("invLevels") ? new InvLevel() : null;
        JSONObject orgs = settings.getJSONObject("invMaterialOrgs");
        if (orgs != null) {
            for (String materialId : orgs.keySet()) {
                Set<Long> ids = new HashSet<>();
                // Each material key must parse as a long and map to an array. A missing array
                // throws here.
                for (Object org : orgs.getJSONArray(materialId)) {
                    ids.add(MRPUtil.convert(org, 0L));
                }
                mtOrgs.put(Long.valueOf(materialId), ids);
            }
        }
    }

    public InvLevel getInvLevel() {
        return invLevel;
    }

    /**
     * Material id to its {min, max}; null when the settings give no levels.
     */
    public JSONObject getLevels() {
        return settings.getJSONObject("invLevels");
    }

    public Map<Long, Set<Long>> getMtOrgsFromCache() {
        // Returns the live map, not a copy.
        return mtOrgs;
    }
}
