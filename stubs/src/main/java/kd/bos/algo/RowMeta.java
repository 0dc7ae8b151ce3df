package kd.bos.algo;

public interface RowMeta {
    int getFieldIndex(String field, boolean throwOnMissing);
}
