package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg;
import kd.mmc.mrp.calcnode.framework.step.MRPInventoryPlanStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMCreatePlanOrder;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMReuqirePriorityLevelCalcStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMSafeInvResolveStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMergeRule;
import kd.mmc.mrp.calcnode.framework.step.MRPYieldCal;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.vo.DynamicCycleVo;
import kd.mmc.mrp.vo.MergeCycleVo;
import kd.mpscmm.msplan.business.inventory.InvLevel;

public class MRPDataBalanceResolver implements IEventResolver {

    private static Log logger = LogFactory.getLog(MRPDataBalanceResolver.class);

    protected int llc;

    protected String materialId;

    protected List<String> groupMIds;

    protected RequirementDataTable requireTbl;

    protected SupplymentDataTable supplyTbl;

    protected BOMStructDataTable bomTbl;

    protected IMRPEnvProvider ctx;

    protected MRPEvent event;

    protected int requireCount;

    protected int supplyCount;

    protected int dependentCount;

    private String threadName;

    protected PlanOrderCreateResult result;

    protected String outputType;

    private List<Object[]> reserveDatas;

    private boolean isDynamicBOM;

    private boolean isContainsInvMaterial = false;

    private boolean setup() {
        Boolean cfgValue = (Boolean) ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        requireTbl.clear();
        supplyTbl.clear();
        ctx.calcBalanceDetails().getMappings().clear();
        reserveDatas = new ArrayList<>(16);
        if (isDynamicBOM) {
            bomTbl.clear();
        }

        StringBuilder groupIds = new StringBuilder();
        if (groupMIds != null) {
            for (String mId : groupMIds) {
                this.materialId = mId;
                groupIds.append(mId).append(",");
                boolean tmp = cfgValue && !DynamicObjDataUtil.isNullStringOr0Long(this.materialId) && isInvLevelMaterial(ctx, Long.valueOf(this.materialId));
                if (isContainsInvMaterial == false) {
                    isContainsInvMaterial = tmp;
                }
                setupSingle();
            }
        } else {
            this.isContainsInvMaterial =
                    cfgValue && !DynamicObjDataUtil.isNullStringOr0Long(this.materialId) && isInvLevelMaterial(ctx, Long.valueOf(this.materialId));

            setupSingle();
        }

        if (groupIds.length() > 30) {
            groupIds = new StringBuilder(groupIds.substring(0, 27));
            groupIds.append("……");
        }
        String calcTag = String.format("%s~%s~%s~%s~%s~%s", new Date().toLocaleString(), requireCount, supplyCount, isContainsInvMaterial, isDynamicBOM, groupIds.length() > 0 ? groupIds : materialId);
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver." + calcTag, calcTag)) {
            return requireCount != 0 || supplyCount != 0 || isContainsInvMaterial;
        }
    }

    private void setupSingle() {
        requireTbl.setLLC(llc);
        supplyTbl.setLLC(llc);
        Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, "require-" + this.materialId);
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                ctx.restoreTableDatas(splits[0], splits[1], this.materialId, JSON.parseArray(entry.getValue(), Object[].class), true);
            }
        }
        event.setParam(MultiThreadCacheKey.KEY_REPLY_RC, ctx.requireDatas().size());

        map = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-" + this.materialId);
        if (map != null && map.size() > 0) {
            List<Map.Entry<String, String>> sorted = new ArrayList<>(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sorted.add(entry);
            }
            sorted.sort(new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    String[] splits1 = MRPRuntimeConsts.splitDataKey(o1.getKey());
                    String[] splits2 = MRPRuntimeConsts.splitDataKey(o2.getKey());
                    return splits1[1].compareTo(splits2[1]);
                }
            });
            for (Map.Entry<String, String> entry : sorted) {
                String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                ctx.restoreTableDatas(splits[0], splits[1], this.materialId, JSON.parseArray(entry.getValue(), Object[].class), false);
            }
        }
        event.setParam(MultiThreadCacheKey.KEY_REPLY_SC, ctx.supplyDatas().size());

        // restore reserve records
        String cacheKey = MRPRuntimeConsts.getReserveRecordSplitKey(ctx.getMRPContextId(), this.materialId);
        String jsonStr = MRPCacheManager.getInst().getSubData(ctx, "reserve_record", cacheKey);
        if (StringUtils.isNotBlank(jsonStr)) {
            reserveDatas.addAll(JSON.parseArray(jsonStr, Object[].class));
        }
        requireCount += requireTbl.size();
        supplyCount += supplyTbl.size();

        ctx.getFlexDataTable().loadFlexValues();
        handleDUNMaterial();

    }

    public static boolean isInvLevelMaterial(IMRPEnvProvider ctx, Long materialId) {
        PlanModel pm = ctx.getService(PlanModel.class);
        InventoryModel invModel = ctx.getService(InventoryModel.class);
        InvLevel invLevel = invModel.getInvLevel();
        Map<Long, Set<Long>> mtOrgsMap = invModel.getMtOrgsFromCache();
        boolean isReorderPoint = pm.isReorderPoint() && invLevel != null;
        boolean isMaxMin = pm.isMaxMinInventory() && invLevel != null;
        if (isReorderPoint || isMaxMin) {
            Set<Long> orgs = mtOrgsMap.get(materialId);
            if (orgs != null) {
                return !Collections.disjoint(orgs, MRPUtil.setStringParseLong(ctx.getRequirorgs()));
            }
        }

        return false;

    }

    protected boolean handleDUNMaterial() {

        return false;
    }

    /**
     * 物料需求均衡.
     */
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider actx) {

        threadName = Thread.currentThread().getName();
        long start = System.currentTimeMillis();
        int rCnt = 0, sCnt = 0;
        try {
            Object tmp = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP);
            if (tmp != null) {
                this.groupMIds = JSON.parseArray(tmp.toString(), String.class);
            }
            this.llc = Integer.parseInt(event.getParam(MultiThreadCacheKey.KEY_LLC).toString());
            this.materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
            this.event = event;
            this.ctx = MRPUtil.clone(actx);
            this.isDynamicBOM = (Boolean) this.ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
            this.requireTbl = ctx.requireDatas();
            this.supplyTbl = ctx.supplyDatas();
            this.bomTbl = ctx.bomDatas();
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.setup", "setup")) {
                if (!setup()) {
                    return;
                }
            }
            this.materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
            rCnt = requireTbl.size();
            sCnt = supplyTbl.size();

            RequireDataModel requireDataModel = this.ctx.getService(RequireDataModel.class);
            this.outputType = requireDataModel.getOutputType();
            StringBuilder sb = new StringBuilder();
            sb.append("MRPCalcWorker[eid=").append(event.getEventId()).append(", mid=").append(this.materialId).append(", rc=").append(requireCount).append(", sc=").append(supplyCount)
                    .append(", llc=").append(llc).append(']');
            sb.append(" start at ").append(new Date().toLocaleString());
            sb.append(threadName);
            Thread.currentThread().setName(sb.toString());
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.innerexecute", "innerexecute")) {
                innerexecute();
            }
            event.setParam(MultiThreadCacheKey.KEY_REPLY_DC, this.ctx.requireDatas().size());
        } finally {
            ctx.getReserveCacheData().clear();
            ctx.requireDatas().clear();
            ctx.supplyDatas().clear();
            ctx.getRichQtyMap().clear();
            ctx.getRsMappings().clear();
            ctx.getSpecialCycleCache().clear();
            this.supplyTbl.clearReserveDataCache();

            Thread.currentThread().setName(threadName);
            long resolverTime = System.currentTimeMillis() - start;
            if (resolverTime > 10000) {
                logger.warn(String.format(
                        "mrprunner-slowcal-worker-info :ctxid: %s, mrprunner-event-resolve(%s), evtid: %s,materialId: %s, timecost: %s(S), rCnt: %s, sCnt: %s",
                        event.getMrpContextId(), event.getClass().getName(), event.getEventId(), this.materialId, resolverTime / 1000l, rCnt, sCnt));
            }
        }
    }

    protected void innerexecute() {
        long start = System.currentTimeMillis();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-setup requiresize: %s, llc: %s, supplysize: %s, mid: %s, timecost: %s(ms)", ctx.getMRPContextId(), this.ctx.requireDatas().size(),
                    this.ctx.supplyDatas().size(), this.llc, this.materialId, (System.currentTimeMillis() - start)));
        }
        start = System.currentTimeMillis();
        List<RequireRowData> requires = null;
        this.ctx.loadSupplyMaterialExtProps();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-loadSupplyMaterialExtProps llc: %s, mid: %s, timecost: %s(ms)", this.ctx.getMRPContextId(), this.llc, materialId,
                    (System.currentTimeMillis() - start)));
        }
        if ("REQUIRE_ADJUST".equals(this.ctx.getCfgValue(EnvCfgItem.SAFE_INV_REQUIRE_APPLY_MODE))) {
            start = System.currentTimeMillis();
            executeSafeInvRequireAdvanceStep();
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-executeSafeInvRequireAdvanceStep llc: %s, mid: %s, timecost: %s(ms), rCnt: %s", this.ctx.getMRPContextId(), this.llc, materialId,
                        (System.currentTimeMillis() - start), this.requireTbl.size()));
            }
        }
        long redisAccTime = 0;

        start = System.currentTimeMillis();
        new MRPYieldCal(ctx, 0).execute();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-MRPYieldCal llc: %s, mid: %s, timecost: %s(ms)", this.ctx.getMRPContextId(), this.llc, materialId, (System.currentTimeMillis() - start)));
        }

        this.supplyTbl.initReserveMapping(requireTbl, this.reserveDatas);
        this.reserveDatas = null;
        this.initSupplyData(this.supplyTbl);

        do {
            start = System.currentTimeMillis();
            this.ctx.testEnvStatus();
            redisAccTime += (System.currentTimeMillis() - start);

            start = System.currentTimeMillis();
            this.ctx.loadRequireMaterialExtProps();
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-loadRequireMaterialExtProps llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s", this.ctx.getMRPContextId(), this.llc,
                        this.materialId, (System.currentTimeMillis() - start), this.requireTbl.size(), this.supplyTbl.size()));
            }

            // 组织间需求结转
            start = System.currentTimeMillis();
            executeCalQty4SupplyOrg();
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-MRPCalQty4SupplyOrg llc: %s, mid: %s, timecost: %s(ms), rCnt: %s", this.ctx.getMRPContextId(), this.llc, this.materialId,
                        (System.currentTimeMillis() - start), this.requireTbl.size()));
            }

            // execute merge rule
            start = System.currentTimeMillis();
            new MRPMergeRule(this.ctx).execute();
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-MRPMergeRule llc: %s, mid: %s, timecost: %s(ms), rCnt: %s", this.ctx.getMRPContextId(), this.llc, this.materialId,
                        (System.currentTimeMillis() - start), this.requireTbl.size()));
            }

            // require priority level
            start = System.currentTimeMillis();
            executeRequirePriorityStep();
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-MRPMReuqirePriorityLevelCalcStep llc: %s, mid: %s, timecost: %s(ms)", ctx.getMRPContextId(), this.llc, this.materialId,
                        (System.currentTimeMillis() - start)));
            }

            // parse requires
            start = System.currentTimeMillis();
            MRPDataBalanceResult bResult;
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeBalanceStep", "executeBalanceStep")) {
                bResult = executeBalanceStep();
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) || (System.currentTimeMillis() - start) > 10000) {
                logger.warn(String.format("ctxid: %s, mrprunner-executeBalanceStep llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s, rsMappingCnt: %s", this.ctx.getMRPContextId(), llc,
                        materialId, (System.currentTimeMillis() - start), this.requireCount, this.supplyCount, this.ctx.calcBalanceDetails().getUnVisitedSize()));
            }
            start = System.currentTimeMillis();

            this.ctx.requireDatas().lockAll();
            // 跨域处理发生collaborate
            requires = bResult.getCollaborates();
            if (requires != null && !requires.isEmpty()) {
                this.ctx.requireDatas().fill(requires.toArray(new RowData[0]));
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("ctxid: %s, llc: %s, collaborate bill count: %s", this.ctx.getMRPContextId(), this.llc, requires.size()));
                }
            }

        } while (requires != null && !requires.isEmpty());

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-mrpdatabalanceresolver-cacheacctime llc: %s, mid: %s, timecost: %s(ms)", this.ctx.getMRPContextId(), this.llc, materialId, redisAccTime));
        }

        // 保存数据
        this.saveDatas();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-saveDatas llc: %s, mid: %s, timecost: %s(ms)", this.ctx.getMRPContextId(), this.llc, materialId, (System.currentTimeMillis() - start)));
        }
        System.gc();

    }

    protected void initSupplyData(SupplymentDataTable supplyTbl) {

    }

    protected void executeRequirePriorityStep() {
        PriorityLevelCalcMode plcm = this.ctx.getPriorityLevelCalcMode();
        if (this.ctx.requireDatas().size() > 0) {
            if (this.llc == 0 || PriorityLevelCalcMode.RECALC == plcm) {
                new MRPMReuqirePriorityLevelCalcStep(this.ctx).execute();
            }
            else if (PriorityLevelCalcMode.INHERIT == plcm) {
                new MRPMReuqirePriorityLevelCalcStep(this.ctx, true).execute();
            }
        }
    }

    protected void executeCalQty4SupplyOrg() {
        new MRPCalQty4SupplyOrg(this.ctx).execute();
    }

    private void calcNetDemand(RSMapping mapping) {
        BigDecimal rQty = MRPUtil.toBigDecimal(mapping.getRequire().getValue(RequireField.__SUPPLY_QTY__.getName())); // 实际需求量
        if (mapping.getSupplys() != null) {
            for (RowData s : mapping.getSupplys()) {
                rQty = rQty.subtract(MRPUtil.toBigDecimal(s.getValue(DefaultField.SupplyField.QTY.getName())));
            }
        }
        mapping.setrQty(rQty);
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            mapping.setMt(MatchType.EQUAL);
        }
        else {
            RequireRowData require = mapping.getRequire();
            Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());
            date = MRPUtil.getNetRequireDateTimeByCalendar(ctx, date, require);
            require.update(DefaultField.RequireField.DATE.getName(), date);
            changeMatchType(mapping);
        }
    }

    private void changeMatchType(RSMapping mapping) {
        RequireRowData requireData = mapping.getRequire();
        String exp = requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? ""
                : String.valueOf((Object) requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
        if (mapping.getSupplys().isEmpty() == false && mapping.getMt() == MatchType.EQUAL && !MRPUtil.hasException(exp)) {
            mapping.setMt(MatchType.LESS);
        }
    }

    private BigDecimal calcYield(BigDecimal rQty, RequireRowData require) {
        BigDecimal yield = BigDecimal.ONE;
        if (ctx.isYield()) {
            Object myield = require.getValue(DefaultField.RequireField.YIELD.getName());
            yield = MRPUtil.toBigDecimal(myield);
        }

        return MRPUtil.calcYield(yield, require.getValue(DefaultField.RequireField.BASEUNIT.getName()), rQty, ctx, false);
    }

    protected void calQty(List<RSMapping> calList) {
        PlanModel planModel = this.ctx.getService(PlanModel.class);
        List<RSMapping> list = new ArrayList<>(calList.size());
        for (RSMapping rsMapping : calList) {
            calcNetDemand(rsMapping);
            RequireRowData rData = rsMapping.getRequire();
            BigDecimal rQty = rsMapping.getrQty(); // 实际需求量
            BigDecimal newrQty = calcYield(rQty, rData);
            rsMapping.setrQty(newrQty);
        }
        for (RSMapping rsMapping : list) {
            calcNetDemand(rsMapping);
            RequireRowData rData = rsMapping.getRequire();
            BigDecimal rQty = rsMapping.getrQty(); // 实际需求量
            BigDecimal newrQty = calcYield(rQty, rData);
            rsMapping.setrQty(newrQty);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(
                        String.format("ctxid: %s, mrprunner-calcsplit,material: %s,materialattr: %s,qty: %s", ctx.getMRPContextId(), MRPUtil.convert(rData.getValue(RequireField.MATERIAL.getName()), "")
                                , MRPUtil.convert(rData.getValue(DefaultField.RequireField.MATERIALATTR.getName()), ""), newrQty));
            }
        }
        calList.addAll(list);
    }

    private Map<String, List<RSMapping>> splitRSMappingByMaterial(List<RSMapping> allList) {
        Map<String, List<RSMapping>> map = new HashMap<>(16);
        for (RSMapping mapping : allList) {
            RequireRowData requireRowData = mapping.getRequire();
            String mid = requireRowData.getString(RequireField.MATERIAL.getName());
            List<RSMapping> calcList = map.getOrDefault(mid, new ArrayList<>(16));
            calcList.add(mapping);
            map.put(mid, calcList);
        }
        return map;
    }

    protected void executeBatchpolicy() {

        List<RSMapping> allList = ctx.calcBalanceDetails().getUnVisitedMappings();
        PlanModel planModel = this.ctx.getService(PlanModel.class);
        boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);

        Map<String, List<RSMapping>> map;
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitRSMappingByMaterial", "splitRSMappingByMaterial")) {
            map = splitRSMappingByMaterial(allList);
        }

        for (Map.Entry<String, List<RSMapping>> entry : map.entrySet()) {
            List<RSMapping> calList = entry.getValue();
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.calQty", "calQty")) {
                this.calQty(calList);
            }
            List<RSMapping> dealMappings = calList;
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-batch-begin,size: %s,unmapsize: %s", ctx.getMRPContextId(), dealMappings.size(),
                        ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            Map<Long, List<RSMapping>> specialMappings = new HashMap<>(3);// 特定周期
            Map<Long, List<RSMapping>> fixedMappings = new HashMap<>(3);// 固定周期
            Map<Long, List<RSMapping>> dynamicMappings = new HashMap<>(3);// 动态周期
            Map<Long, List<RSMapping>> purSpecialMappings = new HashMap<>(3);// 特定周期
            Map<Long, List<RSMapping>> purFixedMappings = new HashMap<>(3);// 固定周期
            Map<Long, List<RSMapping>> purDynamicMappings = new HashMap<>(3);// 动态周期
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-batch-end,size: %s, unmapsize: %s", ctx.getMRPContextId(), dealMappings.size(),
                        ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            List<RSMapping> purQuotaRich = new ArrayList<>(16);
            Map<Integer, Boolean> cache = new HashMap<>(16);

            for (RSMapping mapping : dealMappings) {
                // 获取计划策略
                RequireRowData require = mapping.getRequire();
                Object strategy = require.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
                if (strategy == null) {
                    strategy = require.getValue(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
                }

                if ((strategy != null || InvPlanUtil.isInvRequire(require) || ctx.isSpecialPlan()) // 如果没有需求策略，并且也不是智能补货不处理
                        && MRPUtil.hasException(MRPUtil.convert(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "")) == false// 异常单据不处理
                        && mapping.isCopied() == false// copy的mapping不处理
                        && mapping.getrQty().compareTo(BigDecimal.ZERO) > 0) {// 净需求为0的不用处理

                    String batchpolicy = require.getString(DefaultField.RequireField.BATCHPOLICY.getName());
                    boolean ispurquota = isPurchaseQuota(require);
                    if ("A".equals(batchpolicy) && !ispurquota && isbatchpolicy) {
                        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                            MRPUtil.splitOrdersByDirectLotPolicy(ctx, mapping, cache);
                        }
                    }
                    else if ("B".equals(batchpolicy) && !ispurquota && isbatchpolicy) {
                        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                            MRPUtil.splitOrdersByFixedLotPolicy(ctx, mapping, cache);
                        }
                    }
                    else if ("C".equals(batchpolicy)) {
                        if (ispurquota) {
                            initCycleMappings(purSpecialMappings, purDynamicMappings, purFixedMappings, mapping);
                        }
                        else if (isbatchpolicy) {
                            initCycleMappings(specialMappings, dynamicMappings, fixedMappings, mapping);
                        }
                    }
                    else {
                        if (ispurquota) {
                            if (mapping.getBeforeMergedQty() == null) {
                                mapping.setBeforeMergedQty(mapping.getrQty());
                            }
                            Map<Long, BigDecimal> supplierRatio = null;
                            if (isbatchpolicy) {
                                BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, mapping, purQuotaRich, cache);
                                supplierRatio = getSupplierRatio(require, rQty);
                                mapping.setrQty(rQty);
                            }
                            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executePurQuotaAllocation", "executePurQuotaAllocation")) {
                                executePurQuotaAllocation(ctx, mapping, purQuotaRich, cache, supplierRatio);
                            }
                        }
                    }
                }
            }

            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCycleBatch-begin, unmapsize: %s", ctx.getMRPContextId(),
                        ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeCycleBatch", "executeCycleBatch")) {
                executeCycleBatch(specialMappings, dynamicMappings, fixedMappings);
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCycleBatch-end, unmapsize: %s", ctx.getMRPContextId(),
                        ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }

            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCyclePurQuotaAllocation-begin, unmapsize: %s", ctx.getMRPContextId(),
                        ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeCyclePurQuotaAllocation", "executeCyclePurQuotaAllocation")) {
                executeCyclePurQuotaAllocation(purSpecialMappings, purDynamicMappings, purFixedMappings, purQuotaRich);
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-calcsplit-executeCyclePurQuotaAllocation-end, unmapsize: %s", ctx.getMRPContextId(),
                        ctx.calcBalanceDetails().getUnVisitedMappings().size()));
            }

            for (RSMapping mapping : purQuotaRich) {
                mapping.setGenPlanOrder(false);
                mapping.setClearRequire(true);
                mapping.getRequire().update(RequireField.QTY.getName(), mapping.getrQty());
                if (mapping.getPoList() != null) {
                    mapping.getPoList().clear();
                }
                mapping.setCreateDepentRequire(false);
                ctx.calcBalanceDetails().getUnVisitedMappings().add(mapping);
            }

        }

        Map<Long, List<RSMapping>> mappingMap = ctx.getRsMappings();
        for (Map.Entry<Long, List<RSMapping>> entryList : mappingMap.entrySet()) {
            List<RSMapping> mappingList = entryList.getValue();
            for (RSMapping mapping : mappingList) {
                mapping.setGenPlanOrder(false);
                mapping.setClearRequire(true);
                mapping.getRequire().update(RequireField.QTY.getName(), mapping.getrQty());
                if (mapping.getPoList() != null) {
                    mapping.getPoList().clear();
                }
                mapping.setCreateDepentRequire(false);
                ctx.calcBalanceDetails().getUnVisitedMappings().add(mapping);
            }
        }

    }

    /**
     * 是否配采购定额分配
     */
    protected boolean isPurchaseQuota(RequireRowData require) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean ispurquota = (Boolean) planModel.getPlanDataByParam("ispurquota", false);
        if (ispurquota) {
            Long outquotaschemeid = (Long) planModel.getPlanDataByParam("outquotaschemeid", 0L);
            Long outsourcequotaid = (Long) planModel.getPlanDataByParam("outsourcequotaid", 0L);
            String materialAttr = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()), "");
            Long supplier = MRPUtil.convert(require.getValue(DefaultField.RequireField.SUPPLIER.getName()), 0L);
            boolean ifCalc = (StringUtils.equals("10050", materialAttr) && outsourcequotaid > 0l) ||
                    (StringUtils.equals(MaterialAttrEnum.PURCHASEDPART.getValue(), materialAttr) && outquotaschemeid > 0l);
            ispurquota = ifCalc && supplier <= 0;
        }
        return ispurquota;
    }

    protected Map<Long, BigDecimal> getSupplierRatio(RequireRowData require, BigDecimal rQty) {
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        PlanModel planModel = ctx.getService(PlanModel.class);
        Long material = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        Long org = MRPUtil.convert(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
        String materialAttr = MRPUtil.convert(require.getValue(DefaultField.BOMField.MATERIALATTR.getName()), "");
        long quotaSchemeID = 0L;
        if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialAttr)) {
            quotaSchemeID = (Long) planModel.getPlanDataByParam("outquotaschemeid", 0L);
        }
        else {
            quotaSchemeID = (Long) planModel.getPlanDataByParam("outsourcequotaid", 0L);
        }
        Map<Long, BigDecimal> supplierRatio = new LinkedHashMap<>(16);
        Long uuID = ID.genLongId();
        org = cacheDatas.getPurOrgBySupplyOrg(org);
        Map<String, Object> first = new HashMap<>();
        first.put("quotaSchemeID", quotaSchemeID);
        Map<String, Object> second = new HashMap<>();
        Map<String, Object> third = new HashMap<>();
        third.put("org", org);
        third.put("material", material);
        Date planDate = runLogModel.getPlanDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String format = sdf.format(planDate);
        third.put("validdate", format);
        third.put("baseQty", rQty);
        second.put(String.valueOf(uuID), third);
        first.put("dataInfos", second);

        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "msbdQuotaService",
                "quotaCalculateService", new Object[] { first });
        if (result != null && (Boolean) result.get("success")) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("quotaRecordDetails");
            if (data != null) {
                for (Map<String, Object> map : data) {
                    Boolean dataSuccess = (Boolean) map.get("dataSuccess");
                    if (dataSuccess) {
                        Map<Object, List<Map<String, Object>>> quotaCalculateResultInfos =
                                (Map<Object, List<Map<String, Object>>>) map.get("quotaCalculateResultInfos");

                        for (List<Map<String, Object>> o : quotaCalculateResultInfos.values()) {
                            for (Map<String, Object> values : o) {
                                Long supplierId = MRPUtil.convert(values.get("supplier"), 0L);
                                BigDecimal quotaBaseQty = MRPUtil.convert(values.get("srcAdjustBaseQty"), BigDecimal.ZERO);
                                if (quotaBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                                    supplierRatio.put(supplierId, quotaBaseQty);
                                }
                            }
                        }
                    }
                    else {
                        String recordDetail = (String) map.get("recordDetail");
                        logger.warn(String.format("ctxid: %s, mrprunner-getSupplierRatio-fail, recordDetail: %s", ctx.getMRPContextId(), recordDetail));
                    }
                }
            }
        }
        else if (result != null && (Boolean) result.get("success") == false) {
            String detail = (String) result.get("detail");
            if (StringUtils.isBlank(detail)) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("quotaRecordDetails");
                if (data != null) {
                    for (Map<String, Object> map : data) {
                        Boolean dataSuccess = (Boolean) map.get("dataSuccess");
                        if (dataSuccess == false) {
                            sb.append(map.get("recordDetail")).append(',');
                        }
                    }

                }
                detail = sb.toString();
            }
            logger.warn(String.format("ctxid: %s, mrprunner-getSupplierRatio-fail, recordDetail: %s", ctx.getMRPContextId(), detail));
        }
        return supplierRatio;
    }

    protected void executePurQuotaAllocation(IMRPEnvProvider ctx, RSMapping mapping, List<RSMapping> purQuotaRich, Map<Integer, Boolean> cache,
            Map<Long, BigDecimal> orgiRatio) {
        RequireRowData require = mapping.getRequire();
        PlanModel planModel = ctx.getService(PlanModel.class);
        String batchpolicy = require.getString(DefaultField.RequireField.BATCHPOLICY.getName());
        boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
        BigDecimal rQty = orgiRatio != null ? mapping.getrQty() : QuotaAllocationUtil.richMappingSupply(ctx, mapping, purQuotaRich, cache);
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        if (orgiRatio != null && !orgiRatio.isEmpty()) {
            List<RSMapping> mappingList = new ArrayList<>(mapping.getChildMappings() != null ? mapping.getChildMappings().size() + 1 : 1);
            mappingList.add(mapping);
            if (mapping.getChildMappings() != null) {
                mappingList.addAll(mapping.getChildMappings());
            }
            List<RSMapping> parentMappings = new ArrayList<>(4);
            int i = 0;
            for (Map.Entry<Long, BigDecimal> entry : orgiRatio.entrySet()) {
                Long supplier = entry.getKey();
                BigDecimal qty = entry.getValue();

                if (i >= mappingList.size()) {
                    RSMapping clone = QuotaAllocationUtil.createRichEmptyRequire(ctx, mapping, qty, supplier, true);
                    parentMappings.add(clone);
                    continue;
                }
                RSMapping newRsMapping = mappingList.get(i);
                RSMapping orgiMapping = newRsMapping;
                parentMappings.add(orgiMapping);
                newRsMapping.setGenPlanOrder(true);
                newRsMapping.setCreateDepentRequire(true);
                newherit:
                {
                    newRsMapping.setrQty(qty);
                    List<RSMapping> childs = new LinkedList<>();
                    newRsMapping.setChildMappings(childs);
                    while (i < mappingList.size() && qty.compareTo(mappingList.get(i).getBeforeMergedQty()) >= 0) {
                        newRsMapping = mappingList.get(i);
                        BigDecimal mergeQty = newRsMapping.getBeforeMergedQty();
                        newRsMapping.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
                        if (newRsMapping == orgiMapping) {
                            ;
                        }
                        else {
                            newRsMapping.setrQty(mergeQty);
                            childs.add(newRsMapping);
                        }
                        qty = qty.subtract(mergeQty);
                        i++;
                    }
                    if (i >= mappingList.size()) {
                        if (qty.compareTo(BigDecimal.ZERO) > 0) {
                            RSMapping clone = QuotaAllocationUtil.createRichEmptyRequire(ctx, mapping, qty, supplier, false);
                            childs.add(clone);
                        }
                        break newherit;
                    }
                    newRsMapping = mappingList.get(i);
                    BigDecimal mergeQty = newRsMapping.getBeforeMergedQty();
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        RSMapping clone = newRsMapping.clone();
                        clone.setGenPlanOrder(false);
                        clone.setCreateDepentRequire(false);
                        clone.setBeforeMergedQty(mergeQty.subtract(qty));
                        ctx.calcBalanceDetails().getUnVisitedMappings().add(clone);

                        newRsMapping.setBeforeMergedQty(qty);
                        newRsMapping.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
                        newRsMapping.setSupplys(new ArrayList<>(0));
                        if (newRsMapping == orgiMapping) {
                            ;
                        }
                        else {
                            newRsMapping.setrQty(qty);
                            childs.add(newRsMapping);
                        }
                        mappingList.set(i, clone);
                    }
                }
            }
            if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
                for (RSMapping parent : parentMappings) {
                    try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                        MRPUtil.splitOrdersByDirectLotPolicy(ctx, parent, cache);
                    }
                }
            }
            else if ("B".equals(batchpolicy)) {
                for (RSMapping parent : parentMappings) {
                    try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                        MRPUtil.splitOrdersByFixedLotPolicy(ctx, parent, cache);
                    }
                }

            }
            return;
        }

        if (orgiRatio != null) {
            exeBatchByPolicy(batchpolicy, mapping, cache);
            return;
        }

        BigDecimal origQty = rQty;
        List<Map<Long, BigDecimal>> supplierList = new ArrayList<>(2);
        int size = 0;
        List<RSMapping> list = new ArrayList<>(16);
        while (origQty.compareTo(BigDecimal.ZERO) > 0) {
            Map<Long, BigDecimal> supplierRatio = getSupplierRatio(require, origQty);
            if (supplierRatio.isEmpty() && isbatchpolicy) {
                break;
            }
            else if (supplierRatio.isEmpty()) {
                if (!QuotaAllocationUtil.isHaveChild(mapping, false)) {
                    return;
                }
                else {
                    supplierRatio.put(0L, origQty);
                }
            }
            // 定额内量，对应的供应商统统拆成一张单
            for (Map.Entry<Long, BigDecimal> entry : supplierRatio.entrySet()) {
                boolean isFirst = size == 0;
                RSMapping newRsMapping = mapping;
                if (isFirst == false) {
                    newRsMapping = mapping.clone();
                    newRsMapping.setSupplys(new ArrayList<>());
                    ctx.calcBalanceDetails().getUnVisitedMappings().add(newRsMapping);
                }
                newRsMapping.setrQty(entry.getValue());
                newRsMapping.setCalDetail(false);
                list.add(newRsMapping);
                origQty = origQty.subtract(entry.getValue());
                size++;
            }
            supplierList.add(supplierRatio);
        }

        if (size > 0) {
            Long reqOrg = require.getLong(RequireField.PRODUCTIONORGUNIT.getName());
            long[] poIds = ID.genLongIds(size);
            String[] poNums = MRPUtil.genBatchPONum(ctx, String.valueOf(reqOrg), size);
            int idx = 0;
            for (Map<Long, BigDecimal> supplierRatio : supplierList) {
                for (Map.Entry<Long, BigDecimal> entry : supplierRatio.entrySet()) {
                    Long supplier = entry.getKey();
                    BigDecimal qty = entry.getValue();
                    Long poId = poIds[idx];
                    String poNum = poNums[idx];

                    if (qty.compareTo(rQty) >= 0) {
                        qty = qty.subtract(rQty);
                        if (rQty.compareTo(BigDecimal.ZERO) > 0) {
                            if (QuotaAllocationUtil.isHaveChild(mapping, false)) {
                                for (RSMapping child : mapping.getChildMappings()) {
                                    QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(child, supplier, poId, poNum, false);
                                }
                                mapping.getChildMappings().clear();
                            }
                            if (QuotaAllocationUtil.checkMergeQtyUpZero(mapping)) {
                                RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId, poNum, false);
                                ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                            }
                        }

                        if (qty.compareTo(BigDecimal.ZERO) > 0) {
                            RSMapping richMapping = mapping.clone();
                            richMapping.setSupplys(new ArrayList<>());
                            richMapping.setChildMappings(null);
                            richMapping.setrQty(qty);
                            QuotaAllocationUtil.setSupplierRSMapping(richMapping, supplier, poId, poNum);
                            richMapping.getRequire().update(RequireField.BATCHPOLICYRICHDATE.getName(), richMapping.getRequire().getValue(RequireField.DATE.getName()));
                            purQuotaRich.add(richMapping);
                        }
                        rQty = BigDecimal.ZERO;
                    }
                    else {
                        // qty<rQty
                        rQty = rQty.subtract(qty);
                        if (QuotaAllocationUtil.isHaveChild(mapping, true)) {
                            if (QuotaAllocationUtil.checkMergeQtyUpZero(mapping) && qty.compareTo(mapping.getBeforeMergedQty()) >= 0) {
                                qty = qty.subtract(mapping.getBeforeMergedQty());
                                RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId, poNum, false);
                                ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                                QuotaAllocationUtil.setSupplierChildMappings(ctx, mapping, qty, supplier, poId, poNum);
                            }
                            else {
                                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(qty));
                                RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(qty);
                                QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId, poNum, true);
                                ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                            }
                        }
                        else if (QuotaAllocationUtil.isHaveChild(mapping, false)) {
                            QuotaAllocationUtil.setSupplierChildMappings(ctx, mapping, qty, supplier, poId, poNum);
                        }
                        else {
                            mapping.setBeforeMergedQty(rQty);
                            RSMapping splitMapping = mapping.clone();
                            splitMapping.setrQty(qty);
                            QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(splitMapping, supplier, poId, poNum, true);
                            ctx.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        }
                    }
                    QuotaAllocationUtil.setSupplierRSMapping(list.get(idx), supplier, poId, poNum);
                    idx++;
                }

            }

        }
        else {
            exeBatchByPolicy(batchpolicy, mapping, cache);
        }
    }

    private void exeBatchByPolicy(String batchpolicy, RSMapping mapping, Map<Integer, Boolean> cache) {
        if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                MRPUtil.splitOrdersByDirectLotPolicy(ctx, mapping, cache);
            }
        }
        else if ("B".equals(batchpolicy)) {
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                MRPUtil.splitOrdersByFixedLotPolicy(ctx, mapping, cache);
            }
        }
    }

    /**
     * 周期定额处理
     */
    protected void executeCyclePurQuotaAllocation(Map<Long, List<RSMapping>> specialMappings, Map<Long, List<RSMapping>> dynamicMappings, Map<Long, List<RSMapping>> fixedMappings,
            List<RSMapping> purQuotaRich) {
        for (Map.Entry<Long, List<RSMapping>> specialentry : specialMappings.entrySet()) {
            List<RSMapping> specialList = specialentry.getValue();
            RequireRowData require = specialList.get(0).getRequire();
            long specialperiod = MRPUtil.convert(require.getValue(DefaultField.RequireField.SPECIFIEDPERIOD.getName()), 0L);
            dealPurQuotaSpecialCycles(ctx, specialList, specialperiod, purQuotaRich);
        }
        for (Map.Entry<Long, List<RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
            List<RSMapping> dynamicList = dynamicentry.getValue();
            RequireRowData require = dynamicList.get(0).getRequire();
            int dynamicperiod = MRPUtil.convert(require.getValue(DefaultField.RequireField.DYNAMICCYCLE.getName()), 0);
            dealPurQuotaDynamicCycles(ctx, dynamicList, dynamicperiod, purQuotaRich);
        }
        for (Map.Entry<Long, List<RSMapping>> fixedEntry : fixedMappings.entrySet()) {
            List<RSMapping> fixedList = fixedEntry.getValue();
            RequireRowData require = fixedList.get(0).getRequire();
            int fixedperiod = MRPUtil.convert(require.getValue(DefaultField.RequireField.FIXEDPERIOD.getName()), 0);
            dealPurQuotaFixedCycles(ctx, fixedList, fixedperiod, purQuotaRich);
        }

    }

    protected void dealPurQuotaSpecialCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, long specialperiod, List<RSMapping> purQuotaRich) {
        // 按需求日期排序
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        // 根据周期求合并日期
        List<MergeCycleVo> cycleList = MRPUtil.getMergeCycleVos(ctx, specialperiod);
        Iterator<MergeCycleVo> cycleIts = cycleList.iterator();
        Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
        MergeCycleVo cycleVo = null;

        if (!cycleList.isEmpty()) {
            cycleVo = cycleIts.next();
        }

        for (RSMapping nxmapping : mappings) {
            if (nxmapping.getBeforeMergedQty() == null) {
                nxmapping.setBeforeMergedQty(nxmapping.getrQty());
            }
            Date nxDate = new Date((Long) nxmapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            boolean isMerge = true;
            while (cycleVo != null && nxDate.compareTo(cycleVo.getEndDate()) > 0) {
                // 日期超出所有周期，按需求日单独合并
                if (!cycleIts.hasNext()) {
                    QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxDate, rsMappingMap, nxmapping, cache);
                    isMerge = false;
                    break;
                }
                cycleVo = cycleIts.next();

            }
            if (isMerge) {
                if (cycleVo != null && nxDate.compareTo(cycleVo.getStartDate()) >= 0 && nxDate.compareTo(cycleVo.getEndDate()) <= 0) {// 在当期范围内，求合并
                    QuotaAllocationUtil.mergeCycleRsMapping(ctx, cycleVo.getMergeDate(), rsMappingMap, nxmapping, cache);
                }
                else {// 不在当期范围内，按需求日合并
                    QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxDate, rsMappingMap, nxmapping, cache);
                }
            }
        }
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
        for (Map.Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
                Map<Long, BigDecimal> supplierRatio = null;
                if (isbatchpolicy) {
                    BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    supplierRatio = getSupplierRatio(rsMapping.getRequire(), rQty);
                    rsMapping.setrQty(rQty);
                }
                executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio);
            }
        }

    }

    protected void dealPurQuotaDynamicCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, int dynamicperiod, List<RSMapping> purQuotaRich) {
        // 按需求日期排序
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
        List<DynamicCycleVo> dynamicCycleVos = new ArrayList<>(dynamicperiod);
        for (RSMapping nxMapping : mappings) {
            if (nxMapping.getBeforeMergedQty() == null) {
                nxMapping.setBeforeMergedQty(nxMapping.getrQty());
            }
            Date nxDate = new Date((Long) nxMapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            if (dynamicCycleVos.isEmpty()) {
                QuotaAllocationUtil.addNewDynamicVo(nxDate, rsMappingMap, dynamicCycleVos, nxMapping);
                continue;
            }

            boolean isMatch = false;
            for (DynamicCycleVo dynamicCycleVo : dynamicCycleVos) {
                RSMapping dsMapping = dynamicCycleVo.getRsMapping();
                Date mergeDate = new Date((Long) dsMapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));

                if ((dynamicCycleVo.getCount() < dynamicperiod || mergeDate.compareTo(nxDate) == 0)
                        && QuotaAllocationUtil.requireMatch(ctx, dsMapping, nxMapping, cache)) {
                    // 有合并点则设置合并日

                    if (mergeDate.compareTo(nxDate) != 0) {
                        dynamicCycleVo.setCount(dynamicCycleVo.getCount() + 1);
                    }
                    nxMapping.getRequire().update(DefaultField.RequireField.DATE.getName(), mergeDate.getTime());
                    isMatch = true;
                    break;
                }
            }
            if (!isMatch) {
                QuotaAllocationUtil.addNewDynamicVo(nxDate, rsMappingMap, dynamicCycleVos, nxMapping);
            }
        }

        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
        for (Map.Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
                Map<Long, BigDecimal> supplierRatio = null;
                if (isbatchpolicy) {
                    BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    supplierRatio = getSupplierRatio(rsMapping.getRequire(), rQty);
                    rsMapping.setrQty(rQty);
                }
                executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio);
            }
        }

    }

    protected void dealPurQuotaFixedCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, int fixedperiod, List<RSMapping> purQuotaRich) {
        // 按需求日期排序
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
        Date startdate = null;
        Date nxdate = null;
        Date endDate = null;
        for (RSMapping nxmapping : mappings) {
            if (nxmapping.getBeforeMergedQty() == null) {
                nxmapping.setBeforeMergedQty(nxmapping.getrQty());
            }
            if (startdate == null) {
                startdate = new Date((Long) nxmapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            }
            nxdate = new Date((Long) nxmapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            endDate = MRPUtil.addDays(startdate, fixedperiod);
            while (nxdate.compareTo(endDate) >= 0) {
                startdate = MRPUtil.addDays(startdate, fixedperiod);
                endDate = MRPUtil.addDays(startdate, fixedperiod);
            }

            if (nxdate.compareTo(startdate) >= 0 && nxdate.compareTo(endDate) <= 0) {// 在当期范围内，求合并
                QuotaAllocationUtil.mergeCycleRsMapping(ctx, startdate, rsMappingMap, nxmapping, cache);
            }
            else {// 不在当期范围内，按需求日合并
                QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxdate, rsMappingMap, nxmapping, cache);
            }
        }

        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
        for (Map.Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
                Map<Long, BigDecimal> supplierRatio = null;
                if (isbatchpolicy) {
                    BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    supplierRatio = getSupplierRatio(rsMapping.getRequire(), rQty);
                    rsMapping.setrQty(rQty);
                }
                executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio);
            }
        }

    }

    private void initCycleMappings(Map<Long, List<RSMapping>> specialMappings, Map<Long, List<RSMapping>> dynamicMappings,
            Map<Long, List<RSMapping>> fixedMappings, RSMapping mapping) {
        RequireRowData require = mapping.getRequire();
        Integer fixedperiod = MRPUtil.convert(require.getValue(DefaultField.RequireField.FIXEDPERIOD.getName()), 0);
        Integer dynamicperiod = MRPUtil.convert(require.getValue(DefaultField.RequireField.DYNAMICCYCLE.getName()), 0);
        Long specialperiod = MRPUtil.convert(require.getValue(DefaultField.RequireField.SPECIFIEDPERIOD.getName()), 0L);
        Long materialPlanId = MRPUtil.convert(require.getValue(DefaultField.RequireField.__MATERIALPLAN__.getName()), 0L);
        if (materialPlanId != null && materialPlanId > 0) {
            if (fixedperiod > 0) {
                // 记录到固定周期
                addRSMapping(fixedMappings, materialPlanId, mapping);
            }
            else if (dynamicperiod > 0) {
                // 记录到动态周期
                addRSMapping(dynamicMappings, materialPlanId, mapping);
            }
            else if (specialperiod > 0) {
                // 记录到特定周期
                addRSMapping(specialMappings, materialPlanId, mapping);
            }
        }
    }

    private void executeCycleBatch(Map<Long, List<RSMapping>> specialMappings, Map<Long, List<RSMapping>> dynamicMappings, Map<Long, List<RSMapping>> fixedMappings) {
        for (Map.Entry<Long, List<RSMapping>> specialentry : specialMappings.entrySet()) {
            List<RSMapping> specialList = specialentry.getValue();
            RequireRowData require = specialList.get(0).getRequire();
            long specialperiod = require.getLong(DefaultField.RequireField.SPECIFIEDPERIOD.getName()) == null ? 0L : require.getLong(DefaultField.RequireField.SPECIFIEDPERIOD.getName());
            MRPUtil.dealSpecialCycles(ctx, specialList, specialperiod);
        }
        for (Map.Entry<Long, List<RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
            List<RSMapping> dynamicList = dynamicentry.getValue();
            RequireRowData require = dynamicList.get(0).getRequire();
            Integer dynamicperiod =
                    require.getInteger(DefaultField.RequireField.DYNAMICCYCLE.getName()) == null ? 0 : require.getInteger(DefaultField.RequireField.DYNAMICCYCLE.getName());
            MRPUtil.dealDynamicCycles(ctx, dynamicList, dynamicperiod);
        }
        for (Map.Entry<Long, List<RSMapping>> fixedEntry : fixedMappings.entrySet()) {
            List<RSMapping> fixedList = fixedEntry.getValue();
            RequireRowData require = fixedList.get(0).getRequire();
            Integer fixedperiod = require.getInteger(DefaultField.RequireField.FIXEDPERIOD.getName()) == null ? 0 : require.getInteger(DefaultField.RequireField.FIXEDPERIOD.getName());
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeCycleBatch-dealFixedCycles", "executeCycleBatch-dealFixedCycles")) {
                MRPUtil.dealFixedCycles(ctx, fixedList, fixedperiod);
            }
        }
    }

    private void addRSMapping(Map<Long, List<RSMapping>> map, long materialPlanId, RSMapping mapping) {
        if (map.get(materialPlanId) == null) {
            List<RSMapping> mappingList = new LinkedList<>();
            mappingList.add(mapping);
            map.put(materialPlanId, mappingList);
        }
        else {
            List<RSMapping> mappingList = map.get(materialPlanId);
            mappingList.add(mapping);
        }
    }

    protected void saveDatas() {
        long start = System.currentTimeMillis();

        MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX, 0);

        this.requireTbl.clear();

        start = System.currentTimeMillis();
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeBatchpolicy", "executeBatchpolicy")) {
            this.executeBatchpolicy();
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) || (System.currentTimeMillis() - start) > 10000) {
            logger.warn(String.format(
                    "ctxid: %s, mrprunner-executeBatchpolicy llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s, RSMappingSize: %s",
                    ctx.getMRPContextId(), this.llc, this.materialId, (System.currentTimeMillis() - start), this.requireCount, this.supplyCount, ctx.calcBalanceDetails().getUnVisitedSize()));
        }
        // 库存计划
        start = System.currentTimeMillis();
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeInventoryPlan", "executeInventoryPlan")) {
            executeInventoryPlan();
        }

        MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX, this.ctx.calcBalanceDetails().getUnVisitedMappings().size());
        // calc the depdent requires
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeDependentCalcStep", "executeDependentCalcStep")) {
            this.executeDependentCalcStep();
        }
        this.dependentCount = this.requireTbl.size();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-executeDependentCalcStep llc: %s, mid: %s, timecost: %s(ms)",
                    this.ctx.getMRPContextId(), this.llc, materialId, (System.currentTimeMillis() - start)));
        }

        start = System.currentTimeMillis();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-MRPReplaceStep llc: %s, mid: %s, timecost: %s(ms)", ctx.getMRPContextId(), this.llc, materialId,
                    (System.currentTimeMillis() - start)));
        }

        // 排产
        start = System.currentTimeMillis();
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executePlanOrderStep", "executePlanOrderStep")) {
            this.executePlanOrderStep();
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-executePlanOrderStep llc: %s, mid: %s, timecost: %s(ms)", ctx.getMRPContextId(), this.llc, materialId,
                    (System.currentTimeMillis() - start)));
        }

        start = System.currentTimeMillis();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-pocount llc: %s, mid: %s, count: %s", ctx.getMRPContextId(), this.llc, materialId, result.getDataAmount()));
        }

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-cachePO llc: %s, mid: %s, timecost: %s(ms)", ctx.getMRPContextId(), this.llc, materialId,
                    (System.currentTimeMillis() - start)));
        }

        start = System.currentTimeMillis();
        List<Map<String, Object>> details = new LinkedList<>();
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.saveRSMappings", "saveRSMappings")) {
            this.saveRSMappings(details);
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(
                    String.format("ctxid: %s, mrprunner-saveRSMappings llc: %s, mid: %s, timecost: %s(ms)", ctx.getMRPContextId(), this.llc, materialId, (System.currentTimeMillis() - start)));
        }

        start = System.currentTimeMillis();
        List<RowData> cops = this.cancelSupplys(details);
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-cancelSupplys llc: %s, mid: %s, timecost: %s(ms)", ctx.getMRPContextId(), this.llc, materialId,
                    (System.currentTimeMillis() - start)));
        }
        start = System.currentTimeMillis();
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.putMaterialDetails", "putMaterialDetails")) {
            this.putMaterialDetails(details);

        }
        saveReserveCache();
        this.event.setParam(MultiThreadCacheKey.KEY_DETAILS,
                JSON.toJSONString(new int[] { this.requireCount, this.supplyCount, this.detailCnt, this.dependentCount }, SerializerFeature.DisableCircularReferenceDetect));
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-cacheDetails llc: %s, mid: %s, timecost: %s(ms)", ctx.getMRPContextId(), this.llc, materialId,
                    (System.currentTimeMillis() - start)));
        }

        start = System.currentTimeMillis();
        this.ctx.calcBalanceDetails().clear();
        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.refreshDependentRequires", "refreshDependentRequires")) {
            this.refreshDependentRequires();
        }

        try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.refreshCopSupplys", "refreshCopSupplys")) {
            this.refreshCopSupplys(cops);
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-refreshDependentRequires llc: %s, mid: %s, timecost: %s(ms)", ctx.getMRPContextId(), this.llc, materialId,
                    (System.currentTimeMillis() - start)));
        }

        if (this.isDynamicBOM) {
            this.bomTbl.clear();
        }
    }

    protected void saveReserveCache() {
        // save require reserves into cache
        for (Map.Entry<String, List<Map<String, Object>>> entry : this.ctx.getReserveCacheData().entrySet()) {
            MRPCacheManager.getInst().setReserveCache(ctx, entry.getKey(), entry.getValue());
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getReserveSplitKey(ctx.getMRPContextId(), entry.getKey()), String.valueOf(entry.getValue().size()));
        }
        // save removed plan orders into cache
        for (Map.Entry<String, Set<String>> entry : this.ctx.getRemovePlanOrders().entrySet()) {
            MRPCacheManager.getInst().putSubData(ctx, "reserve_record_po_removee",
                    MRPRuntimeConsts.getMaterialKey4ReserveRemovePo(ctx.getMRPContextId(), entry.getKey()), JSON.toJSONString(entry.getValue()));
        }
        // 保存使用的弱储备量
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        String ocpWeakReserve = planModel.getOcpWeakReserve();
        isReserve = isReserve && StringUtils.equalsIgnoreCase(ocpWeakReserve, "1");
        Map<String, ReserveData> reserveDatas = this.supplyTbl.getReserveDatas();
        Map<String, Integer> r2Row = supplyTbl.getR2Row();
        Map<String, Integer> s2Col = supplyTbl.getS2Col();
        if (isReserve && reserveDatas != null) {
            for (Map.Entry<String, Integer> row : r2Row.entrySet()) {
                for (Map.Entry<String, Integer> col : s2Col.entrySet()) {
                    ReserveData reserveData = reserveDatas.get(String.valueOf(row.getValue()) + '-' + String.valueOf(col.getValue()));
                    BigDecimal useWeakQty = reserveData == null ? BigDecimal.ZERO : reserveData.getOrigWeakReserveQty().subtract(reserveData.getWeakReserveQty());
                    if (useWeakQty.compareTo(BigDecimal.ZERO) > 0) {
                        String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctx.getMRPContextId(), String.format("%s\u0001%s", row.getKey(), col.getKey()));
                        MRPCacheManager.getInst().putSubData(ctx, "reserve_record", cacheKey, useWeakQty.toPlainString());
                    }
                }
            }
        }
    }

    protected void executeInventoryPlan() {
        Boolean cfgValue = (Boolean) ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        if (cfgValue) {
            new MRPInventoryPlanStep(ctx).execute();
        }
    }

    protected void putMaterialDetails(List<Map<String, Object>> details) {
        String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
        if ("BY_SPLIT".equals(detailSaveMode)) {
            int batch = getDetailSaveBatch();
            if (!details.isEmpty()) {
                MRPCacheManager.getInst().setMaterialDetails2(ctx, this.materialId, details, batch, savedBatchCnt++);
            }
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), this.materialId), String.valueOf(detailCnt));
        }
        else {
            Map<String, List<Map<String, Object>>> detailMap = new HashMap<>(1);
            for (Map<String, Object> detail : details) {
                String material = String.valueOf(detail.get("material"));
                List<Map<String, Object>> ds = detailMap.computeIfAbsent(material, k -> new ArrayList<Map<String, Object>>(16));
                ds.add(detail);
            }
            for (Map.Entry<String, List<Map<String, Object>>> entry : detailMap.entrySet()) {
                MRPCacheManager.getInst().setMaterialDetails(ctx, entry.getKey(), entry.getValue());
                MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), entry.getKey()), String.valueOf(entry.getValue().size()));
            }
        }
    }

    protected void executeSafeInvRequireAdvanceStep() {
        new MRPMSafeInvResolveStep(ctx).execute();
    }

    protected void executeDependentCalcStep() {
        new MRPMDependentReqStep(ctx).execute();
    }

    protected MRPDataBalanceResult executeBalanceStep() {
        return (MRPDataBalanceResult) new MRPMDataBalanceStep(ctx, groupMIds != null).execute();
    }

    protected PlanOrderCreateResult executePlanOrderStep() {
        this.result = (PlanOrderCreateResult) new MRPMCreatePlanOrder(ctx).execute();
        return this.result;
    }

    protected void saveRSMappings(List<Map<String, Object>> details) {
        for (RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {
            if (!mapping.isCalDetail()) {// 还没有生成明细的数据
                continue;
            }
            RequireRowData require = mapping.getRequire();
            List<RowData> supplys = mapping.getSupplys();
            if (mapping.getPoList() != null) {// 生成新建计划
                BigDecimal virtualQty = mapping.getVirtualQty();
                for (SimplePlanOrder spo : mapping.getPoList()) {
                    HashMap<String, Object> entry = new HashMap<>();
                    int mAttr = MRPUtil.convert(require.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
                    BigDecimal rQty = spo.getQty() == null ? mapping.getrQty() : spo.getQty();
                    Boolean isInvLevel = MRPUtil.convert(require.getValue(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);

                    String exceptionMsg = spo.getExceptionMsg();
                    String exceptionNumber = spo.getExceptionNumber();
                    // 进行供需对应
                    entry.put("materialattr", mAttr);
                    entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
                    entry.put("configuredcode", require.getValue(RequireField.CONFIGUREDCODE.getName()));
                    entry.put("tracknumber", require.getValue(RequireField.TRACKNUMBER.getName()));
                    if (spo.getAuxProperty() != null) {
                        entry.put("supplyauxpty", spo.getAuxProperty());
                    }
                    if (isInvLevel != null && isInvLevel == true) {
                        InvPlanUtil.updateInvRequireFields(ctx, require, require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                                require.getValue(DefaultField.RequireField.MATERIAL.getName()));
                        exceptionMsg = MRPUtil.appendExceptionMsg(exceptionMsg,
                                ResManager.loadKDString("库存水位占用。", "MRPDataBalanceResolver_2", "mmc-mrp-mservice-calcnode", new Object[0]));
                        exceptionNumber = MRPUtil.appendExceptionNumber(exceptionNumber, "98");// 库存水位占用单
                    }
                    rQty = DataBalanceUtil.getDetailQty(rQty, virtualQty, require);
                    if (BigDecimal.ZERO.compareTo(rQty) >= 0) {
                        continue;
                    }

                    String poNum = getPoNum(spo, mAttr);
                    Long supplyDate = spo.getSupplyDate();
                    if (supplyDate == null && require.getValue(RequireField.BATCHPOLICYRICHDATE.getName()) != null) {
                        supplyDate = MRPUtil.convert(require.getValue(RequireField.BATCHPOLICYRICHDATE.getName()), 0L);
                    }
                    Long date = supplyDate == null ? (Long) require.getValue(DefaultField.RequireField.DATE.getName()) : supplyDate;

                    if (mapping.isClearRequire() == false) {
                        putRequireDetail(ctx, entry, require, mapping.isExceptionData(), this.llc);
                        entry.put("demandqty", rQty);
                        // 新建计划建议产生对应的储备
                        if (MRPUtil.isNeedReserve(ctx, require)) {
                            if (isRemovePO(ctx, String.valueOf((Object) require.getValue(RequireField.__PLAN_TAG__.getName())))) {
                                String billKey = String.format("%s-%s", outputType, spo.getId());
                                Set<String> removePo = ctx.getRemovePlanOrders()
                                        .computeIfAbsent(String.valueOf((Object) require.getValue(DefaultField.RequireField.MATERIAL.getName())), k -> new HashSet<>(16));
                                removePo.add(billKey);
                            }
                            else {
                                spo.setNumber(poNum);
                                spo.setSupplyDate(date);
                                spo.setQty(rQty);
                                addReserveCacheData(ctx, spo, require, outputType);
                            }
                        }
                    }
                    else {
                        entry.put("top_require_date", require.getValue(RequireField.TOP_REQUIRE_DATE.getName()));
                    }
                    String bt = ctx.getRelatedSupplyBillType(mAttr);
                    entry.put("supplybilltype", bt == null ? ResManager.loadKDString("新建计划建议", "MRPDataBalanceResolver_3", "mmc-mrp-mservice-calcnode", new Object[0]) : bt);
                    entry.put("supmaterial", require.getValue(RequireField.MATERIAL.getName()));
                    entry.put("supplybillf7", outputType);
                    entry.put("supplyqty", rQty);
                    entry.put("originsupplyqty", rQty);
                    entry.put("supplydate", date);
                    entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());

                    entry.put("supplybillentryseq", 0);
                    entry.put("supplyorg", spo.getProductOrgUnit());
                    entry.put("supplybillid", spo.getId());
                    entry.put("supplybillno", poNum);
                    entry.put("sexpmsg", exceptionMsg);
                    entry.put("sexpnumber", exceptionNumber);
                    entry.put("supplyoperator", require.getValue(RequireField.REQUIREOPERAOTR.getName()));

                    entry.put("supplantag", setPlanTag(ctx, require.getValue(RequireField.__PLAN_TAG__.getName())));
                    if (spo.getAdjustFlag() != null) {
                        entry.put("adjustqty", spo.getQty());
                        entry.put("adjustdate", spo.getAdjustDate());
                        entry.put("adjustsuggest", BillAdjustStrategy.parseInt(spo.getAdjustFlag()).getAlias());
                        entry.put("supplydate", spo.getAdjustDate());
                    }

                    entry.put("eventid", event.getEventId());
                    entry.put("resolverip", AbstractMRPRunner.getIP());
                    Long supply_tracknumber = require.getLong(RequireField.SUPPLY_TRACKNUMBER.getName());
                    entry.put("suptracknumber", supply_tracknumber != null ? supply_tracknumber : spo.getTrackNumber());
                    entry.put("supplyproject", spo.getProject());
                    entry.put("supplysupplier", spo.getSupplier());
                    entry.put("supplyplanscope", spo.getPlanScope());
                    if (!entry.containsKey("ismerge")) {
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                }
            }

            // 有供应的部分
            if (supplys != null) {
                BigDecimal rQty = MRPUtil.convert(require.getValue(RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
                for (RowData supply : supplys) {
                    Boolean isInvLevel = MRPUtil.convert(require.getValue(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);
                    if (isInvLevel != null && isInvLevel) {
                        // 记录库存水位的占用日期
                        InvPlanUtil.updateInvRequireFields(ctx, require, require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                                require.getValue(DefaultField.RequireField.MATERIAL.getName()));
                    }

                    HashMap<String, Object> entry = new HashMap<>();
                    int materialattr = MRPUtil.convert(require.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());// 物料属性
                    entry.put("materialattr", materialattr);
                    if (ctx.getCustomParams("simulationbillid") != null) {
                        this.calcOrderDate(require, supply);
                    }
                    // 是否库存水位占用
                    boolean isInvWaterLevel = MRPUtil.convert(require.getValue(RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE);
                    String model = supply.getString(DefaultField.CommonField.__MODEL_NUMBER__.name());
                    boolean isCor = StringUtils.equalsIgnoreCase(model, ResManager.loadKDString("新建协同计划单", "MRPUtil_0", "mmc-mrp-mservice", new Object[0]));
                    if (isInvWaterLevel && !isCor) {
                        String exceptionMsg = ResManager.loadKDString("库存水位占用。", "MRPInventoryPlanStep_0", "mmc-mrp-mservice-calcnode", new Object[0]);
                        String exceptionNumber = "98";
                        supply.update(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), Boolean.TRUE);
                        exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
                        exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
                        supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
                        supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);

                    }
                    else {
                        putRequireDetail(ctx, entry, require, mapping.isExceptionData(), this.llc);
                    }
                    BigDecimal sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                    if (rQty.compareTo(sQty) >= 0) {
                        rQty = rQty.subtract(sQty);
                    }
                    else {
                        sQty = rQty;
                    }
                    if (sQty.compareTo(BigDecimal.ZERO) == 0) {
                        sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                            logger.warn(String.format("mrprunner-save-detail-require: %s", require));
                            for (RowData supply2 : supplys) {
                                logger.warn(String.format("mrprunner-save-detail-supply: %s", supply2));
                            }
                        }
                    }

                    entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
                    entry.put("demandqty", isInvWaterLevel ? BigDecimal.ZERO : sQty);

                    putSupplyDetail(ctx, entry, supply, this.llc);
                    entry.put("eventid", event.getEventId());
                    entry.put("resolverip", AbstractMRPRunner.getIP());
                    if (!entry.containsKey("ismerge")) {
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                }
            }
            // 没有供应的需求也要生成一张需求单
            if ((mapping.getPoList() == null || mapping.getPoList().isEmpty()) && (supplys == null || supplys.isEmpty())) {
                HashMap<String, Object> entry = new HashMap<>();
                int mAttr = MRPUtil.convert(require.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
                entry.put("materialattr", mAttr);

                putRequireDetail(ctx, entry, require, mapping.isExceptionData(), this.llc);
                Object isMergeReq = require.getValue(RequireField.__IS_MERGE_.getName());
                if (isMergeReq == Boolean.TRUE) {
                    entry.put("ismerge", isMergeReq);
                    entry.put("mergebillno", require.getValue(RequireField.__MERGE_REQBILL_NUM_.getName()));
                    entry.put("mergebillentryseq", require.getValue(RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName()));
                    entry.put("mergebillid", require.getValue(RequireField.__MERGE_REQBILL_ID_.getName()));
                    entry.put("mergebillentryid", require.getValue(RequireField.__MERGE_REQBILL_ENTRYID_.getName()));
                }

                entry.put("eventid", event.getEventId());
                entry.put("resolverip", AbstractMRPRunner.getIP());
                if (!entry.containsKey("ismerge")) {
                    entry.put("ismerge", 0);
                }
                addDetails(details, entry);
                if (require.getValue(RequireField.EXCEPTIONMESSAGE.getName()) == null) {
                    logger.warn(String.format("mrprunner-oom-require-data, mid: %s, rowdatas: %s", materialId, require));
                }
            }
        }
    }

    /**
     * 判断是否需要移除
     */
    private boolean isRemovePO(IMRPEnvProvider ctx, String tag) {
        List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
        if (check.isEmpty()) {// 没有设置跟踪号的情况下
            check.add(0L);
        }
        if ("null".equals(tag) || StringUtils.isBlank(tag)) {
            tag = "0";
        }
        return !check.contains(Long.valueOf(tag));

    }

    private void addReserveCacheData(IMRPEnvProvider provider, SimplePlanOrder po, RequireRowData require, String outPutType) {
        Long material = require.getLong(RequireField.MATERIAL.getName());
        String reservedType = require.getString(DefaultField.RequireField.RESERVEDTYPE.getName());
        boolean isWeak = StringUtils.equals(reservedType, "B");
        // 小的单据来源
        Object reserve_billno = require.getValue(DefaultField.RequireField.RESERVE_BILLNO.getName());
        Object reserve_billid = require.getValue(DefaultField.RequireField.RESERVE_BILLID.getName());
        Object reserve_billentryid = require.getValue(DefaultField.RequireField.RESERVE_BILLENTRYID.getName());
        Object reserve_billentryseq = require.getValue(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName());
        String bill_obj = outPutType;
        // 大的单据来源
        Object billNo = require.getValue(RequireField.BILLNUMBER.getName());
        Object billId = require.getValue(RequireField.BILLID.getName());
        Object billEntryId = require.getValue(RequireField.BILLENTRYID.getName());
        Object billEntrySeq = require.getValue(RequireField.BILLENTRYSEQ.getName());
        String billEntity = require.getString(DefaultField.RequireField.BILL_ENTITY.getName());
        // 没有对应的储备单据时使用需求单据
        if (reserve_billid == null) {
            reserve_billno = billNo;
            reserve_billid = billId;
            reserve_billentryid = billEntryId;
            reserve_billentryseq = billEntrySeq;
            bill_obj = billEntity;
        }
        // 生成储备记录
        Map<String, Object> resMap = new HashMap<>(32);
        // 大的单据来源
        resMap.put("ori_bill_obj", billEntity);
        resMap.put("ori_bill_no", billNo);
        resMap.put("ori_bill_id", billId);
        resMap.put("ori_billentry_id", billEntryId);
        resMap.put("ori_billentry_seq", billEntrySeq);
        // 小的单据来源
        resMap.put("bill_obj", bill_obj);

        resMap.put("r_sale_org", require.getValue(RequireField.SUPPLYORGUNIT.getName()));
        // 需求单的日期
        resMap.put("r_biz_date",
                require.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null ? require.getLong(DefaultField.RequireField.DATE.getName()) : require.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        resMap.put("s_biz_date", po.getSupplyDate()); // 计划单的日期
        resMap.put("bill_no", reserve_billno);
        resMap.put("bill_id", reserve_billid);
        resMap.put("billentry_id", reserve_billentryid);
        resMap.put("billentry_seq", reserve_billentryseq);
        resMap.put("s_org", po.getProductOrgUnit());
        resMap.put("bal_obj", outPutType);
        resMap.put("bal_id", Long.valueOf(po.getId()));
        resMap.put("s_billnum", po.getNumber());
        resMap.put("bal_entryid", Long.valueOf(po.getId()));// 新建单据没有分录，使用单据的ID
        resMap.put("s_materiel", material);
        resMap.put("s_unit", require.getValue(RequireField.BASEUNIT.getName()));
        resMap.put("s_baseunit", require.getValue(RequireField.BASEUNIT.getName()));
        resMap.put("qty", po.getQty());
        resMap.put("base_qty", po.getQty());
        resMap.put("ori_qty", po.getQty());
        resMap.put("isweak", isWeak);
        resMap.put("isNew", "1");
        resMap.put("change_type", "1");
        resMap.put("create_date", new Date());
        resMap.put("creater", RequestContext.get().getCurrUserId());
        resMap.put("reservesource", "MRP");
        resMap.put("priority", require.getInteger(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
        resMap.put("isgenreserve", MRPUtil.convert(require.getValue(DefaultField.RequireField.IS_GEN_RESERVE.getName()), Boolean.FALSE));
        List<Map<String, Object>> list = provider.getReserveCacheData().computeIfAbsent(material.toString(), k -> new ArrayList<>(16));
        list.add(resMap);

    }

    // 根据供应更新需求信息
    private void calcOrderDate(RequireRowData require, RowData supply) {
        Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());
        Long supplyDate = (Long) supply.getValue(DefaultField.SupplyField.DATE.getName());
        require.update(DefaultField.RequireField.DATE.getName(), supplyDate);
        require.update(DefaultField.RequireField.__END_DATE__.getName(), null);
        require.update(DefaultField.RequireField.__START_DATE__.getName(), null);
        String supplyOrgId = String.valueOf((Object) require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
        MRPUtil.calcDate(require, MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO), this.ctx);
        require.update(DefaultField.RequireField.DATE.getName(), date);
        require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supplyOrgId);

    }

    private int detailCnt = 0;

    private int savedBatchCnt = 0;

    /**
     * 检查明细数量范围是否超出.
     * @param details
     * @param entry
     */
    private void addDetails(List<Map<String, Object>> details, HashMap<String, Object> entry) {
        String mid = MRPUtil.convert(entry.get("material"), "");
        BigDecimal requireQty = MRPUtil.convert(entry.get("demandqty"), BigDecimal.ZERO);
        BigDecimal supplyQty = MRPUtil.convert(entry.get("supplyqty"), BigDecimal.ZERO);
        if (MRPUtil.isExceededQty(requireQty) || MRPUtil.isExceededQty(supplyQty)) {
            String[] strings = ctx.getMaterialDataById(mid);
            MRPBizException exception =
                    new MRPBizException(Errors.getDetailExceededQtyError(), new Object[] { strings[0], entry.get("billno"), entry.get("billentryseq"),
                            requireQty.compareTo(supplyQty) >= 0 ? requireQty.toPlainString() : supplyQty.toPlainString() });
            throw exception;
        }
        detailCnt++;
        details.add(entry);
        // 分段存储.
        String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
        if ("BY_SPLIT".equals(detailSaveMode)) {
            int batch = getDetailSaveBatch();
            if (detailCnt % batch == 0) {
                MRPCacheManager.getInst().setMaterialDetails2(ctx, materialId, details, batch, savedBatchCnt++);
                details.clear();
            }
        }
    }

    private int getDetailSaveBatch() {
        int batch = (int) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_BATCH);
        if (batch <= 0) {
            batch = 5000;
        }
        return batch;
    }

    protected String getPoNum(SimplePlanOrder spo, int mAttr) {
        if (mAttr != MaterialAttribute.PURCHASEDPART.getValue()) {
            return spo.getNumber();
        }
        if (this.result.getNumMap().isEmpty()) {
            return spo.getNumber();
        }
        String num = String.valueOf(this.result.getNumMap().get(spo.getNumber()));
        if (num == null || "null".equalsIgnoreCase(num)) {
            num = spo.getNumber();
        }
        return num;
    }

    protected List<RowData> cancelSupplys(List<Map<String, Object>> details) {
        SupplymentDataTable supplys = this.ctx.supplyDatas();
        List<RowData> cops = new ArrayList<>(16);
        for (int i = 0; i < supplys.size(); i++) {
            RowData supply = supplys.fetchRow(i);
            Object isLocked = supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name());
            Object isReplace = supply.getValue(DefaultField.SupplyField.__IS_REPLACE__.getName());
            String modelID = (String) supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName());
            BillSplitStrategy ajustType = (BillSplitStrategy) ctx.strategys().getOrDefault(modelID, BillSplitStrategy.PART);
            Object isManualCop = supply.getValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName());
            Boolean invLevelOccupied = MRPUtil.convert(supply.getValue(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE);
            if (isManualCop != null && ((boolean) isManualCop)) {
                cops.add(supply);
                supply.update(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(), null);
                supplys.updateValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(), i, null);
                continue;
            }
            Long billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0L);
            Long billEntryId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);

            if (billEntryId <= 0) {
                billEntryId = billId;
            }
            String key = String.format("%s-%s", billId, billEntryId);
            ReserveData reserveData = this.supplyTbl.getS2Reserve().get(key);
            // 计算供应剩余可用量
            if (reserveData != null) {
                reserveData.calculateSupplySurplusQty();
            }

            if (isLocked != null && (boolean) isLocked // 属于被锁住的数据
                    || isReplace != null && (boolean) isReplace) {
                continue;
            }
            else if (reserveData != null && reserveData.getAllQty().compareTo(BigDecimal.ZERO) > 0) { // 供应已被需求占用，并且有供应
                BigDecimal qty = supply.getBigDecimal(SupplyField.QTY.getName());
                BigDecimal surplusQty = reserveData.subReserveQty(qty);
                // 剩余供应量减去储备预留量后，供应行记录真实可用剩余供应量
                if (surplusQty.compareTo(BigDecimal.ZERO) >= 0) {
                    supply.update(SupplyField.QTY.getName(), BigDecimal.ZERO);
                    continue;
                }
                else {
                    qty = surplusQty.negate();
                    supply.update(SupplyField.QTY.getName(), qty);
                }
            }

            {
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("material", supply.getValue(SupplyField.MATERIAL.getName()));

                int mAttr = MRPUtil.convert(supply.getValue(SupplyField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
                entry.put("materialattr", mAttr);
                putSupplyDetail(ctx, entry, supply, this.llc);
                entry.put("configuredcode", supply.getValue(SupplyField.CONFIGUREDCODE.getName()));
                if (Boolean.TRUE.equals(invLevelOccupied)) {// 水位占用供应主单不需要调整建议
                    entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
                }
                else {
                    entry.put("adjustsuggest", BillAdjustStrategy.CANCEL.getAlias());
                }
                entry.put("eventid", this.event.getEventId());
                entry.put("resolverip", AbstractMRPRunner.getIP());
                Object stockOrg = supply.getValue(SupplyField.STOCKORG.getName());
                String requireProductOrgUnitID = stockOrg != null ? stockOrg.toString() : String.valueOf((Object) supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));// 需求工厂ID
                if (!DataBalanceUtil.isEnableStorageSupply(ctx, supply, requireProductOrgUnitID, false)) {
                    String exceptionMsg = ResManager.loadKDString("库存数据超出计算范围", "MRPDataBalanceResolver_6", "mmc-mrp-mservice-calcnode", new Object[0]);
                    String exceptionNumber = "103";
                    exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
                    exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
                    supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
                    supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
                }
                boolean isRecordOOR = this.ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;// 如果是异常也标记，则放进去，给用户去处理，否则不记录
                if (MRPUtil.hasExceptionSupply(String.valueOf((Object) supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()))) && isRecordOOR == false) {
                    continue;
                }
                entry.put("sexpnumber", supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()));
                entry.put("sexpmsg", supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()));
                if (!entry.containsKey("ismerge")) {
                    entry.put("ismerge", 0);
                }
                Object tmp = supply.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
                if (tmp != null && (BillSplitStrategy.WHOLE == ajustType || BillSplitStrategy.NONE == ajustType)) {// 如果是整单或者是不调整
                    boolean isCancel = MRPUtil.convert(tmp, Boolean.FALSE);
                    if (isCancel) {
                        // 给整单或者不调整的单据添加异常提示信息
                        String exceptionMsg = BillSplitStrategy.WHOLE == ajustType
                                ? ResManager.loadKDString("整单调整策略，不调整的供应富余量", "MRPMWHOLEADJUST_0", "mmc-mrp-mservice-calcnode", new Object[0])
                                : ResManager.loadKDString("调整策略为不调整，富余供应不产生调整建议", "MRPMNODEADJUST_0", "mmc-mrp-mservice-calcnode", new Object[0]);
                        String exceptionNumber = "99";
                        exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
                        exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
                        entry.put("sexpnumber", exceptionNumber);
                        entry.put("sexpmsg", exceptionMsg);
                        entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
                    }
                }
                // 如果是取消调整建议，调整数量默认为和供应量相等
                if (BillAdjustStrategy.CANCEL.getAlias().equals(entry.get("adjustsuggest"))) {
                    entry.put("adjustqty", entry.get("originsupplyqty"));
                    // 动态计划域赋值
                    Long supplyScope = MRPUtil.convert(entry.get("supplyplanscope"), 0L);
                    if (supplyScope <= 0) {
                        PlanModel planModel = this.ctx.getService(PlanModel.class);
                        String material = String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName()));
                        Long supplyOrg = MRPUtil.convert(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);
                        String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(supplyOrg.toString(), material);
                        SupplyStruct ss = (SupplyStruct) planModel.getPriorityRelations().getOrDefault(supplyOrg.toString(), new SupplyStruct());
                        supplyScope = DataBalanceUtil.getSupplyPlanScope(this.ctx, ss, supplyOrg, material, true, cacheKey, supply);
                        entry.put("supplyplanscope", supplyScope);
                        // 更新到供应行上
                        supply.update(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName(), supplyScope);
                    }
                }
                this.addDetails(details, entry);
            }

        }

        return cops;

    }

    /**
     * 更新供应数据到缓存
     * @param cops
     */
    protected void refreshCopSupplys(List<RowData> cops) {
        Map<String, List<Object[]>> mToData = new HashMap<>(1);
        for (RowData cop : cops) {
            String materialId = String.valueOf((Object) cop.getValue(DefaultField.SupplyField.MATERIAL.getName()));
            List<Object[]> datas = mToData.computeIfAbsent(materialId, k -> new ArrayList<>());
            datas.add(cop.getValues());
        }
        for (Map.Entry<String, List<Object[]>> entry : mToData.entrySet()) {
            String cacheKey = MRPRuntimeConsts.getDataKey(this.event.getEventId(), null, entry.getKey());
            MRPCacheManager.getInst().putSubData(ctx, "supply-" + entry.getKey(), cacheKey,
                    JSON.toJSONString(entry.getValue(), SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    /**
     * 更新需求数据到缓存
     */
    protected void refreshDependentRequires() {
        ColumnDatas col = this.ctx.requireDatas().getCol(DefaultField.RequireField.MATERIAL.getName());

        Iterator<Comparable<?>> iter = col.iterator();

        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        boolean isSelectMaterialPlan = cacheDatas.isSelectMaterialPlan();
        boolean isSelectMaterialPlan4PlanScope = cacheDatas.isSelectMaterialPlan4PlanScope();
        Set<String> dependMids = new HashSet<>(16);
        Map<String, Set<String>> orgAndMid2AllScope = new HashMap<>(16);
        while (iter.hasNext()) {

            this.ctx.testEnvStatus();
            Set<String> group = null;
            try (TraceSpan ts = Tracer.create("MRPDataResolver.refreshDependentRequires", "refreshDependentRequires")) {
                Object id = iter.next();
                String materialId = String.valueOf(id);
                String cacheKey = MRPRuntimeConsts.getDataKey(this.event.getEventId(), null, materialId);
                List<Integer> rows = col.get(id);
                List<Object[]> datas = new ArrayList<>(rows.size());
                for (Integer i : rows) {
                    Object[] value = this.ctx.requireDatas().getSrcDatas().getDatas().get(i);
                    boolean isBomPass = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(RequireField.__IS_EXPANDABLE__.getName())], Boolean.TRUE);

                    Long planScope = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.PLANSCOPE.getName())], 0L);
                    Long supplyOrg = MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.SUPPLYORGUNIT.getName())], 0L);
                    Long dataOrg =
                            supplyOrg > 0 ? supplyOrg : MRPUtil.convert(value[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())], 0L);
                    if (isSelectMaterialPlan4PlanScope && planScope > 0) {
                        String key = dataOrg.toString() + '\u0001' + materialId;
                        Set<String> allScope = orgAndMid2AllScope.computeIfAbsent(key, k -> new HashSet<>());
                        allScope.add(planScope.toString());
                    }

                    // 收集需求行上的替代物料
                    if (isSelectMaterialPlan && ctx.isReplace()) {
                        Set<String> res = ReplaceUtil.getReplaceMaterialCol(ctx.requireDatas().fetchRow(i));
                        if (res.isEmpty() == false) {
                            if (group == null) {
                                group = new HashSet<>(res.size());
                            }
                            group.addAll(res);
                        }
                    }
                    if (isBomPass) {
                        datas.add(value);
                    }
                }
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("mrprunner-refreshDependentRequires mid:%s, cnt: %s", materialId, datas.size()));
                }
                if (!datas.isEmpty()) {
                    MRPCacheManager.getInst().putSubData(ctx, "require-" + materialId, cacheKey,
                            JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
                    // 只记录需要结转的物料
                    if (isSelectMaterialPlan) {
                        dependMids.add(materialId);
                        if (group != null) {
                            dependMids.addAll(group);
                        }
                    }
                }
            }
        }

        if (!dependMids.isEmpty()) {
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDependRequireMaterialKey(ctx.getMRPContextId(), this.materialId),
                    JSON.toJSONString(dependMids, SerializerFeature.DisableCircularReferenceDetect));
        }
        if (!orgAndMid2AllScope.isEmpty()) {
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDependRequireMaterialPlanScopeKey(ctx.getMRPContextId(), this.materialId),
                    JSON.toJSONString(orgAndMid2AllScope, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    protected void putRequireDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData, int llc) {
        putRequire(ctx, entry, require, isExceptionData, llc);
    }

    public static void putRequire(IMRPEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData, int llc) {
        entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
        entry.put("demandbilltype", require.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
        entry.put("demandbillf7", require.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
        entry.put("bomversion", require.getValue(DefaultField.RequireField.__BOM_VERSION__.getName()));
        BigDecimal qty = (BigDecimal) require.getValue(RequireField.QTY.getName());
        entry.put("demandqty", qty);
        entry.put("billid", require.getValue(RequireField.BILLID.getName()));
        entry.put("billno", require.getValue(RequireField.BILLNUMBER.getName()));
        entry.put("ishandle", Boolean.FALSE);
        Object date = require.getValue(DefaultField.RequireField.__SRC_DATE__.getName());
        if (date == null) {
            date = require.getValue(DefaultField.RequireField.DATE.getName());
        }
        if ("SYSDATE".equalsIgnoreCase((String) ctx.getCfgValue(EnvCfgItem.REQUIRE_BILL_DATE_ADJUST_TYPE))) {
            if ((long) date < ctx.getPlanDate().getTime()) {
                date = ctx.getPlanDate().getTime();
            }

        }

        entry.put("demanddate", date);
        entry.put("billentryid", require.getValue(RequireField.BILLENTRYID.getName()));
        entry.put("billentryseq", require.getValue(RequireField.BILLENTRYSEQ.getName()));
        entry.put("srcdemandqty", require.getValue(RequireField.__MERGE_REQQTY_.getName()));
        entry.put("requireorg", require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        entry.put("reqpriority", require.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
        entry.put("materialattr", require.getValue(DefaultField.RequireField.MATERIALATTR.getName()));
        entry.put("orderdate", require.getValue(DefaultField.RequireField.__ORDER_DATE__.getName()));
        entry.put("leadtime", require.getValue(DefaultField.RequireField.__LEADTIME__.getName()));
        entry.put("entryqtytype", require.getValue(RequireField.__CHILDAMTTYPE__.getName()));
        entry.put("entryqtynumerator", require.getValue(RequireField.__CHILDNUMERATOR__.getName()));
        entry.put("entryqtydenominator", require.getValue(RequireField.__CHILDDENOMINATOR__.getName()));
        entry.put("wastagerateformula", require.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));

        if (isExceptionData || require.getValue(RequireField.EXCEPTIONMESSAGE.getName()) != null) {
            entry.put("exception", MRPUtil.subExceptionMsg(String.valueOf((Object) require.getValue(RequireField.EXCEPTIONMESSAGE.getName()))));
        }
        entry.put("exceptionnumber", require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
        entry.put("reqsourcebillno", require.getValue(RequireField.__REQUIRE_SOURCE__.getName()));

        entry.put("llc", String.valueOf(llc));
        entry.put("parentbomid", require.getValue(RequireField.__BOMID__.getName())); // 父BOMID
        entry.put("bomid", require.getValue(RequireField.__PARENT_BOMID__.getName())); // BOMID
        entry.put("yieldratio", require.getValue(RequireField.YIELD.getName()));// 良率

        entry.put("scrapratio", require.getValue(RequireField.__SCRAPRATIO__.getName()));
        entry.put("dynamicscrapratio", require.getValue(RequireField.__DYNAMICSCRAPRATIO__.getName()));
        entry.put("fixscrap", require.getValue(RequireField.__FIXSCRAP__.getName()));
        entry.put("dynamicscrapformula", require.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
        entry.put("origindemanddate", require.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        entry.put("requireoperator", require.getValue(RequireField.REQUIREOPERAOTR.getName()));
        entry.put("plantag", setPlanTag(ctx, require.getValue(RequireField.__PLAN_TAG__.getName())));
        entry.put("demandsourcetype", require.getValue(RequireField.REQUIRETYPE.getName()));
        entry.put("configuredcode", require.getValue(RequireField.CONFIGUREDCODE.getName()));
        entry.put("tracknumber", require.getValue(RequireField.TRACKNUMBER.getName()));
        entry.put("demandstorage", require.getValue(RequireField.OWNER.getName()));
        entry.put("demandauxpty", require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
        entry.put("reqflexmetricid", require.getValue(RequireField.FLEXMETRICID.getName()));
        entry.put("reqflexmetricval", require.getValue(RequireField.FLEXMETRICVALUE.getName()));
        entry.put("demandproject", require.getValue(RequireField.PROJECTNUMBER.getName()));
        entry.put("demandsupplier", require.getValue(RequireField.SUPPLIER.getName()));
        entry.put("demandplanscope", require.getValue(RequireField.PLANSCOPE.getName()));
        entry.put("demandwarehouse", require.getValue(RequireField.WAREHOUSE.getName()));
        entry.put("workcenter", require.getValue(RequireField.WORKCENTER.getName()));
        entry.put("copytype", require.getLong(RequireField.SUPPLY_NETWORK.getName()));
        entry.put("top_require_date", require.getValue(RequireField.TOP_REQUIRE_DATE.getName()));
        Object strategy = require.get(RequireField.PLAN_STRATEGY.getName());
        if (strategy == null) {
            strategy = require.get(RequireField.DEFAULT_PLAN_STRATEGY.getName());
        }
        entry.put("manustrategy", strategy);
        entry.put("onworkqty4req", require.getBigDecimal(RequireField.ONWORKQTY.getName())); // 需求的在制数量
        entry.put("receiveqty4req", require.getBigDecimal(RequireField.PICKEDQTY.getName())); // 需求的已领数量
    }

    protected void putSupplyDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        putSupply(ctx, entry, supply, llc);
    }

    public static void putSupply(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        RequireDataModel requireDataModel = (ctx.getService(RequireDataModel.class));
        String outputType = requireDataModel.getOutputType();
        // 单据类型为新建计划建议（联产品）的标记为联产品供应
        String supplyType = "";
        if (supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()) != null) {
            supplyType = (String) supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name());
        }

        entry.put("supplybilltype", supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
        if (supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()) != null) {
            entry.put("supplybillf7", supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        }
        else {
            entry.put("supplybillf7", outputType);
        }

        entry.put("ishandle", Boolean.FALSE);
        entry.put("supmaterial", supply.getValue(SupplyField.MATERIAL.getName()));
        entry.put("suppriority", supply.getValue(SupplyField.__PRIORITY_LEVEL__.getName()));
        entry.put("supplyqty", supply.getValue(SupplyField.QTY.getName()));
        entry.put("originsupplyqty", supply.getValue(SupplyField.ORIGINQTY.getName()));
        entry.put("supplybillid", supply.getValue(SupplyField.BILLID.getName()));
        entry.put("supplybillno", supply.getValue(SupplyField.BILLNUMBER.getName()));
        entry.put("supplydate", supply.getValue(SupplyField.DATE.getName()));
        entry.put("supplybillentryid", supply.getValue(SupplyField.BILLENTRYID.getName()));
        Boolean isInvOccupy = MRPUtil.convert(supply.getValue(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE);
        entry.put("adjustdate", isInvOccupy ? null : supply.getValue(SupplyField.__ADJUST_PLAN_DATE__.name()));
        int flag = MRPUtil.convert(supply.getValue(SupplyField.__ADJUST_FLAG__.name()), BillAdjustStrategy.NONE.getValue());
        // 水位占用的供应主单一律不调整
        entry.put("adjustsuggest", isInvOccupy ? BillAdjustStrategy.NONE.getAlias() : BillAdjustStrategy.parseInt(flag).getAlias());
        if (flag == BillAdjustStrategy.NONE.getValue() || isInvOccupy) {
            entry.put("adjustqty", BigDecimal.ZERO);
        }
        else {
            entry.put("adjustqty", supply.getValue(SupplyField.__ADJUST_QTY__.name()));
        }
        entry.put("supplybillentryseq", supply.getValue(SupplyField.BILLENTRYSEQ.getName()));
        entry.put("sexpmsg", supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()));
        entry.put("sexpnumber", supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()));

        entry.put("supplydetail", buildSupplyDetail(supply));
        entry.put("warehouse", supply.getValue(SupplyField.WAREHOUSE.getName()));
        entry.put("location", supply.getValue(SupplyField.STOCKLOT.getName()));
        entry.put("invpriority", supply.getValue(SupplyField.__SUPPLY_PRIORITY__.getName()));
        entry.put("supplyorg", supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        entry.put("llc", String.valueOf(llc));
        entry.put("supplyoperator", supply.getValue(SupplyField.SUPPLYOPERATOR.getName()));

        entry.put("supplantag", setPlanTag(ctx, supply.getValue(SupplyField.SUPPLANTAG.getName())));
        long planTag = 0L;
        if (supply.getValue(SupplyField.SUPPLANTAG.getName()) != null) {
            planTag = MRPUtil.convert(supply.getValue(SupplyField.SUPPLANTAG.getName()), 0L);
        }
        entry.put("cache_supplantag", planTag);

        entry.put("suptracknumber", supply.getValue(SupplyField.TRACKNUMBER.getName()));
        entry.put("supplystorage", supply.getValue(SupplyField.OWNER.getName()));
        entry.put("supplyauxpty", supply.getValue(SupplyField.MATERIALFLEXPROPS.getName()));
        entry.put("copsupply", String.valueOf((Object) supply.getValue(SupplyField.COPSUPPLY.getName())));
        if (ResManager.loadKDString("新建计划建议（联产品）", "MRPDataBalanceResolver_5", "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)) {
            entry.put("copsupply", '1');
        }
        entry.put("supflexmetricid", supply.getValue(SupplyField.FLEXMETRICID.getName()));
        entry.put("supflexmetricval", supply.getValue(SupplyField.FLEXMETRICVALUE.getName()));
        entry.put("supplyproject", supply.getValue(SupplyField.PROJECTNUMBER.getName()));
        entry.put("supplysupplier", supply.getValue(SupplyField.SUPPLIER.getName()));
        Long planScope = MRPUtil.convert(supply.getValue(SupplyField.PLANSCOPE.getName()), 0L);
        entry.put("supplyplanscope", planScope <= 0 ? supply.getValue(SupplyField.DYNAMIC_PLANSCOPE.getName()) : planScope);
        entry.put("onworkqty4sup", supply.getBigDecimal(SupplyField.ONWORKQTY.getName())); // 供应的在制数量
        entry.put("receiveqty4sup", supply.getBigDecimal(SupplyField.PICKEDQTY.getName())); // 供应的已领数量
    }

    private static Object setPlanTag(IMRPEnvProvider ctx, Object obj) {
        String[] strs = ctx.getPlanTagInfo(String.valueOf(obj));
        return strs[1];
    }

    private static String buildSupplyDetail(RowData supply) {
        String bt = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        StringBuilder sb = new StringBuilder();
        if ("pm_purapplybill".equals(bt)) { // 采购申请单
            sb.append("PR");
            appendValue(supply, SupplyField.BILLNUMBER, sb);
            appendValue(supply, SupplyField.BILLENTRYSEQ, sb);
        }
        else if ("pm_purorderbill".equals(bt)) { // 采购订单
            sb.append("PO");
            appendValue(supply, SupplyField.BILLNUMBER, sb);
            appendValue(supply, SupplyField.BILLENTRYSEQ, sb);
        }
        else if ("im_inv_realbalance".equals(bt)) { // 期初库存现存量
            sb.append("OH");
            appendValue(supply, SupplyField.WAREHOUSENAME, sb);
            appendValue(supply, SupplyField.LOCATIONNAME, sb);
        }
        else if ("pom_mftorder".equals(bt)) { // 生产订单
            sb.append("WIP");
            appendValue(supply, SupplyField.BILLNUMBER, sb);
            appendValue(supply, SupplyField.BILLENTRYSEQ, sb);
        }
        else if ("pom_mftstock".equals(bt)) { // 在制品
            sb.append("WIP_R");
            appendValue(supply, SupplyField.BILLNUMBER, sb);
            appendValue(supply, SupplyField.BILLENTRYSEQ, sb);
        }
        else {
            sb.append((Object) supply.getValue(SupplyField.BILLNUMBER.getName()));
            appendValue(supply, SupplyField.BILLENTRYSEQ, sb);
        }

        return sb.toString();
    }

    private static void appendValue(RowData supply, SupplyField field, StringBuilder sb) {
        sb.append('_');
        if (supply.getValue(field.getName()) != null) {
            sb.append((Object) supply.getValue(field.getName()));
        }
        else {
            sb.append(ResManager.loadKDString("未设置", "MRPDataBalanceResolver_4", "mmc-mrp-mservice-calcnode", new Object[0]));
        }
    }

}
