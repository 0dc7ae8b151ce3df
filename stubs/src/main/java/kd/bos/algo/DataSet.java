// Stand-in for the platform's query result set; here an in-memory list of rows with named fields
// (see ListDataSet), read once through one cursor.
package kd.bos.algo;

import java.util.List;

/**
 * Rows with named fields, read forward once (by hasNext/next or for-each, which share the cursor).
 */
public interface DataSet extends Iterable<Row> {

    /**
     * A data set over the given rows; row values are in the order of fields.
     */
    static DataSet of(String[] fields, List<Object[]> rows) {
        return new ListDataSet(fields, rows);
    }

    RowMeta getRowMeta();

    /**
     * A new data set of the rows sorted by the given fields (nulls first, numbers by value).
     */
    DataSet orderBy(String[] fields);

    boolean hasNext();

    Row next();

    void close();
}
