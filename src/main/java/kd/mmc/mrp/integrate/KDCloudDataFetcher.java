/*
 * Loads a resource model's data config by its id, reads the records of its source entity and turns
 * each record into one row of a DynamicRowSet. Each row lays out the mapped MRP columns in the
 * mapping's order, then the model id and number, then the requested key columns. Only the first
 * two groups are reported as the row set's metas. Date values are stored as epoch milliseconds.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.DataSourceUtil;

/**
 * Fetches the rows of a resource model: loads the model's data config, queries its source entity in
 * the entity store and maps the source fields to the MRP columns.
 */
public class KDCloudDataFetcher implements IMRPDataFetcher {

    @Override
    public DynamicRowSet fetchDatas(String modelId, Set<String> keyCols, String filter, boolean flag) {
        // flag (supply or selected-bill fetch) has no effect here: every row passing the filter is returned.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        Map<String, Object> mapping = DataSourceUtil.getFieldMapping(config);
        List<String> fields = new ArrayList<>(mapping.keySet());
        fields.add(DefaultField.CommonField.__MODEL_ID__.name());
        fields.add(DefaultField.CommonField.__MODEL_NUMBER__.name());
        // The metas array is taken before keyCols are appended, so key columns are present in the
        // data set but not listed as metas.
        String[] metas = fields.toArray(new String[0]);
        fields.addAll(keyCols);
        // A null filter loads every record of the source entity; otherwise the text is parsed back
        // into a single QFilter.
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[] { QFilter.fromSerializedString(filter) };
        String selects = mapping.values().stream().map(String::valueOf).collect(Collectors.joining(","));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject src : BusinessDataServiceHelper.load(config.getString("srcentity"), selects, filters)) {
            Object[] row = new Object[fields.size()];
            int i = 0;
            // The values here come in the same order as the keys copied into fields, since both
            // come from the same map, so each value lands under its own column name.
            for (Object srcField : mapping.values()) {
                row[i++] = toValue(src.get(String.valueOf(srcField)));
            }
            row[i++] = config.getPkValue();
            row[i++] = config.getString("number");
            for (String keyCol : keyCols) {
                // When a key column is not a property of the loaded record, only the part after
                // its last dot is looked up: "entry.material" becomes "material". A name with no
                // dot stays whole, because lastIndexOf returns -1.
                String srcField = src.getValues().containsKey(keyCol) ? keyCol : keyCol.substring(keyCol.lastIndexOf('.') + 1);
                row[i++] = toValue(src.get(srcField));
            }
            rows.add(row);
        }
        return new DynamicRowSet(modelId, config.getString("number"), metas, DataSet.of(fields.toArray(new String[0]), rows));
    }

    /**
     * Dates become Long milliseconds; every other value, including null, is returned unchanged.
     */
    private static Object toValue(Object val) {
        return val instanceof Date ? Long.valueOf(((Date) val).getTime()) : val;
    }
}
