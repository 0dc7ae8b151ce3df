package kd.mmc.mrp.model.struct;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The supply orgs a requirement org splits its requirements among.
 */
public class SupplyOrgTypeStruct {

    /**
     * LinkedHashMap keeps the order in which orgs were added, and callers iterating the split see
     * that order.
     */
    private final Map<String, OrgSupplyStruct> map = new LinkedHashMap<>();

    /**
     * Supply org id to its share (a live map, in insertion order).
     */
    public Map<String, OrgSupplyStruct> getMap() {
        return map;
    }
}
