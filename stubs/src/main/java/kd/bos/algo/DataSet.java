package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
    RowMeta getRowMeta();
    DataSet orderBy(String[] fields);
    boolean hasNext();
    Row next();
    void close();
}
