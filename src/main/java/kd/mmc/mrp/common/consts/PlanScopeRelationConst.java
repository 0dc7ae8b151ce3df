package kd.mmc.mrp.common.consts;

/**
 * Cache keys of the plan scope relations.
 */
public class PlanScopeRelationConst {

    public static String getRedisPlanScopeRelationKey(String orgId, String materialId) {
        // A null id becomes the text "null" in the key, as Java string concatenation does.
        return "planscoperelation|" + orgId + "|" + materialId;
    }
}
