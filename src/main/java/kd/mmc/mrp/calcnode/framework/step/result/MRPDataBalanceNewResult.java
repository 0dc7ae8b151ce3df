package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.HashMap;
import java.util.List;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Result of the newer balance step: the collaborates. The safety-stock periods the step also hands
 * over are not kept, as nothing reads them.
 */
public class MRPDataBalanceNewResult extends MRPDataBalanceResult {

    /**
     * safeInvs is dropped here; only the collaborates reach the parent result.
     */
    public MRPDataBalanceNewResult(List<RequireRowData> collaborates, HashMap<String, SafeInvStatistics> safeInvs) {
        super(collaborates);
    }
}
