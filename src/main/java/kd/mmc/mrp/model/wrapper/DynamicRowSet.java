package kd.mmc.mrp.model.wrapper;

import kd.bos.algo.DataSet;

/**
 * The rows fetched for one data model: the MRP column names (metas) and the data set holding them.
 */
public class DynamicRowSet {

    private final String modelId;

    private final String modelNumber;

    private final String[] metas;

    private final DataSet data;

    /**
     * No argument is checked or copied; nulls are kept as given.
     */
    public DynamicRowSet(String modelId, String modelNumber, String[] metas, DataSet data) {
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        this.metas = metas;
        this.data = data;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * The held array itself: changes to it show in this row set.
     */
    public String[] getMetas() {
        return metas;
    }

    public DataSet getData() {
        return data;
    }
}
