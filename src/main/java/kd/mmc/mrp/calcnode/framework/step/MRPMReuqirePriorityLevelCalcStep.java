/*
 * Computes a priority level for each requirement row and writes it into the __PRIORITY_LEVEL__
 * column. The column's index is cleared first, then every row is visited once. Locked rows, and
 * dependent rows when only independent demand is recalculated, keep their old value (0 if null).
 * All other rows get the sum of the plan org's priority settings, or 0 if the row is stock or the
 * org has none.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 
 *  需求优先级计算步骤<br>
 *
 */
public class MRPMReuqirePriorityLevelCalcStep extends AbstractMRPSubStep
{
    /**
     * Default label; setStepDesc can replace what getDesc reports.
     */
    private String stepDesc = Tips.getInitRequirePriorityLevel();

    private boolean isOnlyIndependent;

    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx)
    {
	this(ctx, false);
    }

    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx, boolean isOnlyIndependent)
    {
	super(ctx);
	this.isOnlyIndependent = isOnlyIndependent;
    }

    public void setStepDesc(String newDesc)
    {
	this.stepDesc = newDesc;
    }

    @Override
    protected IMRPResult executeImpl()
    {
	RequirementDataTable table = ctx.requireDatas();
	RequireField priorityField = RequireField.__PRIORITY_LEVEL__;
	// 清理原索引
	table.clearIndex(priorityField.name());
	// 计算优先级，并放入对应索引结构中
	int size = table.size();
	for (int i = 0; i < size; i++)
	{
	    Object old = table.getValue(priorityField.name(), i);
	    Object newVal = null;
	    // 锁定行，或只算独立需求时的非独立需求，保留原优先级（空则为0）
	    if (table.isLock(i) || isOnlyIndependent
		&& MRPUtil.<Integer> convert(table.getValue(RequireField.__ISDEPENDENT__.getName(), i), 0) == 1)
	    {
		newVal = MRPUtil.<Integer> convert(old, 0);
	    } else
	    {
		newVal = (Object) getPriority(i);
	    }
	    table.updateValue(priorityField.name(), i, newVal);
	    // When the value did not change, it is passed to updateIndexValue explicitly; changed
	    // values go only through updateValue.
	    if (old != null && old.equals(newVal))
	    {
		table.updateIndexValue(priorityField.name(), i, old);
	    }
	}
	dataAmount = table.size();
	return null;
    }

    protected int getPriority(final int rowIdx)
    {
	RequirementDataTable table = ctx.requireDatas();
	table.getValue(RequireField.PRODUCTIONORGUNIT.getName(), rowIdx);

	// Settings are looked up by plan org id followed by "pentryentity"; with none, every row
	// scores 0.
	SupplyStruct infos = (SupplyStruct)ctx.getPriorityRelations().get(ctx.getPlanOrgId()+"pentryentity");
	if (infos == null)
	{
	    return 0;
	}
	int priority = 0;
	for (PrioritySettingDatas setting : infos.getRequirePrioritys())
	{
	    // 备库需求不累加优先级
	    if (MRPUtil.<Integer> convert(table.getValue(RequireField.ISSTOCK.getName(), rowIdx), 0) == 1)
	    {
		continue;
	    }
	    priority += setting.apply(table, rowIdx);
	}
	return priority;
    }

    @Override
    public String getDesc()
    {
	return stepDesc;
    }

}
