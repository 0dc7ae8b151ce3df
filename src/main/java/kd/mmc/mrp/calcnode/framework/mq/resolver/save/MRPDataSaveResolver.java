/*
 * Events of one run are resolved with the run's context, which supplies the run id, the plan org
 * and the entity name for planned orders. The event's type picks the path: a planned-order clear
 * event and a collaborative bill clear event each delete rows of other runs of the plan, and any
 * other event saves the cached rows of this run. Every path writes its count as JSON into the
 * event's KEY_DETAILS param.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Saves a run's planned orders and details from the run cache into the entity store, and clears the
 * planned orders or collaborative plan bills that earlier runs of the same plan saved. The reply
 * (KEY_DETAILS) is the deleted count, or [planned orders, details] saved.
 */
public class MRPDataSaveResolver implements IEventResolver {

    private static final String KEY_RUN_ID = "mrprunid";

    private static final String KEY_PLAN = "plan";

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        String runId = ctx.getMRPContextId();
        Long plan = ctx.getPlanOrgId();
        // Planned orders are both saved into and cleared from this entity, so the two paths act on
        // the same entity.
        String outputType = ctx.getService(RequireDataModel.class).getOutputType();
        Object count;
        if (event instanceof MRPPlanOrderClearEvent) {
            count = clear(outputType, runId, plan);
        } else if (event instanceof MRPCollaboratePlanBillClearEvent) {
            count = clear("mrp_collaborateplanbill", runId, plan);
        } else {
            // The order of the array matters to whoever reads the reply: for example, 12 planned
            // orders and 30 detail rows are written as [12,30].
            count = new int[] { save(outputType, MRPCacheManager.getInst().getPlanOrders(runId), runId, plan),
                    save("mrp_detail", MRPCacheManager.getInst().getMaterialDetails(runId), runId, plan) };
        }
        // The count is an Integer from clear or an int[] from save, so the param holds, for
        // example, "5" or "[12,30]".
        event.setParam(MultiThreadCacheKey.KEY_DETAILS, JSON.toJSONString(count));
    }

    private static int clear(String entityName, String runId, Long plan) {
        // The filter is plan = plan and mrprunid != runId, so rows saved by the current run are
        // never deleted, whatever the order of the events.
        return BusinessDataServiceHelper.delete(entityName,
                new QFilter[] { new QFilter(KEY_PLAN, "=", plan), new QFilter(KEY_RUN_ID, "!=", runId) });
    }

    private static int save(String entityName, List<Map<String, Object>> datas, String runId, Long plan) {
        // There is one entity object per cached map, so an empty list saves nothing and returns 0.
        DynamicObject[] objs = new DynamicObject[datas.size()];
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = new DynamicObject(entityName, datas.get(i));
            // Only rows without an id get a newly generated one; ids already in the map are kept.
            if (obj.get("id") == null) {
                obj.set("id", ID.genLongId());
            }
            // The run id and plan overwrite any values in the cached map, so a later clear can
            // match these rows by plan and run.
            obj.set(KEY_RUN_ID, runId);
            obj.set(KEY_PLAN, plan);
            objs[i] = obj;
        }
        BusinessDataServiceHelper.save(objs);
        // This is the number of objects passed to save, not a count the save reports back.
        return objs.length;
    }
}
