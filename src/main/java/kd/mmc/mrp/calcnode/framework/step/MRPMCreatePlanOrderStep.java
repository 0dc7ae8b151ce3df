/*
 * Concrete plan-order step with no added behavior.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 计划订单创建步骤
 *
 */
public class MRPMCreatePlanOrderStep extends MRPMCreatePlanOrder{

	public MRPMCreatePlanOrderStep(IMRPEnvProvider ctx) {
		super(ctx);
	}
	
}
