package kd.mmc.mrp.model.wrapper;

import kd.bos.algo.DataSet;

public class DynamicRowSet {
    public String[] getMetas() {
        throw new UnsupportedOperationException("not yet");
    }
    public DataSet getData() {
        throw new UnsupportedOperationException("not yet");
    }
    public String getModelId() {
        throw new UnsupportedOperationException("not yet");
    }
    public String getModelNumber() {
        throw new UnsupportedOperationException("not yet");
    }
}
