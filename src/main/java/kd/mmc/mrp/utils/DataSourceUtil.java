package kd.mmc.mrp.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the field mapping of a data config (`mrp_resource_dataconfig`): MRP column to source field.
 */
public class DataSourceUtil {

    /**
     * The mapping of the config, in its order.
     */
    public static Map<String, Object> getFieldMapping(DynamicObject dataSourceConfig) {
        return dataSourceConfig.getDynamicObject("fieldmapping").getValues();
    }

    /**
     * The source field mapped to the given MRP column (column name compared ignoring case), or null.
     */
    public static String getSrcMaterialField(DynamicObject dataSourceConfig, String field) {
        for (Map.Entry<String, Object> entry : getFieldMapping(dataSourceConfig).entrySet()) {
            // The first match in the mapping's order wins when keys differ only in case.
            if (entry.getKey().equalsIgnoreCase(field)) {
                // A null mapped value comes back as the text "null", not as null.
                return String.valueOf(entry.getValue());
            }
        }
        return null;
    }
}
