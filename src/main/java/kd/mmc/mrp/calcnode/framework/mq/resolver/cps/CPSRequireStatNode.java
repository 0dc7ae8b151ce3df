package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrgStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 齐套分析用的子件需求统计
 * 用来统计一个物料会在哪些父项里面使用到
 * 这个信息很重要, 影响子件确认的最大齐套
 */
public class CPSRequireStatNode implements Serializable {
    private static Log logger = LogFactory.getLog(CPSRequireStatNode.class);
    private static final long serialVersionUID = 999154902541624175L;
    /**
     * 链上最新的供应数据的行号
     */
    private Integer supplyRowIdx;
    /**
     * 当前需求的最大可安排量
     */
    private BigDecimal completeQty = BigDecimal.ZERO;
    /**
     * 当前需求行数据
     */
    private RequireRowData reqData;
    /**
     * 供组件选中的Bom缓存, 不用每次计算都去全表找一遍
     */
    private Map<String, Integer> bomCache;
    /**
     * 供组件选中的Bom子件缓存, 不用每次计算都去全表找一遍
     */
    private Map<String, List<Integer>> bomChildrenCache;
    /**
     * 所有参照到的供应数据
     */
    private Map<Integer, CPSSupplyStatNode> allUsedSupplys;
    /**
     * 子项需求匹配到的供应行缓存
     */
    private Map<String, List<Integer>> supplyCache = new HashMap<>();
    private StringBuilder keyBuffer;
    /**
     * 变更过的供应节点
     */
    private List<CPSSupplyStatNode> changedNodes = new LinkedList<>();
    /**
     * 父项需求行索引
     */
    private int parentReqIdx;
    /**
     * 变更过的需求节点, 用来回滚用的
     */
    private List<CPSRequireStatNode> changedStats = new LinkedList<>();
    /**
     * 子项需求预分配的回库量, 用来回滚用的
     */
    private Map<RequireRowData, BigDecimal> unUsedRec = new HashMap<>();
    /**
     * 计算层级
     */
    private int llc;
    /**
     * 最顶层的需求行索引
     */
    private int topReqIdx;
    /**
     * 缓存键前缀
     */
    private String keyPrefix;
    /**
     * BOM查找及日期计算工具
     */
    private MRPMDependentReqNewStep dateUtil;

    //主循环次数, 用于日志统计
    private int mainCycleCount = 0;

    private int mftChildrenCycleCount;

    private int bomChildrenCycleCount;
    /*子步骤日志层级*/
    private int subLogLevel;

    /*BOM展开的子项需求*/
    private List<RequireRowData> bomChildren;

    /*在产供应依赖的子项需求*/
    private List<RequireRowData> mftChildren;

    /*在产供应对应的需求统计缓存*/
    private Map<String, CPSRequireStatNode> statsCache4MFT;

    private Map<String, CPSRequireStatNode> statsCache4BOM;

    private Map<String, ReplaceStruct> repStructs = new HashMap<>(16);
    /**
     * 路径
     */
    private String path = "";

    private boolean isConflict = false;

    private Set<String> consumes = new HashSet<>();

    private boolean isWayFullSet = false;

    private Long cpsDate = 0L;

    private Set<String> onWorkSupplys = new HashSet<>();

    public CPSRequireStatNode(String keyPrefix, int topReqIdx,
                              RequireRowData reqData, int parentReqIdx, Integer supplyRowIdx, int llc, int subLogLevel) {
        this.keyPrefix = keyPrefix + "-";
        this.topReqIdx = topReqIdx;
        this.parentReqIdx = parentReqIdx;
        this.reqData = reqData;
        this.supplyRowIdx = supplyRowIdx;
        this.llc = llc;
        this.subLogLevel = subLogLevel;
    }

    public void initialize(Map<String, CPSRequireStatNode> statsCache4MFT,
                           Map<String, CPSRequireStatNode> statsCache4BOM,
                           Map<String, List<Integer>> supplyCache,
                           Map<Integer, CPSSupplyStatNode> allUsedSupplys,
                           Map<String, Integer> bomCache,
                           Map<String, List<Integer>> bomChildrenCache,
                           StringBuilder keyBuffer) {
        this.statsCache4MFT = statsCache4MFT;
        this.statsCache4BOM = statsCache4BOM;
        this.supplyCache = supplyCache;
        this.allUsedSupplys = allUsedSupplys;
        this.bomCache = bomCache;
        this.bomChildrenCache = bomChildrenCache;
        this.keyBuffer = keyBuffer;
    }

    private String buildPath(BigDecimal netDemand, String path) {
        String auxpty = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), "0");
        String configCode = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()), "0");
        String trackNumber = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()), "0");
        if (StringUtils.isEmpty(path)) {
            path = netDemand + "\u0001"
                    + reqData.getValue(DefaultField.RequireField.MATERIAL.getName()) + "\u0001"
                    + auxpty + "\u0001"
                    + configCode + "\u0001"
                    + trackNumber;
        } else {
            path = path + "\u0001" +
                    netDemand + "\u0001"
                    + reqData.getValue(DefaultField.RequireField.MATERIAL.getName()) + "\u0001"
                    + auxpty + "\u0001"
                    + configCode + "\u0001"
                    + trackNumber;
        }
        return path;
    }

    public BigDecimal calcUsageStats(KDCloudCPSEnv ctx, final BigDecimal netDemand, final BigDecimal min,
                                     RequireRowData topRow) {
        long start = System.currentTimeMillis();
        if (topRow == null) {
            topRow = reqData;
        }
        isWayFullSet = false;
        String oldPath = path;
        path = buildPath(netDemand, path);
        BigDecimal ret = calcUsageStatsImpl(ctx, netDemand, min, topRow);
        path = oldPath;
        if (llc == 0) {
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("mmc-cps-mrprunner, "
                                + "mId: %s, cost: %s, mainCycle: %s,"
                                + " mftChildrenCycle: %s, bomChildrenCycle: %s", //$NON-NLS-1$
                        reqData.getValue(DefaultField.RequireField.MATERIAL.getName()),
                        (System.currentTimeMillis() - start) / 1000,
                        mainCycleCount, mftChildrenCycleCount, bomChildrenCycleCount));
            }
        }
        return ret;
    }

    /**
     * 结束分析, 提交本次计算的变更
     *
     * @param ctx
     */
    public void finish(IMRPEnvProvider ctx, BigDecimal topComplete) {
        unUsedRec.clear();
        consumes.clear();
        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        allUsedSupplys.forEach((k, v) -> {
            v.finish();
            if ("B".equals(((KDCloudCPSEnv) ctx).getCPSType())) {
                //生产工单的供应, 回写对应需求行的剩余数量
                if ("pom_mftorder".equals(supplyTbl.getValue(DefaultField.SupplyField.BILL_ENTITY.getName(), k))) {
                    Object billId = supplyTbl.getValue(DefaultField.SupplyField.BILLID.getName(), k);
                    Object billEntryId = supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), k);
                    List<Integer> idList = requireTbl.getCol(DefaultField.RequireField.BILLID.getName()).get(billId);
                    List<Integer> entryIdList = requireTbl.getCol(DefaultField.RequireField.BILLENTRYID.getName()).get(billEntryId);
                    idList.retainAll(entryIdList);
                    if (!idList.isEmpty()) {
                        requireTbl.updateValue(DefaultField.RequireField.QTY.getName(), idList.get(0),
                                v.getMaxQty()
                                        .subtract(v.getConsumeQty4Dep()).subtract(v.getConsumeQty4BOM())
                                        .subtract(v.getConsumeQty4DepSupply()));
                    }
                }
            }
        });
        changedNodes.forEach(node -> node.finish());
        changedNodes.clear();
        changedStats.forEach(stats -> stats.finish(ctx, topComplete));
        changedStats.clear();
    }

    /**
     * 回滚指定需求行
     */
    public void doRollback() {
        unUsedRec.forEach((k, v) ->
                k.update(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(), v));
        unUsedRec.clear();
        consumes.clear();
        changedNodes.forEach(node -> node.doRollback());
        changedStats.forEach(stats -> stats.doRollback());
        changedNodes.clear();
        changedStats.clear();
        onWorkSupplys.clear();
    }

    public boolean isConflict() {
        return isConflict;
    }

    public boolean isWayFullSet() {
        return isWayFullSet;
    }

    public Long getCPSDate() {
        return cpsDate;
    }

    public Integer getTopRowIdx() {
        return topReqIdx;
    }

    private BigDecimal calcUsageStatsImpl(KDCloudCPSEnv ctx, final BigDecimal netDemand,
                                          final BigDecimal min, RequireRowData topRow) {
        if (dateUtil == null) {
            dateUtil = new MRPMDependentReqNewStep(ctx);
        }
        if (supplyRowIdx.intValue() < 0) {
            return calcMaxCompleteQty(ctx, netDemand, new ArrayList<>(), null, min, topRow);
        }

        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        CPSSupplyStatNode node = allUsedSupplys.get(supplyRowIdx);
        Boolean isOnWork = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), supplyRowIdx.intValue()), false);
        if (isOnWork) {
            return calcOnWorkQty(ctx, node, supplyTbl, netDemand, min, topRow);
        } else {
            return calcCompleteQty(ctx, node, supplyTbl, netDemand, topRow);
        }
    }

    private BigDecimal calcOnWorkQty(KDCloudCPSEnv ctx, CPSSupplyStatNode node, SupplymentDataTable supplyTbl,
                                     final BigDecimal netDemand, BigDecimal min, RequireRowData topRow) {
        onWorkSupplys.add(MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), supplyRowIdx.intValue()), ""));
        List<Integer> subRows = calcQtyByChildrenReceive(ctx);
        BigDecimal targetQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(),
                supplyRowIdx.intValue()), BigDecimal.ZERO);
        if (node != null) {
            completeQty = completeQty.subtract(node.getConsumeQty4Dep());
        } else {
            node = initOnWorkStatNode(ctx, reqData, supplyRowIdx, targetQty, this, netDemand);
        }
        //记录工序节点快照
        node.doSnap(changedNodes);
        if (completeQty.compareTo(BigDecimal.ZERO) > 0) {
            node.setConsumeQty4Dep(topReqIdx, llc, completeQty, path);
            //供应量大于需求量时,可安排量等于需求量
            if (completeQty.compareTo(netDemand) >= 0) {
                completeQty = netDemand;
            }
        }
        //供应量不够安排,挂虚拟的依赖供应
        if (completeQty.compareTo(netDemand) < 0) {
            BigDecimal reduce = targetQty.subtract(completeQty);
            if (min.compareTo(reduce) > 0) {
                min = reduce;
            }
            BigDecimal canWorkQty = calcMaxCompleteQty(ctx, netDemand, subRows, node, min, topRow);
            Map<String, Long> map = new HashMap<>();
            map.put(DefaultField.RequireField.DATE.getName(), topRow.getLong(DefaultField.RequireField.DATE.getName()));
            map.put(DefaultField.RequireField.PLANSCOPE.getName(), topRow.getLong(DefaultField.RequireField.PLANSCOPE.getName()));
            map.put(DefaultField.RequireField.WORKCENTER.getName(), topRow.getLong(DefaultField.RequireField.WORKCENTER.getName()));
            map.put(DefaultField.RequireField.WAREHOUSE.getName(), topRow.getLong(DefaultField.RequireField.WAREHOUSE.getName()));
            node.setConsumeQty4DepSupply(topReqIdx, llc, canWorkQty, map, path,
                    MRPUtil.convert(topRow.getValue(DefaultField.RequireField.__ISONWORK__.getName()), false));
            completeQty = completeQty.add(canWorkQty);
        }

        return completeQty;
    }

    private BigDecimal calcCompleteQty(IMRPEnvProvider ctx, CPSSupplyStatNode node, SupplymentDataTable supplyTbl, final BigDecimal netDemand, RequireRowData topRow) {
        BigDecimal supplyQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(),
                supplyRowIdx.intValue()), BigDecimal.ZERO);
        if (node != null) {
            supplyQty = supplyQty.subtract(node.getConsumeQty4BOM()).subtract(node.getConsumeQty4DepSupply());
        } else {
            node = initStatNode(ctx, supplyRowIdx, supplyQty);
        }
        //记录工序节点快照
        node.doSnap(changedNodes);
        if (supplyQty.compareTo(netDemand) >= 0) {
            supplyQty = netDemand;
        }
        node.setConsumeQty4BOM(topReqIdx, llc, supplyQty, path);
        return supplyQty;
    }

    /**
     * 计算当前需求的最大可用数量
     * 真正的计算在 calcMaxCompleteQtyImpl, 这个方法是用来观察计算耗时
     *
     * @param ctx
     * @param netDemand
     * @param subRows
     * @param currentNode
     * @param min
     * @return
     */
    private BigDecimal calcMaxCompleteQty(final KDCloudCPSEnv ctx,
                                          final BigDecimal netDemand, List<Integer> subRows, CPSSupplyStatNode currentNode,
                                          final BigDecimal min, RequireRowData topRow) {

        try (TraceSpan ts = Tracer.create("CPSCalc", "calcMaxCompleteQty")) {
            // 耗时查看
            return calcMaxCompleteQtyImpl(ctx, netDemand, subRows, currentNode, min, topRow);
        }

    }

    private BigDecimal calcMaxCompleteQtyImpl(final KDCloudCPSEnv ctx,
                                              BigDecimal netDemand, List<Integer> subRows, CPSSupplyStatNode currentNode,
                                              final BigDecimal min, RequireRowData topRow) {
        boolean isNoSupply = supplyRowIdx.intValue() < 0;
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        BigDecimal finishQty = isNoSupply ? BigDecimal.ZERO
                : MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.FINISHQTY.getName(),
                supplyRowIdx.intValue()), BigDecimal.ZERO);

        BigDecimal targetQty = isNoSupply ? netDemand : MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(),
                supplyRowIdx.intValue()), BigDecimal.ZERO);
        // 该工序目标安排量需加上该工序可依赖供应上可预留安排量
        targetQty = isNoSupply ? targetQty : targetQty.add(currentNode == null ? BigDecimal.ZERO : currentNode.getConsumeQty4Dep());

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,targetQty:%s", targetQty));
        }

        // 减去 该工序已安排量 该工序完工数量 该工序依赖供应已占用数量
        targetQty = targetQty.subtract(completeQty.add(currentNode == null ? BigDecimal.ZERO : currentNode.getConsumeQty4Dep()))
                .subtract(finishQty).subtract(currentNode == null ? BigDecimal.ZERO : currentNode.getConsumeQty4DepSupply());
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,targetQty:%s", targetQty));
        }
        String cpsType = ctx.getCPSType();
        Boolean isOnWork = MRPUtil.convert(topRow.getValue(DefaultField.RequireField.__ISONWORK__.getName()), false);
        if ("A".equals(cpsType) && isOnWork && currentNode != null) {
            // A类型, 且该工序是在产工序
            // 将该工序依赖供应上可安排量 归还给该工序目标安排量
            targetQty = targetQty.add(currentNode.getConsumeQty4DepSupply());
        }
        // 该工序目标安排量不超过该工序所有需求总量
        if (targetQty.compareTo(netDemand) >= 0) {
            targetQty = netDemand;
        }

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,targetQty:%s", targetQty));
        }
        RequirementDataTable requireTbl = ctx.requireDatas();
        // 该工序当前完工数量为该工序已完工数量 该工序已安排量 该工序可依赖供应上可预留安排量
        BigDecimal currentFinishQty = finishQty.add(completeQty.add(currentNode == null ? BigDecimal.ZERO : currentNode.getConsumeQty4Dep())
        ).add(currentNode == null ? BigDecimal.ZERO : currentNode.getConsumeQty4DepSupply());
        if ("A".equals(cpsType) && isOnWork && currentNode != null) {
            // A类型, 且该工序是在产工序
            // 将该工序依赖供应上可安排量 从该工序当前完工数量中扣除
            currentFinishQty = currentFinishQty.subtract(currentNode.getConsumeQty4DepSupply());
        }

        // 该工序当前完工数量
        currentFinishQty = isNoSupply ? currentFinishQty
                : currentFinishQty.subtract(currentNode == null ? BigDecimal.ZERO : currentNode.getConsumeQty4Dep());
        List<RequireRowData> tmpBomChildren;
        if (subRows.isEmpty()) { // 没有需求依赖. 说明是要用到BOM了
            if ("A".equals(cpsType)) {
                // A类型只做单层齐套
                tagException(reqData, ResManager.loadKDString("单层齐套", "CPSRequireStatNode_3",
                        "mmc-mrp-calcnode", new Object[0]), "30");
                tmpBomChildren = new ArrayList<>(0);
            } else {
                if (ctx.isYield()) {
                    Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
                    BigDecimal yield = MRPUtil.toBigDecimal(myield);
                    netDemand = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand, ctx, false);
                    targetQty = netDemand;
                }
                // 尝试重用, 因为这里只判断, 不会修改原始值, 所以可以重用
                if (bomChildren == null) { // 尚未展开BOM子项
                    if (reqData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()) == null) {// 需求数据中无供应组织字段，则将生成报错
                        tagBOMNotFound(reqData);
                        tmpBomChildren = new ArrayList<>(0);
                    } else {
                        int bomIdx = dateUtil.findBOM(reqData, netDemand);
                        if (bomIdx < 0) { // 找不到制造BOM
                            tagBOMNotFound(reqData);
                            tmpBomChildren = new ArrayList<>(0);
                        } else {
                            tmpBomChildren = initBOMEntrys(ctx, reqData, bomIdx, netDemand, false);
                            tmpBomChildren.sort(new MaterialAttrCmp2());
                            bomChildren = tmpBomChildren;
                        }
                    }
                } else {
                    tmpBomChildren = bomChildren;
                }
            }
        } else {
            if (mftChildren == null) {
                subRows.sort(new MaterialAttrCmp(requireTbl));
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,targetQty:%s", targetQty));
                }

                if (BigDecimal.ZERO.compareTo(targetQty) >= 0) {
                    return BigDecimal.ZERO;
                }
                mftChildren = refreshChildrenUsage(requireTbl, subRows, targetQty, currentFinishQty, currentNode);
            }
            tmpBomChildren = mftChildren;
        }
        //如果父项没有子项需求，直接返回能安排数量为0
        if (tmpBomChildren.isEmpty()) {
            completeQty = BigDecimal.ZERO;
            return BigDecimal.ZERO;
        }

        targetQty = calcTargetQty(ctx, targetQty, tmpBomChildren, min, topRow);

        if (ctx.isReplace() && netDemand.compareTo(targetQty) > 0 && isNoSupply && !repStructs.isEmpty()) {
            // 按替代关系重新展开子项, 计算剩余数量
            int bomIdx = dateUtil.findBOM(reqData, netDemand.subtract(targetQty));
            tmpBomChildren = initBOMEntrys(ctx, reqData, bomIdx, netDemand, true);
            targetQty = targetQty.add(calcTargetQty(ctx, netDemand.subtract(targetQty), tmpBomChildren, min, topRow));
        }

        return targetQty;
    }

    private BigDecimal calcTargetQty(KDCloudCPSEnv ctx, BigDecimal targetQty, List<RequireRowData> tmpBomChildren, BigDecimal min, RequireRowData topRow) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        boolean isNoSupply = supplyRowIdx.intValue() < 0;

        isConflict = false;
        // 最大可安排总量 = min(最大可安排总量 子项需求总量/一个父项需求总量))
        for (int i = 0; i < tmpBomChildren.size(); i++) {
            ctx.testEnvStatus();
            mainCycleCount++;
            RequireRowData reqData = tmpBomChildren.get(i);
            //子项用量：子项用量/父项数量的值
            BigDecimal unitUseQty = (BigDecimal) reqData
                    .getValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName());
            //子项需求数量 = 父项目标安排量 x 子项用量（开启了损耗率，则加上固定损耗数值）
            BigDecimal requireQty = BigDecimal.ZERO;
            BigDecimal fixScrap = BigDecimal.ZERO;
            if (ctx.isScrapRation()) {
                //固定损耗数值
                fixScrap = MRPUtil.convert(reqData
                        .getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()), BigDecimal.ZERO);
            }
            String exceptionNum = MRPUtil.convert(reqData.getString(DefaultField
                    .RequireField.EXCEPTIONNUMBER.getName()), "");
            if (!exceptionNum.contains("87")) {
                //子项用量计算基数就是输出字段：A-每父项数量的值,B-每基本计量数量的值
                String qtyType = reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()) == null?
                        "A": (String) reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName());
                if ("B".equals(qtyType)) {
                    // 按基本数量的值的场合
                    // 子项需求数量=子项用量 + 固定损耗数值
                    requireQty = unitUseQty.add(fixScrap);
                } else {
                    // 按每父项数量的值的场合
                    // 子项需求数量=目标安排数量 * 子项用量 + 固定损耗数值
                    requireQty = MRPUtil.multiply(targetQty, unitUseQty).add(fixScrap);
                }
                BigDecimal recQty = MRPUtil.convert(reqData
                        .getValue(DefaultField.RequireField.__UNUSED_REC_QTY__.getName()), BigDecimal.ZERO);
                if (recQty.compareTo(BigDecimal.ZERO) > 0) {
                    //子项需求逐行预分配回库量
                    unUsedRec.put(reqData, recQty);
                }
                // 子项需求数量-=只在预分配场景使用过的回库量
                requireQty = requireQty.subtract(recQty);

                if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
                    //将预分配减后的回库量清空
                    reqData.update(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(), BigDecimal.ZERO);
                } else {
                    //回库量足够, 更新剩余的回库量, 子项无需再安排
                    reqData.update(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(),
                            recQty.subtract(requireQty));
                    continue;
                }

                String cacheKey = keyPrefix + llc + "-" + i;
                List<Integer> supplys = supplyCache.get(cacheKey);
                if (supplys == null) {
                    refreshReserveMapping(reqData.getValue(DefaultField.RequireField.MATERIAL.getName()), ctx);
                    //找到该计算项能安排的供应数据
                    supplys = DataMatchUtils.findSupplysUtil(false, reqData, ctx);
                    MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, reqData);
                    // 取得计划策略
                    Object strategyId = reqData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
                    if (strategyId == null) {
                        strategyId = reqData.getValue(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
                    }
                    // 排序 供应数据
                    supplys = ctx.supplyDatas().sortByPriority(reqData
                            .getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()), supplys, String.valueOf(strategyId));
                    // 按预留关系排序供应数据
                    supplys = ctx.supplyDatas().sortSupplyByReserve(ctx, supplys, reqData);
                    // 放入缓存
                    supplyCache.put(cacheKey, supplys);
                }

                //更新齐套分析的日志层级
                Object pId = this.reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
                Object subId = reqData.getValue(DefaultField.RequireField.MATERIAL.getName());

                ctx.createLogRecorder().updateSubStepLog(subLogLevel,
                        "entrydetailmsg_tag",
                        String.format(ResManager.loadKDString("计算层级：%1$s，顶层物料ID：%2$s，需求物料ID：%3$s，子项物料ID：%4$s，目标齐套数量：%5$s,顶层单据编码：%6$s，顶层单据行号：%7$s，顶层单据类型：%8$s，父项单据编码：%9$s，父项单据行号：%10$s，父项单据类型：%11$s，单据编码：%12$s，单据行号：%13$s，单据类型：%14$s",
                                        "CPSRequireStatNode_0", "mmc-mrp-calcnode", new Object[0]),
                                llc,
                                requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), topReqIdx),
                                pId,
                                subId,
                                targetQty,
                                requireTbl.getValue(DefaultField.RequireField.BILLNUMBER.getName(), topReqIdx),
                                requireTbl.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName(), topReqIdx),
                                requireTbl.getValue(DefaultField.RequireField.BILL_ENTITY.getName(), topReqIdx),
                                this.reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),
                                this.reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()),
                                this.reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName()),
                                reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),
                                reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()),
                                reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName())));
                ctx.createLogRecorder().saveStepLog(false);
                for (Integer secSupplyRowIdx : supplys) {    //需求可安排的供应数据行号
                    ctx.testEnvStatus();
                    BigDecimal subSupplyQty = MRPUtil.convert(supplyTbl
                            .getValue(DefaultField.SupplyField.QTY.getName(), secSupplyRowIdx.intValue()), BigDecimal.ZERO);
                    Boolean isOnWork = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), secSupplyRowIdx.intValue()), false);
                    if (!MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(),
                            secSupplyRowIdx.intValue()), false)) {
                        isWayFullSet = true;
                    }
                    cpsDate = Math.max(cpsDate, MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.DATE.getName(), secSupplyRowIdx.intValue()), 0L));
                    String supplyId = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), secSupplyRowIdx.intValue()), "");
                    String requireId = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), "");
                    if (onWorkSupplys.contains(supplyId) || onWorkSupplys.contains(supplyId + "\u0001" + requireId)) {
                        //供应重复
                        continue;
                    }
                    onWorkSupplys.add(supplyId + "\u0001" + requireId);
                    //在产供应, 递归计算其子项的齐套情况
                    if (isOnWork && !"A".equals(ctx.getCPSType())) {
                        String key = keyPrefix + String.valueOf(subId);
                        CPSRequireStatNode onWorkStats = statsCache4MFT.get(key);
                        if (onWorkStats == null) {
                            String keyPrefix = this.keyPrefix + llc + "-" + i;
                            onWorkStats = new CPSRequireStatNode(keyPrefix, topReqIdx, reqData,
                                    getNearestParentIdx(reqData), secSupplyRowIdx, llc + 1, subLogLevel);
                            onWorkStats.initialize(statsCache4MFT, statsCache4BOM, supplyCache, allUsedSupplys,
                                    bomCache, bomChildrenCache, keyBuffer);
                            statsCache4MFT.put(key, onWorkStats);
                            onWorkStats.bomCache = bomCache;
                            onWorkStats.bomChildrenCache = bomChildrenCache;
                            onWorkStats.allUsedSupplys = allUsedSupplys;
                            onWorkStats.keyBuffer = keyBuffer;
                            onWorkStats.dateUtil = dateUtil;
                        }
                        if (!secSupplyRowIdx.equals(onWorkStats.supplyRowIdx)) {
                            // 同物料的另一在产供应, 其子项需求随供应更换
                            onWorkStats.supplyRowIdx = secSupplyRowIdx;
                            onWorkStats.mftChildren = null;
                        }
                        onWorkStats.reqData = reqData;
                        onWorkStats.parentReqIdx = getNearestParentIdx(reqData);
                        onWorkStats.consumes.clear();
                        onWorkStats.isConflict = false;
                        onWorkStats.consumes.addAll(consumes);
                        onWorkStats.llc = this.llc + 1;
                        onWorkStats.mainCycleCount = 0;
                        onWorkStats.mftChildrenCycleCount = 0;
                        onWorkStats.path = this.path;
                        onWorkStats.onWorkSupplys = this.onWorkSupplys;
                        CPSSupplyStatNode node = initOnWorkStatNode(ctx, reqData, secSupplyRowIdx, subSupplyQty, onWorkStats, requireQty);
                        onWorkStats.completeQty = node.getCompleteQty();
                        BigDecimal unUsedCompleteQty = node.getCompleteQty().subtract(node.getConsumeQty4Dep());
                        unUsedCompleteQty = unUsedCompleteQty.add(node.getVirtualConsumeQty4DepSupply());
                        if (unUsedCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
                            //记录工序节点快照
                            node.doSnap(changedNodes);
                            if (unUsedCompleteQty.compareTo(requireQty) >= 0) {
                                node.setConsumeQty4Dep(topReqIdx, this.llc + 1, requireQty, this.path);
                                requireQty = BigDecimal.ZERO;
                            } else {
                                node.setConsumeQty4Dep(topReqIdx, this.llc + 1, unUsedCompleteQty, this.path);
                                requireQty = requireQty.subtract(unUsedCompleteQty);
                            }
                        }
                        //还有数量没有安排，挂虚拟供应
                        if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal subUnCompleteQty = subSupplyQty.subtract(node.getFinishQty()).subtract(node.getCompleteQty());
                            subUnCompleteQty = subUnCompleteQty.subtract(node.getConsumeQty4DepSupply());
                            if (subUnCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
                                //记录工序节点快照
                                node.doSnap(changedNodes);
                                Long billEntryId = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), secSupplyRowIdx.intValue()), Long.valueOf(0L));
                                List<Integer> subRows = requireTbl.getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
                                subUnCompleteQty = onWorkStats.calcMaxCompleteQty(ctx, min(requireQty, subUnCompleteQty), subRows, node,
                                        BigDecimal.ZERO, requireTbl.fetchRow(getNearestParentIdx(reqData)));
                                consumes.addAll(onWorkStats.consumes);
                                if (!isConflict) {
                                    isConflict = onWorkStats.isConflict;
                                }
                                mainCycleCount += onWorkStats.mainCycleCount;
                                mftChildrenCycleCount += onWorkStats.mftChildrenCycleCount;
                                changedStats.add(onWorkStats);
                                Map<String, Long> map = new HashMap<>();
                                map.put(DefaultField.RequireField.DATE.getName(), reqData.getLong(DefaultField.RequireField.DATE.getName()));
                                map.put(DefaultField.RequireField.PLANSCOPE.getName(), reqData.getLong(DefaultField.RequireField.PLANSCOPE.getName()));
                                map.put(DefaultField.RequireField.WORKCENTER.getName(), reqData.getLong(DefaultField.RequireField.WORKCENTER.getName()));
                                map.put(DefaultField.RequireField.WAREHOUSE.getName(), reqData.getLong(DefaultField.RequireField.WAREHOUSE.getName()));
                                node.setConsumeQty4DepSupply(topReqIdx, this.llc + 1, subUnCompleteQty, map, this.path);
                                //能够完成的数量大于需要
                                if (subUnCompleteQty.compareTo(requireQty) >= 0) {
                                    subUnCompleteQty = requireQty;
                                    requireQty = BigDecimal.ZERO;
                                } else {
                                    requireQty = requireQty.subtract(subUnCompleteQty);
                                }
                            }
                        }
                    } else {
                        CPSSupplyStatNode node = initStatNode(ctx, secSupplyRowIdx, subSupplyQty);
                        subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4BOM());
                        subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4DepSupply());
                        subSupplyQty = subSupplyQty.add(node.getVirtualConsumeQty4DepSupply());
                        //记录工序节点快照
                        node.doSnap(changedNodes);
                        // 还有需求尚待安排, 说明当前供应是完全用过的
                        if (requireQty.compareTo(subSupplyQty) > 0) {
                            requireQty = requireQty.subtract(subSupplyQty);
                            if (isNoSupply) {
                                node.setConsumeQty4BOM(topReqIdx, this.llc + 1, subSupplyQty, this.path);
                            } else {
                                Map<String, Long> map = new HashMap<>();
                                map.put(DefaultField.RequireField.DATE.getName(), reqData.getLong(DefaultField.RequireField.DATE.getName()));
                                map.put(DefaultField.RequireField.PLANSCOPE.getName(), reqData.getLong(DefaultField.RequireField.PLANSCOPE.getName()));
                                map.put(DefaultField.RequireField.WORKCENTER.getName(), reqData.getLong(DefaultField.RequireField.WORKCENTER.getName()));
                                map.put(DefaultField.RequireField.WAREHOUSE.getName(), reqData.getLong(DefaultField.RequireField.WAREHOUSE.getName()));
                                node.setConsumeQty4DepSupply(topReqIdx, this.llc + 1, subSupplyQty, map, this.path);
                            }
                        } else { // 反之, 说明当前供应能满足need, 那么就完成这里的计算
                            if (isNoSupply) {
                                node.setConsumeQty4BOM(topReqIdx, this.llc + 1, requireQty, this.path);
                            } else {
                                Map<String, Long> map = new HashMap<>();
                                map.put(DefaultField.RequireField.DATE.getName(), reqData.getLong(DefaultField.RequireField.DATE.getName()));
                                map.put(DefaultField.RequireField.PLANSCOPE.getName(), reqData.getLong(DefaultField.RequireField.PLANSCOPE.getName()));
                                map.put(DefaultField.RequireField.WORKCENTER.getName(), reqData.getLong(DefaultField.RequireField.WORKCENTER.getName()));
                                map.put(DefaultField.RequireField.WAREHOUSE.getName(), reqData.getLong(DefaultField.RequireField.WAREHOUSE.getName()));
                                node.setConsumeQty4DepSupply(topReqIdx, this.llc + 1, requireQty, map, this.path);
                            }
                            requireQty = BigDecimal.ZERO;
                        }
                    }
                    if (requireQty.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }
                if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
                    // 需求尚待安排，则需求继续向下递
                    String key = keyPrefix + String.valueOf(subId);
                    //处理物料的BOM中相同物料
                    CPSRequireStatNode bomStats = statsCache4BOM.get(key);
                    if (bomStats == null) {
                        String keyPrefix = this.keyPrefix + llc + "-" + i;
                        bomStats = new CPSRequireStatNode(keyPrefix,
                                topReqIdx, reqData, getNearestParentIdx(reqData), -1, llc + 1, subLogLevel);
                        bomStats.initialize(statsCache4MFT, statsCache4BOM, supplyCache, allUsedSupplys,
                                bomCache, bomChildrenCache, keyBuffer);
                        statsCache4BOM.put(key, bomStats);
                        bomStats.dateUtil = dateUtil;
                        bomStats.cpsDate = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.DATE.getName()), 0L);
                    }
                    bomStats.reqData = reqData;
                    bomStats.parentReqIdx = parentReqIdx;
                    bomStats.isConflict = false;
                    bomStats.consumes.clear();
                    bomStats.consumes.addAll(consumes);
                    bomStats.llc = llc + 1;
                    bomStats.mainCycleCount = 0;
                    bomStats.bomChildrenCycleCount = 0;
                    bomStats.path = this.path;
                    bomStats.topReqIdx = this.topReqIdx;
                    bomStats.onWorkSupplys = this.onWorkSupplys;
                    BigDecimal subCompleteQty = bomStats.calcUsageStats(ctx, requireQty, BigDecimal.ZERO,
                            requireTbl.fetchRow(parentReqIdx));
                    isWayFullSet = bomStats.isWayFullSet || isWayFullSet;
                    cpsDate = Math.max(bomStats.cpsDate, cpsDate);
                    consumes.addAll(bomStats.consumes);
                    if (!isConflict) {
                        isConflict = bomStats.isConflict;
                    }
                    mainCycleCount += bomStats.mainCycleCount;
                    bomChildrenCycleCount += bomStats.bomChildrenCycleCount;
                    changedStats.add(bomStats);
                    requireQty = requireQty.subtract(subCompleteQty);
                }

                BigDecimal subQty = BigDecimal.ZERO;
                if ("B".equals(qtyType)) {
                    // 按基本数量的值的场合
                    if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
                        // 子项仍有未安排的需求数量，则代入子项齐套数量为0
                        subQty = BigDecimal.ZERO;
                    } else {
                        // 子项需求已全部安排，则代入子项齐套数量为父项目标安排数量
                        subQty = targetQty;
                    }
                } else {
                    // 按每父项数量的值的场合
                    // 子项齐套数量=(目标安排数量 * 子项用量 - 子项需求数量 + 固定损耗数值)/子项用量 （开启了损耗率则子项需求数量扣了固定损耗的数值）
                    subQty = MRPUtil.divide(MRPUtil.multiply(targetQty, unitUseQty)
                            .subtract(requireQty.subtract(
                                    fixScrap)), unitUseQty);
                    // 将算出的子项齐套数量 取整
                    subQty = new BigDecimal(subQty.intValue());
                }
                // 父项最大可安排数量为 子项齐套数量与父项最大可安排数量小的值
                int cmp = targetQty.compareTo(subQty);
                if (cmp > 0) {
                    targetQty = subQty;
                }
                // 没有冲突的场合, 需要检查是否出现过相同material, 如果是, 标记冲突
                if (!isConflict) {
                    isConflict = consumes.contains(String.valueOf(subId));
                }
                consumes.add(String.valueOf(subId));
                // 有冲突的场合, 父项最大可安排数量可能为负数

                if (targetQty.compareTo(min) < 0) {
                    return targetQty;
                }
            }
        }
        return targetQty;
    }

    private int getNearestParentIdx(RequireRowData reqData) {
        int nearestParentIdx = reqData.getRowIdx();
        //BOM展开的临时需求行, 取父项需求行索引
        if (nearestParentIdx <= -1) {
            nearestParentIdx = parentReqIdx;
        }
        return nearestParentIdx;
    }

    /**
     * 因为供应的消耗可能会是多向度的, 而需求会一次性将父项所有使用到当前物料的部分全部吃掉
     * 所以这里需要根据供应的消耗情况修正相关需求的剩余未使用量
     *
     * @param requireTbl
     * @param subRows
     * @param targetQty
     * @param currentNode
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<RequireRowData> refreshChildrenUsage(RequirementDataTable requireTbl, List<Integer> subRows,
                                                      BigDecimal targetQty, BigDecimal currentFinishQty,
                                                      CPSSupplyStatNode currentNode) {
        //初始化子项的使用量到每个需求行
        List<RequireRowData> tmpBomChildren = new ArrayList<>(10);        // 根据父项需求的索引
        for (Integer depRowIdx : subRows) {
            mftChildrenCycleCount++;
            RequireRowData reqData = requireTbl.fetchRow(depRowIdx.intValue());
            BigDecimal unitUseQty = (BigDecimal) reqData
                    .getValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName());
            // 回库数量
            BigDecimal recQty = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.RECQTY.getName()),
                    BigDecimal.ZERO);
            recQty = recQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : recQty;
            if (unitUseQty == null) {
                BigDecimal qty = MRPUtil
                        .convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(),
                                depRowIdx.intValue()), BigDecimal.ZERO);
                unitUseQty = MRPUtil.divide(qty.add(recQty), targetQty);
                requireTbl.updateValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
                        depRowIdx, unitUseQty);
            }
            // 按当前完工数量扣减回库数量
            recQty = recQty.subtract(MRPUtil.multiply(unitUseQty, currentFinishQty));
            BigDecimal requireQty = unitUseQty.multiply(targetQty).subtract(recQty);
            if (requireQty.compareTo(BigDecimal.ZERO) < 0) {
                requireQty = BigDecimal.ZERO;
            }
            if (recQty.compareTo(BigDecimal.ZERO) < 0) {
                recQty = BigDecimal.ZERO;
            }
            reqData.update(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(), recQty);
            tmpBomChildren.add(reqData);
        }
        return tmpBomChildren;
    }

    private CPSSupplyStatNode initOnWorkStatNode(IMRPEnvProvider ctx, RequireRowData reqData, Integer supplyRowIdx,
                                                 BigDecimal supplyQty, CPSRequireStatNode stats, BigDecimal netDemand) {
        CPSSupplyStatNode node = allUsedSupplys.get(supplyRowIdx);
        if (node != null) {
            return node;
        }
        node = new CPSSupplyStatNode(supplyRowIdx);
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        node.setFinishQty(MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.FINISHQTY.getName(), supplyRowIdx
                .intValue()), BigDecimal.ZERO));
        //更新下一层的供应安排量
        List<Integer> subSubRows = stats.calcQtyByChildrenReceive(ctx);
        if (subSubRows.isEmpty()) {
            if (reqData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()) != null) {
                int bomIdx = dateUtil.findBOM(reqData, netDemand);
                if (bomIdx < 0) { // 找不到制造BOM
                    tagBOMNotFound(reqData);
                }
            } else {
                tagBOMNotFound(reqData);
            }
        }
        node.setCompleteQty(stats.completeQty);

        node.setMaxQty(supplyQty);
        allUsedSupplys.put(supplyRowIdx, node);
        return node;
    }

    /**
     * 初始化供应的统计数据, 已存在于 allUsedSupplys 的直接复用
     *
     * @param ctx
     * @param supplyRowIdx
     * @param supplyQty
     * @return
     */
    private CPSSupplyStatNode initStatNode(IMRPEnvProvider ctx, Integer supplyRowIdx, BigDecimal supplyQty) {
        CPSSupplyStatNode node = allUsedSupplys.get(supplyRowIdx);
        if (node != null) {
            return node;
        }

        node = new CPSSupplyStatNode(supplyRowIdx);
        node.setFinishQty(BigDecimal.ZERO);
        allUsedSupplys.put(supplyRowIdx, node);
        node.setMaxQty(supplyQty);
        return node;
    }

    /**
     * 查找物料的BOM明细组件, 并且展开子项
     *
     * @param ctx
     * @param reqData
     * @param bomIdx
     * @param qty
     * @param isReplace
     * @return
     */
    private List<RequireRowData> initBOMEntrys(final IMRPEnvProvider ctx, final RequireRowData reqData,
                                               int bomIdx, final BigDecimal qty, final boolean isReplace) {
        BOMStructDataTable bomTbl = ctx.bomDatas();
        List<RequireRowData> bomEntrys = new ArrayList<>(5);
        String bomFID = String.valueOf(bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));
        List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
        if (bomIdxs.isEmpty()) { // 找不到子件
            tagBOMEntrysNotFound(reqData);
        } else {
            dateUtil.calcDate(reqData, qty);
            HashMap<Integer, Integer> parentBalancePeriod = new HashMap<>(16);
            HashMap<Integer, BigDecimal> parentQuota = new HashMap<>(16);
            HashMap<Integer, BigDecimal> rQtyMap = new HashMap<>(16);
            for (int j = 0; j < bomIdxs.size(); j++) {
                bomChildrenCycleCount++;
                createChildrenStruct(
                        dateUtil,
                        bomEntrys,
                        ctx,
                        reqData,
                        rQtyMap,
                        parentQuota,
                        parentBalancePeriod,
                        repStructs,
                        bomIdxs,
                        bomIdxs.get(j).intValue(),
                        bomFID,
                        j, isReplace);
            }
        }
        return bomEntrys;
    }

    private static void tagBOMNotFound(RequireRowData reqData) {
        // 标记不存在制造BOM的异常
        tagException(reqData, ResManager.loadKDString("不存在制造BOM",
                "CPSRequireStatNode_1", "mmc-mrp-calcnode", new Object[0]), "30");
    }

    public static void tagBOMEntrysNotFound(RequireRowData reqData) {
        // 标记没有子项明细的异常
        tagException(reqData, ResManager.loadKDString("不存在BOM组件",
                "CPSRequireStatNode_2", "mmc-mrp-calcnode", new Object[0]), "30");
    }

    public static void tagException(RequireRowData reqData, String msg, String code) {
        // 可能有多个异常, 所以需要按顺序加入
        msg = MRPUtil.appendExceptionMsg(reqData.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), msg);
        reqData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
        String number = MRPUtil.appendExceptionMsg(reqData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), code);
        reqData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), number);
    }

    /**
     * 展开一层子项结构
     *
     * @param dateUtil            日期工具
     * @param bomEntrys           展开的子项结构
     * @param ctx                 环境
     * @param rData               当前父项需求
     * @param rQtyMap             父项在子项ID逐行分配的剩余用量
     * @param parentQuota         子项ID对应的 子项在父项需求逐行占用用量
     * @param parentBalancePeriod 父项的平衡期间
     * @param repStructs          子件原本使用的替代关系
     * @param bomIdxs             bom下的子项行
     * @param childIdx            当前遍历的bom子项行
     * @param bomFID              bomid
     * @param childrenListIdx     当前遍历的子项在bomIdxs中的序号
     * @param isReplace           处理替代
     */
    public static void createChildrenStruct(
            final MRPMDependentReqNewStep dateUtil,
            final List<RequireRowData> bomEntrys,
            final IMRPEnvProvider ctx,
            final RequireRowData rData,
            final HashMap<Integer, BigDecimal> rQtyMap,
            final HashMap<Integer, BigDecimal> parentQuota,
            final HashMap<Integer, Integer> parentBalancePeriod,
            final Map<String, ReplaceStruct> repStructs,
            final List<Integer> bomIdxs,
            final int childIdx,
            final String bomFID,
            final int childrenListIdx,
            final boolean isReplace) {
        DataBalanceTable.RSMapping mapping = new DataBalanceTable.RSMapping();
        mapping.setChildren(new ArrayList<>(0));
        KDCloudCPSEnv env = (KDCloudCPSEnv) ctx;
        env.forceChangeReplace(isReplace);
        RequirementDataTable requireTbl = env.requireDatas();
        RequirementDataTable tmpTbl = env.reInitRequireTbl();
        // 取该bom的第一行
        List<Integer> list = ctx.bomDatas().getCol(DefaultField.BOMField.BOMID.getName()).get(bomFID);
        // 当前父项使用的bom
        RowData fetchRow = ctx.bomDatas().fetchRow(list.get(0).intValue());
        mapping.setBom(fetchRow);

        dateUtil.createDependentRequire(
                mapping,
                rData,
                BigDecimal.ONE,
                rQtyMap,
                parentQuota,
                parentBalancePeriod,
                repStructs,
                bomIdxs,
                childIdx,
                bomFID,
                childrenListIdx);

        new MRPCalQty4SupplyOrgStep(ctx).calQty4SupplyOrg(ctx, tmpTbl);

        for (int i = 0; i < tmpTbl.size(); i++) {
            RequireRowData reqData = tmpTbl.fetchRow(i);
            // 这里必须是负数的index, 否则会跟系统里面原先的row index冲突导致错乱
            // 因为是负数, 而且有第一个节点0 是正数, 所以可用: 0 -> -1, 1 -> -2, 2 -> -3
            reqData.setRowIdx(-1 - i);
            // 子项的朝上依赖量在分配需求的时候就已经算过了，直接获取就行
            BigDecimal qty = (BigDecimal) reqData.getValue(DefaultField.RequireField.QTY.getName());
            // 子项的朝上依赖量, 预先设置好
            reqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), qty);
            // 未使用回库是0
            reqData.update(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(), BigDecimal.ZERO);
            // 继承父项的追踪号
            reqData.update(DefaultField.RequireField.TRACKNUMBER.getName(),
                    rData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
            if (ctx.isScrapRation()) {
                //固定损耗数值
                BigDecimal fixScrap = MRPUtil.convert(reqData
                        .getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()), BigDecimal.ZERO);
                // 扣减子项固定损耗数后的值
                qty = qty.subtract(fixScrap);
                reqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), qty);
            }
            ctx.loadRequireMaterialExtProps(reqData);
            bomEntrys.add(reqData);
        }
        tmpTbl.clear();
        env.restoreRequireTbl(requireTbl);
        env.resetReplace();
    }

    /**
     * 刷新供应的需求关联体系, 并根据上一级的需求分配情况, 返回当前能安排的最大量
     *
     * @param ctx
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<Integer> calcQtyByChildrenReceive(IMRPEnvProvider ctx) {
        // 没有供应数据时不存在下层依赖
        if (supplyRowIdx == null || supplyRowIdx == -1) {
            completeQty = BigDecimal.ZERO;
            return new ArrayList<>(0);
        }
        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        Long billEntryId = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), supplyRowIdx
                .intValue()), Long.valueOf(0));
        BigDecimal targetQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), supplyRowIdx
                .intValue()), BigDecimal.ZERO);
        BigDecimal finishQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.FINISHQTY.getName(), supplyRowIdx
                .intValue()), BigDecimal.ZERO);

        BigDecimal maxReqQty = targetQty.subtract(finishQty);
        completeQty = new BigDecimal(Integer.MAX_VALUE);
        List<Integer> subRows = requireTbl.getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,billid:%s,subRows:%s", billEntryId, subRows));
        }
        if (subRows.isEmpty()) {
            completeQty = BigDecimal.ZERO;
            return new ArrayList<>(0);
        }

        for (Integer depRowIdx : subRows) {
            BigDecimal qty = MRPUtil
                    .convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(),
                            depRowIdx.intValue()), BigDecimal.ZERO);
            BigDecimal recQty = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RECQTY.getName(),
                    depRowIdx.intValue()), BigDecimal.ZERO);
            recQty = recQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : recQty;
            // 单位消耗量 = (需求数量+回库数量) / 目标安排量(供应的最大可用量)
            BigDecimal unitUseQty;
            Object tmp = requireTbl.getValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
                    depRowIdx);
            if (tmp == null) {
                if (targetQty.compareTo(BigDecimal.ZERO) == 0) {
                    List<Integer> idx = requireTbl.getCol(DefaultField.RequireField
                            .BILLENTRYID.getName()).get(billEntryId);
                    logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,supply:%s,require:%s",
                            supplyTbl.fetchRow(supplyRowIdx.intValue()), requireTbl.fetchRow(idx)));
                }
                unitUseQty = MRPUtil.divide(qty.add(recQty), targetQty);
                requireTbl.updateValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
                        depRowIdx, unitUseQty);
            } else {
                unitUseQty = (BigDecimal) tmp;
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,depRowIdx:%s,subRows:%s", depRowIdx, unitUseQty));
            }

            if (BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
                continue;
            }
            if (recQty.compareTo(BigDecimal.ZERO) <= 0) {
                completeQty = BigDecimal.ZERO;
                continue;
            }
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                completeQty = min(completeQty, maxReqQty);
                continue;
            }

            completeQty = min(completeQty, new BigDecimal(MRPUtil.divide(recQty, unitUseQty).intValue()));
        }

        return subRows;
    }

    public static BigDecimal min(BigDecimal alreadyQty, BigDecimal currentQty) {
        int cmp = alreadyQty.compareTo(currentQty);
        if (cmp > 0) {
            return currentQty;
        }
        return alreadyQty;
    }

    public static void refreshReserveMapping(Object reqDataKey, KDCloudCPSEnv ctx) {
        PlanModel pm = ctx.getService(PlanModel.class);
        if (!pm.isReserve()) {
            return;
        }
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        RequirementDataTable requireTbl = ctx.requireDatas();
        String materialId = String.valueOf(reqDataKey);
        String cacheKey = MRPRuntimeConsts.getReserveRecordSplitKey(ctx.getMRPContextId(), materialId);
        String jsonStr = MRPCacheManager.getInst().getSubData(ctx, "reserve_record", cacheKey);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(jsonStr)) {
            supplyTbl.refreshReserveMapping(requireTbl, JSON.parseArray(jsonStr, Object[].class));
        }
    }
}
