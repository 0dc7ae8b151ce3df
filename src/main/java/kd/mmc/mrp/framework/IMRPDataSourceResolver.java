/*
 * Declares a check of whether one source row is valid for a resource.
 */
package kd.mmc.mrp.framework;

import kd.bos.algo.Row;

public interface IMRPDataSourceResolver {
    boolean isValidRowData(String resId, String resNumber, Row row);
}
