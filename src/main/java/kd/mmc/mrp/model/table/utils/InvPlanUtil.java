package kd.mmc.mrp.model.table.utils;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Marks and recognizes inventory-level requirements (those raised by an inventory level).
 */
public class InvPlanUtil {

    /**
     * A missing flag, or text other than 1/0/true/false, reads as false; "1", "true" and any
     * nonzero number read as true.
     */
    public static boolean isInvRequire(RequireRowData require) {
        return MRPUtil.convert(require.getValue(RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);
    }

    /**
     * Marks the requirement as an inventory-level requirement ("INV") of the org and material.
     */
    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData require, Object orgId, Object materialId) {
        // The flag, not the "INV" type, is what isInvRequire checks.
        require.update(RequireField.__INVLEVEL_REQUIRE__.getName(), Boolean.TRUE);
        require.update(RequireField.REQUIRETYPE.getName(), "INV");
        require.update(RequireField.PRODUCTIONORGUNIT.getName(), orgId);
        require.update(RequireField.MATERIAL.getName(), materialId);
    }
}
