package kd.mmc.mrp.model.table;

import java.math.BigDecimal;

public class RowData {
    public <T> T getValue(String field) {
        throw new UnsupportedOperationException("not yet");
    }
    public Object get(String field) {
        throw new UnsupportedOperationException("not yet");
    }
    public Object[] getValues() {
        throw new UnsupportedOperationException("not yet");
    }
    public void update(String field, Object value) {
        throw new UnsupportedOperationException("not yet");
    }
    public Long getLong(String field) {
        throw new UnsupportedOperationException("not yet");
    }
    public Integer getInteger(String field) {
        throw new UnsupportedOperationException("not yet");
    }
    public String getString(String field) {
        throw new UnsupportedOperationException("not yet");
    }
    public BigDecimal getBigDecimal(String field) {
        throw new UnsupportedOperationException("not yet");
    }
}
