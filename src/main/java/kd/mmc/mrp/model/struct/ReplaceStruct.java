package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * A replace group of a requirement, stored as JSON in its __REPLACE_STRUCT__ column: the main
 * material and the materials (ids as text) that may replace it, in priority order, each with its
 * replace ratio.
 */
public class ReplaceStruct {

    private Long material;

    private LinkedHashMap<String, BigDecimal> replaces = new LinkedHashMap<>();

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public LinkedHashMap<String, BigDecimal> getReplaces() {
        return replaces;
    }

    public void setReplaces(LinkedHashMap<String, BigDecimal> replaces) {
        this.replaces = replaces;
    }
}
