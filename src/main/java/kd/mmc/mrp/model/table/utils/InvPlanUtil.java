package kd.mmc.mrp.model.table.utils;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

public class InvPlanUtil {
    public static boolean isInvRequire(RequireRowData require) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData require, Object orgId, Object materialId) {
        throw new UnsupportedOperationException("not yet");
    }
}
