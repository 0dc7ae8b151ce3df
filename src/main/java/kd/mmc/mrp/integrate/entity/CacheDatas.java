package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Base data of a run that the balance looks up: feature type children, purchase orgs, unit
 * precisions, special merge periods, and entity rows.
 */
public class CacheDatas {

    private final JSONObject settings;

    public CacheDatas(JSONObject settings) {
        this.settings = settings;
    }

    public Set<Long> getChildByFeatureTypes(Set<Long> featureTypes) {
        Set<Long> ret = new HashSet<>();
        JSONObject types = settings.getJSONObject("featureTypes");
        for (Long type : featureTypes) {
            // Settings keys are the type ids as text. Types with no entry add nothing, and
            // children shared by several types appear once.
            JSONArray children = types == null ? null : types.getJSONArray(String.valueOf(type));
            if (children != null) {
                for (Object child : children) {
                    ret.add(MRPUtil.convert(child, 0L));
                }
            }
        }
        return ret;
    }

    public Long getPurOrgBySupplyOrg(Long supplyOrgId) {
        JSONObject orgs = settings.getJSONObject("purOrgs");
        Long org = orgs == null ? null : orgs.getLong(String.valueOf(supplyOrgId));
        // A supply org without a mapping serves as its own purchase org.
        return org == null ? supplyOrgId : org;
    }

    public boolean isSelectMaterialPlan() {
        // A missing flag reads as false.
        return settings.getBooleanValue("selectMaterialPlan");
    }

    public boolean isSelectMaterialPlan4PlanScope() {
        return settings.getBooleanValue("selectMaterialPlan4PlanScope");
    }

    public DynamicObject reloadDataById(String entityName, Object id) {
        // The result is read through the cache. Note that the helper takes the id first and the
        // entity name second.
        return BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
    }

    /**
     * Decimal places of the unit, or null when the settings give none.
     */
    public Integer getUnitPrecision(Object unitId) {
        JSONObject precisions = settings.getJSONObject("unitPrecision");
        // Settings keys are the unit ids as text.
        return precisions == null ? null : precisions.getInteger(String.valueOf(unitId));
    }

    /**
     * The periods ({start, end, mergeDate} as yyyy-MM-dd) of the special period, or null when the
     * settings give none.
     */
    public JSONArray getSpecialPeriods(long specialPeriod) {
        JSONObject periods = settings.getJSONObject("specialPeriods");
        return periods == null ? null : periods.getJSONArray(String.valueOf(specialPeriod));
    }
}
