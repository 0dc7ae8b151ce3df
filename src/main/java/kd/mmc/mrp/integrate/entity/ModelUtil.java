package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * Questions about the kind of plan a run calculates.
 */
public class ModelUtil {

    public static boolean isMrpCalc(IMRPEnvProvider ctx) {
        // True when the run calculates an MRP plan.
        return ctx.isMRP();
    }
}
