package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The plan of a run: its reserve and inventory options, plan parameters, requirement priorities
 * per org and the supply networks that split requirements among supply orgs.
 */
public class PlanModel {

    private final JSONObject settings;

    private final JSONObject plan;

    /**
     * This is built once in the constructor. Keys are the org keys as given in the settings.
     */
    private final Map<String, Object> priorityRelations = new HashMap<>();

    public PlanModel(JSONObject settings) {
        this.settings = settings;
        JSONObject plan = settings.getJSONObject("plan");
        // A missing plan becomes an empty object, so the flags read false and the values read null
        // instead of throwing.
        this.plan = plan == null ? new JSONObject() : plan;
        JSONObject relations = settings.getJSONObject("priorityRelations");
        if (relations != null) {
            for (String key : relations.keySet()) {
                priorityRelations.put(key, toSupplyStruct(relations.getJSONArray(key)));
            }
        }
    }

    /**
     * Each element is one priority setting: a list of conditions {column, value, priority}.
     */
    private static SupplyStruct toSupplyStruct(JSONArray settings) {
        SupplyStruct struct = new SupplyStruct();
        for (int i = 0; i < settings.size(); i++) {
            PrioritySettingDatas setting = new PrioritySettingDatas();
            // Each setting must itself be an array of condition objects. A missing priority reads
            // as 0.
            JSONArray conditions = settings.getJSONArray(i);
            for (int j = 0; j < conditions.size(); j++) {
                JSONObject condition = conditions.getJSONObject(j);
                setting.addCondition(condition.getString("column"), condition.get("value"), condition.getIntValue("priority"));
            }
            struct.getRequirePrioritys().add(setting);
        }
        return struct;
    }

    public boolean isReserve() {
        return plan.getBooleanValue("isReserve");
    }

    public boolean isReorderPoint() {
        return plan.getBooleanValue("isReorderPoint");
    }

    public boolean isMaxMinInventory() {
        return plan.getBooleanValue("isMaxMinInventory");
    }

    public boolean isOnWayTransfer(String orgId) {
        JSONArray orgs = plan.getJSONArray("onWayTransferOrgs");
        if (orgs != null) {
            for (Object org : orgs) {
                // Org ids are compared as text, so numeric and string ids in the settings both
                // match.
                if (String.valueOf(org).equals(orgId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * "1" when the balance may use weak reserves.
     */
    public String getOcpWeakReserve() {
        return plan.getString("ocpWeakReserve");
    }

    /**
     * The plan parameter converted to the default's type; the default when it is not set.
     */
    public Object getPlanDataByParam(String param, Object defaultValue) {
        JSONObject params = plan.getJSONObject("params");
        // If no params are set, the default is returned, converted as for an unset parameter.
        return MRPUtil.convert(params == null ? null : params.get(param), defaultValue);
    }

    /**
     * Org key to its SupplyStruct.
     */
    public Map<String, Object> getPriorityRelations() {
        return priorityRelations;
    }

    /**
     * Requirement column to the supply column its value is taken from.
     */
    public Map<String, String> getWipSupply2Require() {
        JSONObject mapping = plan.getJSONObject("wipSupply2Require");
        // Entries keep the iteration order of the settings object's keys.
        Map<String, String> ret = new LinkedHashMap<>();
        if (mapping != null) {
            for (String col : mapping.keySet()) {
                ret.put(col, mapping.getString(col));
            }
        }
        return ret;
    }

    /**
     * The supply orgs of the supply network with their ratios and strategies; null when the
     * settings have no such network.
     */
    public SupplyOrgTypeStruct getSupplyOrgTypeStruct(Long supplyNetwork, String requireOrgId, String materialId) {
        JSONObject networks = settings.getJSONObject("supplyNetworks");
        // Networks are keyed by id as text, so a null network id looks up "null".
        JSONObject orgs = networks == null ? null : networks.getJSONObject(String.valueOf(supplyNetwork));
        if (orgs == null) {
            return null;
        }
        SupplyOrgTypeStruct struct = new SupplyOrgTypeStruct();
        for (String org : orgs.keySet()) {
            JSONObject share = orgs.getJSONObject(org);
            // Each org entry must be an object. A missing strategy stays null, and an unknown
            // strategy name throws IllegalArgumentException.
            String strategy = share.getString("strategy");
            struct.getMap().put(org, new OrgSupplyStruct(MRPUtil.toBigDecimal(share.get("ratio")),
                    strategy == null ? null : BillSupplyStrategy.valueOf(strategy)));
        }
        return struct;
    }
}
