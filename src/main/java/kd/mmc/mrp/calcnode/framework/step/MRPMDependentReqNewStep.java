/*
 * Dependent-requirement step on top of MRPMDependentReqStep. It treats STORAGEPART as the
 * fabricated-part test, computes dates through MRPUtil.calcDate, and chooses which parent date a
 * dependent requirement inherits before handing off to the parent's date sync.
 * createDependentRequire and doUpdateDate only delegate.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPMDependentReqNewStep extends MRPMDependentReqStep{

	public MRPMDependentReqNewStep(IMRPEnvProvider ctx) {
		super(ctx);
	}


	/**
	 * True only for STORAGEPART; a missing attribute becomes OTHER.
	 */
	@Override
	protected boolean isFabricatedpart(RequireRowData row) {
		int value = MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
		if (MaterialAttribute.STORAGEPART.getValue()==value) {
			return true;
		}
		return false;
	}
	
	
	@Override
	public void createDependentRequire(DataBalanceTable.RSMapping m, RequireRowData rData, BigDecimal rQty,
			HashMap<Integer, BigDecimal> rQtyMap, HashMap<Integer,BigDecimal> parentQuota,
			HashMap<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs, List<Integer> children,
			int childIdx, String bomFID,int childrenListIdx) {
		
		super.createDependentRequire(m, rData, rQty, rQtyMap,  parentQuota,parentBalancePeriod,repStructs,children,childIdx,bomFID,childrenListIdx);
	}
	
	@Override
	public void doUpdateDate(RequireRowData rData, RequireRowData dependent) {
		super.doUpdateDate(rData, dependent);
	}
	
	
	
	@Override
	public void calcDate(RequireRowData require, BigDecimal qty) {
		// Replaces the parent's date calculation with the shared utility, passing the run context.
		MRPUtil.calcDate(require, qty, ctx);
	}

	@Override
	public boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent, RowData bomEntryRow,
			Integer parentBalancePeriod) {
		// A missing attribute defaults to OTHER. Only FABRICATEDPART inherits the parent's start
		// date; every other attribute, STORAGEPART included, inherits the parent's order date.
		int value = MRPUtil.convert(dependent.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
		
		// This first read is overwritten in every branch below.
		Long parentStart = parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
		if ( MaterialAttribute.FABRICATEDPART.getValue() == value) {
			parentStart = parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
		}else if (MaterialAttribute.STORAGEPART.getValue()==value) {
			parentStart = parent.getValue(DefaultField.RequireField.__ORDER_DATE__.getName());
		}else {
			parentStart = parent.getValue(DefaultField.RequireField.__ORDER_DATE__.getName());
		}
		// Passes the chosen parent date into the parent class's overload that takes it as the
		// first argument.
		boolean ret = super.syncDateCalcSettings(parentStart,parent, dependent, bomEntryRow, parentBalancePeriod);
		return ret;
	}

}
