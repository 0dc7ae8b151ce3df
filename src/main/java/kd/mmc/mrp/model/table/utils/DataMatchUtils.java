package kd.mmc.mrp.model.table.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Finds the rows that match a requirement: the supplies it may take and the children of a BOM.
 */
public class DataMatchUtils {

    /**
     * The supply rows the requirement may take, where an empty supply value matches no value of
     * the requirement (the four-argument form without null-value matching).
     */
    public static List<Integer> findSupplysUtil(boolean isCenterWarehouseCycle, RowData require, IMRPEnvProvider ctx) {
        return findSupplysUtil(isCenterWarehouseCycle, require, ctx, false);
    }

    /**
     * The free supply rows of the requirement's material, ordered by date then row: of the
     * requirement's org (supply org, else production org; any org in the cross-org cycle or for a
     * supply without org), with its configuration code and track number when it has them. A
     * supply with an empty value there matches only when isNullValueMatch is set.
     */
    public static List<Integer> findSupplysUtil(boolean isCenterWarehouseCycle, RowData require, IMRPEnvProvider ctx, boolean isNullValueMatch) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // The supply org wins, and the production org is used only when the supply org is null.
        Object org = require.getValue(RequireField.SUPPLYORGUNIT.getName());
        if (org == null) {
            org = require.getValue(RequireField.PRODUCTIONORGUNIT.getName());
        }
        List<Integer> supplys = new ArrayList<>();
        // Only rows filed under the requirement's material in the MATERIAL index are looked at.
        for (Integer row : supplyTbl.getCol(SupplyField.MATERIAL.getName()).get(require.getValue(RequireField.MATERIAL.getName()))) {
            // The org test is left out in the center warehouse cycle. Elsewhere a supply without
            // org matches any org, as null-value matching is always on for it.
            if (MRPUtil.convert(supplyTbl.getValue(SupplyField.__IS_OCCUPIED__.getName(), row), Boolean.FALSE)
                    || !isCenterWarehouseCycle && !matches(org, supplyTbl.getValue(SupplyField.SUPPLYORGUNIT.getName(), row), true)
                    || !matches(require.getValue(RequireField.CONFIGUREDCODE.getName()),
                            supplyTbl.getValue(SupplyField.CONFIGUREDCODE.getName(), row), isNullValueMatch)
                    || !matches(require.getValue(RequireField.TRACKNUMBER.getName()),
                            supplyTbl.getValue(SupplyField.TRACKNUMBER.getName(), row), isNullValueMatch)) {
                continue;
            }
            supplys.add(row);
        }
        // The column's rows are ascending, so the stable sort keeps the row order within a date.
        supplys.sort(Comparator.comparing(row -> MRPUtil.convert(supplyTbl.getValue(SupplyField.DATE.getName(), row), 0L)));
        return supplys;
    }

    private static boolean matches(Object requireValue, Object supplyValue, boolean isNullValueMatch) {
        if (requireValue == null) {
            // A requirement without the value takes any supply value.
            return true;
        }
        // Compared as text, so 5 and "5" match.
        return supplyValue == null ? isNullValueMatch : String.valueOf(requireValue).equals(String.valueOf(supplyValue));
    }

    /**
     * The BOM rows (entries) of the BOM with the given id, kept in the cache by that id.
     */
    public static List<Integer> findBOMChildren(IMRPEnvProvider ctx, Map<String, List<Integer>> bomChildrenCache, String bomFID) {
        // A list once cached is returned on later calls, so rows added to the BOM table afterwards
        // do not show for that id.
        return bomChildrenCache.computeIfAbsent(bomFID,
                id -> ctx.bomDatas().getCol(BOMField.BOMID.getName()).get(MRPUtil.convert(id, 0L)));
    }
}
