package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;

public class MRPInventoryPlanStep extends AbstractMRPSubStep {
    public MRPInventoryPlanStep(IMRPEnvProvider ctx) { super(ctx); }
    protected IMRPResult executeImpl() {
        throw new UnsupportedOperationException("not yet");
    }
    public String getDesc() {
        throw new UnsupportedOperationException("not yet");
    }
}
