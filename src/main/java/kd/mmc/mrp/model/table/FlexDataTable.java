package kd.mmc.mrp.model.table;

/**
 * Values of the flexible (auxiliary) fields of the rows being balanced.
 */
public class FlexDataTable {

    /**
     * Loads the flexible field values of the current rows. This run has no flexible fields, so
     * there is nothing to load.
     */
    public void loadFlexValues() {
    }
}
