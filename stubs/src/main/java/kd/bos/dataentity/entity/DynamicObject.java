package kd.bos.dataentity.entity;

public class DynamicObject {
    public DynamicObject getDynamicObject(String name) {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getPkValue() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object get(String name) {
        throw new UnsupportedOperationException("not yet");
    }
    public String getString(String name) {
        throw new UnsupportedOperationException("not yet");
    }
}
