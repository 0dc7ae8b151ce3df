package kd.mmc.mrp.model.enums;

/**
 * Configuration items of an MRP run. Each item has the value that applies when the run's
 * configuration does not set it.
 */
public enum EnvCfgItem {
    DETAIL_SAVING_BATCH(5000),
    DETAIL_SAVING_MODE("BY_MATERIAL"),
    DYNAMIC_BOM_RESTORE(Boolean.FALSE),
    ENABLE_FAST_SUPLLY_SEARCH_MODE(Boolean.FALSE),
    FILTER_BOM_BY_REQUIRE_MATERIAL(Boolean.FALSE),
    INV_LEVEL_CALC(Boolean.FALSE),
    IS_CREATE_PO_WRITE_REDIS(Boolean.FALSE),
    MEM_DATA_STORE_CNT(1000),
    MRP_BALANCE_TYPE("DEFAULT"),
    PO_REDIS_DATA_BATCH(1000),
    /**
     * This default is the text "0", not a number.
     */
    RECORD_DETAIL_LOG("0"),
    REQUIRE_BILL_DATE_ADJUST_TYPE("BILLDATE"),
    SAFE_INV_REQUIRE_APPLY_MODE("NONE"),
    SUPPLY_ROLL_OVER_ENABLED(Boolean.FALSE);

    /**
     * Defaults have mixed types (Integer, String, Boolean); a reader casts to the type of that
     * item's own default.
     */
    private final Object defaultValue;

    EnvCfgItem(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
