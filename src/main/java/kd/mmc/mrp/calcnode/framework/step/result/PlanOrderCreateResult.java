package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.framework.step.IMRPResult;

/**
 * Result of the planned-order step: how many orders were made, and the numbers that replace the
 * orders' own numbers (empty when none does).
 */
public class PlanOrderCreateResult implements IMRPResult {

    /**
     * Stays 0 until setDataAmount runs.
     */
    private int dataAmount;

    /**
     * Final and created empty, so getNumMap never returns null; callers fill the returned map.
     */
    private final Map<String, String> numMap = new HashMap<>();

    public int getDataAmount() {
        return dataAmount;
    }

    public void setDataAmount(int dataAmount) {
        this.dataAmount = dataAmount;
    }

    public Map<String, String> getNumMap() {
        return numMap;
    }
}
