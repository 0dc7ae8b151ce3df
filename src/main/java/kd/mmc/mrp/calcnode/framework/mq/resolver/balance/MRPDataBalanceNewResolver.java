/*
 * Runs the inherited balance resolver flow but replaces its steps with the New variants.
 * Balancing, dependent requirement calculation, plan order creation and the supply organisation
 * quantity calculation each build a step on the shared ctx and execute it. The order in which
 * these hooks run is set by the parent class.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrgStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMCreatePlanOrderStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceNewStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceNewResult;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;

public class MRPDataBalanceNewResolver extends MRPDataBalanceResolver {

    @Override
    protected MRPDataBalanceResult executeBalanceStep() {
        // The step is told whether groupMIds is set; its result must be an
        // MRPDataBalanceNewResult, or this cast throws ClassCastException.
        return (MRPDataBalanceNewResult) new MRPMDataBalanceNewStep(ctx, groupMIds != null).execute();
    }

    @Override
    protected void executeDependentCalcStep() {
        new MRPMDependentReqNewStep(ctx).execute();
    }

    @Override
    protected String getPoNum(SimplePlanOrder spo, int mAttr) {
        return super.getPoNum(spo, mAttr);
    }
    @Override
    protected PlanOrderCreateResult executePlanOrderStep() {
        MRPMCreatePlanOrderStep step = new MRPMCreatePlanOrderStep(ctx);
        // The result is also kept in the inherited result field, so other parent code can read it
        // after this call.
        this.result = (PlanOrderCreateResult) step.execute();
        return this.result;
    }

    @Override
    protected void executeCalQty4SupplyOrg() {
        new MRPCalQty4SupplyOrgStep(ctx).execute();
    }
}
