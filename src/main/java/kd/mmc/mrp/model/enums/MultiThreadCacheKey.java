package kd.mmc.mrp.model.enums;

/**
 * Keys of the parameters that an MRP event carries, both the request and the reply values, and of
 * the values a worker thread keeps in its cache (the range of the balance's new mappings).
 */
public enum MultiThreadCacheKey {
    /**
     * Names only: the constants carry no value or type, so what each key holds rests with its
     * users.
     */
    KEY_CUSTOM_CLASS_NAME, KEY_DETAILS, KEY_IS_SELECT_MATERIAL_PLAN, KEY_LLC, KEY_MAPPING_END_IDX,
    KEY_MAPPING_START_IDX, KEY_MATERIAL_ID, KEY_MATERIAL_ID_BY_GROUP, KEY_MODEL_ID, KEY_REPLY_DC,
    KEY_REPLY_RC, KEY_REPLY_SC, KEY_RES_CUSTOM_FILTER;
}
