/*
 * Declares fetching a model's rows for given columns and a filter.
 */
package kd.mmc.mrp.framework;

import java.util.Set;

import kd.mmc.mrp.model.wrapper.DynamicRowSet;

public interface IMRPDataFetcher {
    DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean flag);
}
