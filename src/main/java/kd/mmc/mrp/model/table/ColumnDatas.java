package kd.mmc.mrp.model.table;

import java.util.Iterator;
import java.util.List;

public class ColumnDatas {
    public List<Integer> get(Object value) {
        throw new UnsupportedOperationException("not yet");
    }
    public Iterator<Comparable<?>> iterator() {
        throw new UnsupportedOperationException("not yet");
    }
    public Iterator<Comparable<?>> ascendingIterator() {
        throw new UnsupportedOperationException("not yet");
    }
    public Iterator<Comparable<?>> descendingIterator() {
        throw new UnsupportedOperationException("not yet");
    }
}
