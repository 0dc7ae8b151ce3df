package kd.mmc.mrp.integrate;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;

/**
 * The row check of the data fetch: the run settings' "rowChecks" give, per data model id, the values
 * that columns of its rows must hold (compared as text); rows of other models all pass.
 */
public class KDCloudDataSourceResolver implements IMRPDataSourceResolver {

    private final JSONObject rowChecks;

    public KDCloudDataSourceResolver(JSONObject rowChecks) {
        this.rowChecks = rowChecks;
    }

    @Override
    public boolean isValidRowData(String resId, String resNumber, Row row) {
        // rowChecks must not be null. A model with no entry has no checks, so all its rows pass.
        JSONObject checks = rowChecks.getJSONObject(resId);
        if (checks != null) {
            for (Map.Entry<String, Object> check : checks.entrySet()) {
                // Values are compared as text, so 1 and "1" match. A null check value and a null
                // column value match, because both become "null".
                if (!String.valueOf(check.getValue()).equals(String.valueOf(row.get(check.getKey())))) {
                    return false;
                }
            }
        }
        return true;
    }
}
