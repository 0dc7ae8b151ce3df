package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class ModelUtil {
    public static boolean isMrpCalc(IMRPEnvProvider ctx) {
        throw new UnsupportedOperationException("not yet");
    }
}
