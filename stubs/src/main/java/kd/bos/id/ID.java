package kd.bos.id;

public class ID {
    public static long genLongId() {
        throw new UnsupportedOperationException("not yet");
    }
    public static long[] genLongIds(int count) {
        throw new UnsupportedOperationException("not yet");
    }
}
