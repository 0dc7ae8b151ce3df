package kd.mmc.mrp.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSourceUtil {
    public static String getSrcMaterialField(DynamicObject dataSourceConfig, String field) {
        throw new UnsupportedOperationException("not yet");
    }
}
