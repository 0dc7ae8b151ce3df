package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.List;

import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Result of the balance step: the requirements that another org has to cover (collaborates).
 */
public class MRPDataBalanceResult implements IMRPResult {

    private final List<RequireRowData> collaborates;

    public MRPDataBalanceResult(List<RequireRowData> collaborates) {
        // Keeps the given list itself, not a copy; the getter returns that same list.
        this.collaborates = collaborates;
    }

    public List<RequireRowData> getCollaborates() {
        return collaborates;
    }
}
