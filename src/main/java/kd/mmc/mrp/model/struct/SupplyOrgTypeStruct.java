package kd.mmc.mrp.model.struct;

import java.util.Map;

public class SupplyOrgTypeStruct {
    public Map<String, OrgSupplyStruct> getMap() {
        throw new UnsupportedOperationException("not yet");
    }
}
