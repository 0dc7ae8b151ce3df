package kd.mmc.mrp.model.table;

import java.util.ArrayList;

public class GridData {
    public Grid getDatas() {
        throw new UnsupportedOperationException("not yet");
    }

    public static class Grid extends ArrayList<Object[]> {
    }
}
