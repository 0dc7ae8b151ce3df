/*
 * Turns the run's balance mappings into planned orders. executeImpl first finishes the balance
 * details and copies their mappings. A config flag then chooses between two saves: one where the
 * resolver saves and writes the cache itself, and one where the saved orders are grouped by
 * material and pushed to MRPCacheManager by putPlanOrders. Either way the result reports how many
 * orders were created, and any failure is logged and rethrown as MRPBizException.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable;

/**
 * 计划订单创建步骤
 *
 */
public class MRPMCreatePlanOrder extends AbstractMRPSubStep{
	
	private static Log logger = LogFactory.getLog(MRPMCreatePlanOrder.class);
	
	public MRPMCreatePlanOrder(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected PlanOrderCreateResult executeImpl() {	
		PlanOrderCreateResult ret = new PlanOrderCreateResult();
        // finish() runs before the mappings are read, so the copy holds the completed set.
        ctx.calcBalanceDetails().finish();
        List<DataBalanceTable.RSMapping> dealMappings = new ArrayList<DataBalanceTable.RSMapping>(ctx.calcBalanceDetails().getMappings());
        try{
        	IMRPDataSaveResolver resolver = createMappingSaver();
        	boolean is_create_po_write_redis = (Boolean)ctx.getCfgValue(EnvCfgItem.IS_CREATE_PO_WRITE_REDIS);
        	if(is_create_po_write_redis){
        		resolver.saveMappingAndWriteRedis(ctx, dealMappings);
        		// On this path the count comes from the resolver, not from a returned list.
        		ret.setDataAmount(resolver.getCreatePoCount());
        	} else {
        		// This path calls ctx.createMappingSaver() directly, so an override of
        		// createMappingSaver affects only the cache-writing path.
        		List<Map<String, Object>> result = ctx.createMappingSaver().saveMapping(ctx, dealMappings);
            	putPlanOrders(result);
            	ret.setDataAmount(result.size());
        	}
	        return ret;
        }catch (Throwable e) {
	        logger.error("mrprunner-createpo-error: ",e);
	        throw new MRPBizException(Errors.getPOCreateError(), e.getMessage(), e.getStackTrace());
        }
	}
	
	private void putPlanOrders(List<Map<String, Object>> orders) {
		int batchSize = (int)ctx.getCfgValue(EnvCfgItem.PO_REDIS_DATA_BATCH);
		Map<String, List<Map<String, Object>>> orderMap = new HashMap<>(1);
		// Orders are grouped by the string value of their "material" entry; a missing material
		// becomes the key "null".
		for (Map<String, Object> po : orders) {
			String material = String.valueOf(po.get("material"));
			List<Map<String, Object>> order = orderMap.computeIfAbsent(material, k -> new ArrayList<>(16));
			order.add(po);
		}
		for (Map.Entry<String, List<Map<String, Object>>> entry : orderMap.entrySet()) {
			// Each group is stored with the configured batch size, and its order count is stored
			// under a split key built from the context id and material.
			MRPCacheManager.getInst().setPlanOrders(ctx, entry.getKey(), entry.getValue(), batchSize);
			MRPCacheManager.getInst().putData(ctx,
					MRPRuntimeConsts.getPlanOrderSplitKey(ctx.getMRPContextId(), entry.getKey()),
					String.valueOf(entry.getValue().size()));
		}
	}

	/**
	 * Overridable source of the saver used on the cache-writing path.
	 */
	protected IMRPDataSaveResolver createMappingSaver() {
		return ctx.createMappingSaver();
	}

	@Override
	public String getDesc() {
		return Tips.getCreatePlanorder();
	}

}
