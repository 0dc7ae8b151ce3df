/*
 * Turns cached manufacturing-order supply rows for one material into work-in-process requirement
 * rows and writes them back to the cache. The resolver first restores the material's cached supply
 * tables into the context. It picks pom_mftorder rows with a positive quantity, narrowed to the
 * selected bills when material-plan selection is on. It then restores the cached requirement
 * tables, maps each picked row into a new requirement row through the plan model's field map, and
 * stores the new rows under the material's require- group. The entry ids of all positive-quantity
 * orders seen are cached under the event's CPS key.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class CPSWIPSupply2RequireResolver implements IEventResolver {

    private static final Log logger = LogFactory.getLog(CPSWIPSupply2RequireResolver.class);

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // restoreImpl fills the context's supply and requirement tables, so both are emptied
        // afterwards and nothing restored for this material stays in them once the event ends.
        restoreImpl(ctx, event);
        ctx.supplyDatas().clear();
        ctx.requireDatas().clear();
    }

    private void restoreImpl(IMRPEnvProvider ctx, MRPEvent event) {
        // The material id names both cache groups read here: supply-<id> and require-<id>.
        String mId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-"+mId);
        // With no cached supply group for the material, nothing is restored, converted or written.
        if (map != null) {
            Set<Object> orderEntrys=new HashSet<>(map.size());
            boolean isSelectBillPlan = Boolean.parseBoolean(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN)));
            List<Object[]> li=new ArrayList<>(16);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // splits[0] and splits[1] are passed as the first two arguments to
                // restoreTableDatas, and splits[1] also builds the selected-bill key.
                String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                if(isSelectBillPlan){
                    String jsonStr = MRPCacheManager.getInst().getSubData(ctx, "selectbills", MRPRuntimeConsts.getSelectBillDataKey(ctx.getMRPContextId(),splits[1]));
                    // With plan selection on, a group without a selected-bill entry is skipped
                    // entirely: its supply rows are not restored and it adds no selected pairs.
                    if(jsonStr!=null){
                        List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
                        li.addAll(list);
                        ctx.restoreTableDatas(splits[0], splits[1], mId, JSON.parseArray(entry.getValue(), Object[].class),false);
                    }
                }
                else {
                    ctx.restoreTableDatas(splits[0], splits[1], mId, JSON.parseArray(entry.getValue(), Object[].class),false);
                }
            }
            SupplymentDataTable supplys = ctx.supplyDatas();
            List<RowData> list = new ArrayList<>();
            logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,size:%s",ctx.getMRPContextId(),supplys.size()));
            for(int i=0; i<supplys.size(); i++){
                RowData row = supplys.fetchRow(i);
                Object object = row.get(DefaultField.SupplyField.BILL_ENTITY.getName());
                Object billId = row.get(DefaultField.SupplyField.BILLID.getName());
                Object billEntryId = row.get(DefaultField.SupplyField.BILLENTRYID.getName());
                // only manufacturing orders with a positive quantity are turned into requirements
                if("pom_mftorder".equals(object)){
                    // BigDecimal.ZERO is the default given to the conversion, and any quantity of
                    // zero or below skips the row.
                    BigDecimal targetQty = MRPUtil.convert(row.get(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                    if(targetQty.compareTo(BigDecimal.ZERO)>0){
                        if(isSelectBillPlan){
                            // Linear scan over every selected pair for each row; the first match
                            // adds the row once, and a row with no match is left out.
                            for(int j=0;j<li.size();j++){
                                // selected bills are stored as [billId, billEntryId]
                                if(billId.equals(li.get(j)[0]) && billEntryId.equals(li.get(j)[1])){
                                	logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,row:%s",ctx.getMRPContextId(),row.toString()));
                                    list.add(row);
                                    break;
                                }
                            }
                        }
                        else{
                            list.add(row);
                        }
                        // The entry id is recorded for every positive-quantity order, including
                        // rows the selection filter above left out.
                        orderEntrys.add(billEntryId);
                    }
                }
            }
            if(!list.isEmpty()){
                PlanModel service = ctx.getService(PlanModel.class);
                // The fresh table receives a copy of the context requirement table's column
                // indexes, so new rows use the same column positions.
                RequirementDataTable requireDatas = new RequirementDataTable(ctx, new HashSet<>());
                requireDatas.getColIdx().putAll(ctx.requireDatas().getColIdx());

                // The material's existing cached requirement rows are restored into the context
                // table, while the rows built below go into the fresh table.
                map = MRPCacheManager.getInst().getSubDataMap(ctx, "require-"+mId);
                if (map != null){
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                        ctx.restoreTableDatas(splits[0], splits[1], mId, JSON.parseArray(entry.getValue(), Object[].class),true);
                    }
                }

                // Keys are requirement field names and values are supply field names; each entry
                // copies one supply value into the new row.
                Map<String, String> wipSupply2Require = service.getWipSupply2Require();
                for (RowData row : list) {
                    RequirementDataTable requirement = requireDatas;
                    // Row index is the table size, the position the row takes when it is filled.
                    RequireRowData require = new RequireRowData(requirement.getSrcDatas(),requirement.size(),requireDatas.getColIdx(), new Object[requireDatas.getColIdx().size()]);
                    wipSupply2Require.forEach((k,v)->require.update(k, row.get(v)));
                    // Model number and id come from the supply row, and every generated row is
                    // flagged __ISONWORK__ with bill entity pom_mftorder.
                    require.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), row.get(DefaultField.CommonField.__MODEL_NUMBER__.name()));
                    require.update(DefaultField.CommonField.__MODEL_ID__.name(), row.get(DefaultField.CommonField.__MODEL_ID__.name()));
                    require.update(DefaultField.RequireField.__ISONWORK__.getName(), true);
                    require.update(DefaultField.RequireField.BILL_ENTITY.getName(), "pom_mftorder");
                    requirement.fill(require);
                    logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,require:%s",ctx.getMRPContextId(),require.toString()));
                }

                // Only the rows held by the fresh table are copied out for caching.
                int size = requireDatas.getSrcDatas().getDatas().size();
                List<Object[]> datas = new ArrayList<>(size);
                for (int j = 0; j < size; j++) {
                    datas.add(requireDatas.getSrcDatas().getDatas().get(j));
                }

                logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,datas.size:%s",ctx.getMRPContextId(),datas.size()));
                // The key combines the event id and the material id with a null model, so this
                // event's rows get their own entry inside the require- group.
                String cacheKey = MRPRuntimeConsts.getDataKey(event.getEventId(), null, mId);
                MRPCacheManager.getInst().putSubData(ctx, "require-"+mId, cacheKey, JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
            }
            // The id set is written only when at least one positive-quantity order was found;
            // duplicate entry ids collapse in the HashSet.
            if(!orderEntrys.isEmpty()){
                MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getCPSOrderEntryIds(event.getEventId()), JSON.toJSONString(orderEntrys, SerializerFeature.DisableCircularReferenceDetect));
            }
        }
    }

}
