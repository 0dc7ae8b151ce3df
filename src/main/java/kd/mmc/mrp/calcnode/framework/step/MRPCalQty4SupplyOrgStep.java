/*
 * Concrete supply-org step; each override just calls the parent, so behavior matches
 * MRPCalQty4SupplyOrg.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/**
 * 供应组织计算
 *
 */
public class MRPCalQty4SupplyOrgStep extends MRPCalQty4SupplyOrg{

	public MRPCalQty4SupplyOrgStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected boolean isFabricatedpart(RequireRowData row) {
		return super.isFabricatedpart(row);
	}

	@Override
	protected boolean checkMaterialArr(RequireRowData row) {
		return super.checkMaterialArr(row);
	}

	@Override
	protected void doUpdateSupplyOrg(RequirementDataTable requirement) {
		super.doUpdateSupplyOrg(requirement);
	}
	
}
