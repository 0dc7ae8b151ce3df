// Stand-in for the platform's result row meta data; here the field names of an in-memory data set.
package kd.bos.algo;

/**
 * Field names of a data set; lookups ignore case.
 */
public interface RowMeta {

    /**
     * Index of the field, or -1 when there is none and throwOnMissing is false.
     */
    int getFieldIndex(String field, boolean throwOnMissing);
}
