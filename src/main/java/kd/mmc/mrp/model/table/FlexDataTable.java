package kd.mmc.mrp.model.table;

public class FlexDataTable {
    public void loadFlexValues() {
        throw new UnsupportedOperationException("not yet");
    }
}
