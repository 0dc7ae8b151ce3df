package kd.bos.orm.query;

public class QFilter {
    public QFilter(String property, String cp, Object value) {
    }
    public String toSerializedString() {
        throw new UnsupportedOperationException("not yet");
    }
}
