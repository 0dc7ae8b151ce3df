/*
 * Merges the MRP requirement rows separately for each production organisation, using the merge
 * rule set up for that organisation. requireDataMerge groups the eligible rows by their
 * PRODUCTIONORGUNIT value and looks up the enabled, status C mrp_orgmerge record for each group.
 * It then either keeps a group's rows as they are or runs the inherited group-attribute merge
 * followed by split-batch splitting, and hands the combined list to fillAllData. executeImpl runs
 * that merge and then records the source grid size as dataAmount. saveMergeBillNum keeps a JSON
 * map in the MRP cache from the bill and entry key of row k to the keys of the rows v recorded
 * against it.
 */
package kd.mmc.mrp.calcnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.GridData.Grid;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPReqOrgMergeRule extends MRPMergeRule {
    
    private static final Log logger = LogFactory.getLog(MRPReqOrgMergeRule.class);
    
    public MRPReqOrgMergeRule(IMRPEnvProvider ctx) {
        super(ctx);
    }
    
    @Override
    protected IMRPResult executeImpl() {
        this.requireDataMerge();
        // dataAmount is read from the source grid only after the merge has run.
        this.dataAmount = this.ctx.requireDatas().getSrcDatas().getDatas().size();
        return null;
    }
    
    @Override
    public String getDesc() {
        return Tips.getApplyMergeRule();
    }

    @Override
    protected void requireDataMerge() {
        RequirementDataTable requireTbl = this.ctx.requireDatas();
        Map<String, Integer> colIdx = requireTbl.getColIdx();
        Grid all = requireTbl.getSrcDatas().getDatas();
        // A null or empty grid leaves nothing to merge, and fillAllData is not called in that
        // case.
        if(all == null || all.isEmpty()) {
            return;
        }

        //按需求组织分组
        Map<String, List<Object[]>> allMap = new HashMap<>(all.size());
        // Rows skipped by the checks below never reach allDatas, so they are left out of the list
        // passed to fillAllData.
        for(Object[] o : all){
            Object mId = o[colIdx.get(RequireField.MATERIAL.getName())];
            String mIdStr = String.valueOf(mId);
            // String.valueOf turns a null material into the text "null", so this single test drops
            // both missing and zero material ids.
            if(mIdStr.equals("null") || mIdStr.equals("0")){
                continue;
            }
            Object org = o[colIdx.get(RequireField.PRODUCTIONORGUNIT.getName())];
            String orgStr = String.valueOf(org);
            // The separate null check is needed because String.valueOf(null) gives "null", which
            // is not blank.
            if(org == null || StringUtils.isBlank(orgStr)) {
                continue;
            }

            Integer idx = colIdx.get(RequireField.EXCEPTIONNUMBER.getName());
            String exp = o[idx] == null ? "" : String.valueOf(o[idx]);
            // A row is left out of merging when MRPUtil.hasException flags its exception number; a
            // null or empty exception number lets the row through.
            if(!StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)){
                continue;
            }

            idx = colIdx.get(RequireField.ISSTOCK.getName());
            // Rows marked as stock are excluded, with false passed to MRPUtil.convert as the
            // default for the ISSTOCK value.
            if(MRPUtil.convert(o[idx], Boolean.FALSE)){
                continue;
            }
            
            // Within each organisation, rows keep their grid order. The organisations come out of
            // the HashMap in no fixed order, so allDatas has no fixed organisation order either.
            List<Object[]> list = allMap.getOrDefault(orgStr, new ArrayList<>());
            list.add(o);
            allMap.put(orgStr, list); 
        }
        
        //再按规则合并
        List<Object[]> allDatas = new ArrayList<>();
        for(Entry<String, List<Object[]>> entry : allMap.entrySet()) {
            List<Object[]> list = entry.getValue();
            List<Object[]> resultDatas = new ArrayList<>();
            
            Map<String, Object[]> newDataMap = new HashMap<>();
            Long[] reqDateSortArray = new Long[list.size() + 1];
            // The filled reqDateSortArray and the value i returned by getReqDateSortArray are both
            // handed on to the group-attribute merge.
            int i = getReqDateSortArray(list, reqDateSortArray);
            
            // 获取需求组织的合并规则
            Object ruleId = this.loadReqOrgMergeRule(entry.getKey());

            logger.warn(String.format("ctxid: %s, mrprunner mid: %s, ruleid: %s", ctx.getMRPContextId(), entry.getKey(), ruleId));
            
            // When no record is found, or the rule primary key is 0, the organisation has no merge
            // rule and its rows pass through unmerged.
            if (ruleId == null || "0".equals(ruleId.toString())) {
                resultDatas.addAll(list);
            } else {
                MergeDataTable mergeDataTable = this.ctx.createMergeTable(String.valueOf(ruleId));
                // The split batch is read from the rule's merge table here and applied after
                // merging to the merged rows in newDataMap.
                BigDecimal splitBatch = mergeDataTable.getSplitBatch();
                //根据规则合并
                requireDataMergeByGroupAttr(list, mergeDataTable, newDataMap, reqDateSortArray, i, resultDatas);
                
                //根据分批数进行拆单
                requireDataMergeBySplitBatch(newDataMap, splitBatch, resultDatas);
            }
            allDatas.addAll(resultDatas);
        }
        
        this.fillAllData(allDatas, new HashMap<>(0));
    }
    
    @Override
    protected void saveMergeBillNum(Object[] k, Object[] v) {
        int i = this.ctx.requireDatas().getColIdx().get(RequireField.BILLID.getName());
        int ii = this.ctx.requireDatas().getColIdx().get(RequireField.BILLENTRYID.getName());
        // Both keys are billId_entryId strings; for example, BILLID 10 and BILLENTRYID 3 give
        // "10_3".
        String key = k[i] + "_" + k[ii];
        String vKey = v[i] + "_" + v[ii];
        // Each call reads the whole map from the cache under "allocationMergeBills", appends one v
        // key and writes the map back, so repeating a call adds the same v key again.
        String mstr = MRPCacheManager.getInst().getData(this.ctx, "allocationMergeBills");
        Map<String, List<String>> ms;
        if(mstr == null) {
            ms = new HashMap<>();
        }else {
            // fastjson returns the stored lists as JSONArray objects, which implement List, so
            // computeIfAbsent hands back a list that accepts add.
            ms = JSON.parseObject(mstr, Map.class);
        }
        List<String> list = ms.computeIfAbsent(key, l -> new ArrayList<>());
        list.add(vKey);
        MRPCacheManager.getInst().putData(this.ctx, "allocationMergeBills", JSON.toJSONString(ms));
    }
    
    private Object loadReqOrgMergeRule(String rorg){
        if(rorg != null){
            // Long.valueOf needs the organisation key to be a numeric string. The filters keep
            // only records for that organisation with enable 1 and status C.
            DynamicObject[] doc = BusinessDataServiceHelper.load("mrp_orgmerge", "createorg,mergerule", 
                    new QFilter[]{
                        new QFilter("createorg","=",Long.valueOf(rorg)),
                        new QFilter("enable","=","1"),
                        new QFilter("status","=","C")
                    });
            if(doc != null && doc.length > 0){
                // When several records match, the first one in load order is used, and the primary
                // key of its mergerule reference is returned.
                return doc[0].getDynamicObject("mergerule").getPkValue();
            }
        }
        return null;
    }
}
