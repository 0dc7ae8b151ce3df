/*
 * Builds the keys under which a run's values sit in the run cache, by joining a fixed prefix and
 * ids with "|". getDataKey has no prefix, and splitDataKey takes its keys apart again.
 */
package kd.mmc.mrp.framework.consts;

/**
 * Keys of the values that an MRP run keeps in its run cache.
 */
public class MRPRuntimeConsts {

    private static final String SEP = "|";

    /**
     * The separator goes in only after some text, so leading null or empty parts vanish: key(null,
     * "m") is "m". Later nulls keep their place: key("meta", "e1", null) is "meta|e1|" and
     * key("a", null, "c") is "a||c".
     */
    private static String key(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(SEP);
            }
            sb.append(part == null ? "" : part);
        }
        return sb.toString();
    }

    /**
     * Splits a key of getDataKey into [eventId, modelId, materialId]; a missing part is "".
     */
    public static String[] splitDataKey(String dataKey) {
        // The limit -1 keeps trailing empty parts, so "e|m|" yields three parts with an empty
        // material; the default split would drop them.
        String[] parts = dataKey.split("\\|", -1);
        // Missing parts stay "" and parts after the third are ignored: "e|m" gives [e, m, ""] and
        // "e|m|x|y" gives [e, m, x].
        String[] ret = new String[] { "", "", "" };
        System.arraycopy(parts, 0, ret, 0, Math.min(parts.length, 3));
        return ret;
    }

    /**
     * Unlike every other key here, this one has no prefix, which is the layout splitDataKey reads.
     * With an empty material it ends in "|", as in "e1|m1|".
     */
    public static String getDataKey(String eventId, String modelId, String materialId) {
        return key(eventId, modelId, materialId);
    }

    public static String getMetaKey(String eventId, String modelId) {
        return key("meta", eventId, modelId);
    }

    public static String getMetaColsKey(String eventId, String modelId) {
        return key("metacols", eventId, modelId);
    }

    public static String getSeparateKey(String eventId, String modelId) {
        return key("separate", eventId, modelId);
    }

    public static String getRowCountKey(String eventId, String modelId) {
        return key("rowcount", eventId, modelId);
    }

    public static String getQueryModelRowCountKey(String modelId) {
        return key("modelrowcount", modelId);
    }

    public static String getQueryModelTimeCostKey(String modelId) {
        return key("modeltimecost", modelId);
    }

    public static String getSummarizeKey(String mrpContextId) {
        return key("summarize", mrpContextId);
    }

    public static String getRequireConfigKey(String mrpContextId) {
        return key("requireconfig", mrpContextId);
    }

    public static String getRequireTrackKey(String mrpContextId) {
        return key("requiretrack", mrpContextId);
    }

    public static String getRequireMaterialKey(String mrpContextId) {
        return key("requirematerial", mrpContextId);
    }

    public static String getSelectBillMaterialKey(String mrpContextId) {
        return key("selectbillmaterial", mrpContextId);
    }

    public static String getSelectBillDataKey(String mrpContextId, String modelId) {
        return key("selectbilldata", mrpContextId, modelId);
    }

    public static String getCPSOrderEntryIds(String eventId) {
        return key("cpsorderentryids", eventId);
    }

    /**
     * Per-material keys of a run take the form prefix|runId|materialId, e.g. "balance|r1|m1".
     */
    public static String getPlanOrderSplitKey(String mrpContextId, String materialId) {
        return key("planorder", mrpContextId, materialId);
    }

    public static String getReserveSplitKey(String mrpContextId, String materialId) {
        return key("reserve", mrpContextId, materialId);
    }

    public static String getReserveRecordSplitKey(String mrpContextId, String materialId) {
        return key("reserverecord", mrpContextId, materialId);
    }

    public static String getMaterialKey4ReserveRemovePo(String mrpContextId, String materialId) {
        return key("reserveremovepo", mrpContextId, materialId);
    }

    public static String getMetaDynamicInfoKey(String mrpContextId, String key) {
        return key("metadynamicinfo", mrpContextId, key);
    }

    public static String getBalanceSplitKey(String mrpContextId, String materialId) {
        return key("balance", mrpContextId, materialId);
    }

    public static String getDependRequireMaterialKey(String mrpContextId, String materialId) {
        return key("dependrequirematerial", mrpContextId, materialId);
    }

    public static String getDependRequireMaterialPlanScopeKey(String mrpContextId, String materialId) {
        return key("dependrequireplanscope", mrpContextId, materialId);
    }
}
