/*
 * Matches requirement rows to supply rows for one MRP run, records each match in the balance
 * detail table, builds reservation records and collects requirements that must be met by another
 * organization. executeImpl builds an iteration order over the requirement table. cycleOccupy then
 * runs same-period occupation and modify occupation for each group of rows. Routing inside
 * addMapping fills the shared lists collaborates and internalNetDemands. resolveInnerTransfer
 * turns collaborates into transferred requirements, and the result returns them with the internal
 * net demands appended, so cycleOccupy must finish before resolveInnerTransfer runs.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.ModelUtil;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 *  匹配物料数据，修改占用量<br>
 *  涉及场景：允许提前策略、跨工厂协同、同工厂拆分-占用。
 */
public class MRPMDataBalanceStep extends AbstractMRPSubStep {

	private static Log logger = LogFactory.getLog(MRPMDataBalanceStep.class);

	/**
	 * Non-gross requirements queued by collaborateAddMapping; resolveInnerTransfer replaces the
	 * contents with the transferred clones, and the list is returned as the step result.
	 */
	protected List<RequireRowData> collaborates = new ArrayList<>();
	/**
	 * Requirements flagged as internal gross demand and queued by collaborateAddMapping; they skip
	 * resolveInnerTransfer and are appended to collaborates afterwards.
	 */
	protected List<RequireRowData> internalNetDemands = new ArrayList<>();
	/**
	 * Scratch grouping map reused by cycleOccupy; it is cleared before and after each priority
	 * value, so no entries survive between groups.
	 */
	protected TreeMap<String, List<Integer>> sorted = new TreeMap<>();

	protected boolean isReplaceBalance = false;
	protected boolean isNullValueMatch = false;

	public MRPMDataBalanceStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	/**
	 * isReplaceBalance stays false when the one-argument constructor is used.
	 */
	public MRPMDataBalanceStep(IMRPEnvProvider ctx, boolean isReplaceBalance) {
		super(ctx);
		this.isReplaceBalance = isReplaceBalance;
	}

	@Override
	protected IMRPResult executeImpl() {
		// In SURPLUS_ADJUST mode this call already runs a same-period pass over every requirement
		// row, so it has to come before cycleOccupy.
		RequirePriorityLevelModel requirePriorityLevelModel = getRequirePriorityLevelCol();

		// 同期间占用、更改占用
		cycleOccupy(requirePriorityLevelModel.getPriorityIter(), requirePriorityLevelModel.getrCol());

		// Consumes the collaborates that modify occupation queued during cycleOccupy.
		resolveInnerTransfer();

		// Supply org, material attribute and the gross-demand flag are cleared on internal net
		// demands only, after resolveInnerTransfer, so these rows reach the result without those
		// values.
		for (RequireRowData requireData : internalNetDemands) {
			requireData.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), null);
			requireData.update(DefaultField.RequireField.MATERIALATTR.getName(), null);
			requireData.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), null);
		}
		collaborates.addAll(internalNetDemands);

		// 清除本地缓存参数
		ctx.putLocalParam("kd.mmc.mrp.model.table.utils.DataBalanceUtil.getSupplyPlanScope", null);
		// Both context cache entries are reset to null once balancing is finished.
		ctx.putLocalParam("kd.mmc.mrp.model.table.utils.DataMatchUtils.findSupplysUtilImpl", null);

		return new MRPDataBalanceResult(collaborates);
	}

	/**
	 * Dynamic priority walks the distinct values of the priority column from highest to lowest;
	 * any other mode walks the date column from earliest to latest. For each value,
	 * rCol.get(value) later yields the requirement row indices carrying it.
	 */
	protected RequirePriorityLevelModel getRequirePriorityLevelCol() {
		// 动态优先级按优先级降序，否则按日期升序
		PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
		RequirementDataTable requireTbl = ctx.requireDatas();

		ColumnDatas rCol;
		Iterator<Comparable<?>> priorityIter;
		if (PriorityLevelApplyType.DYNAMIC == plat) {
			rCol = requireTbl.getCol(RequireField.__PRIORITY_LEVEL__.name());
			priorityIter = rCol.descendingIterator();
		} else {
			// 剩余量调整时先对全部需求做同期间占用
			if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
				// Indices 0 to size-1 cover every row; the returned list is discarded, but the
				// mappings and supply locks made by samePeriodOccupy remain.
				List<Integer> requireRowIdxs = new ArrayList<Integer>(requireTbl.size());
				for (int i = 0; i < requireTbl.size(); ++i) {
					requireRowIdxs.add(i);
				}
				samePeriodOccupy(requireRowIdxs);
			}

			rCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
			priorityIter = rCol.ascendingIterator();
		}

		return new RequirePriorityLevelModel(rCol, priorityIter);
	}

	/**
	 * Pairs the column whose values drive the loop with an iterator over those values; cycleOccupy
	 * reads both.
	 */
	public static class RequirePriorityLevelModel {

		private ColumnDatas rCol;
		private Iterator<Comparable<?>> priorityIter;

		public RequirePriorityLevelModel(ColumnDatas rCol, Iterator<Comparable<?>> priorityIter) {
			this.rCol = rCol;
			this.priorityIter = priorityIter;
		}

		public ColumnDatas getrCol() {
			return rCol;
		}

		public Iterator<Comparable<?>> getPriorityIter() {
			return priorityIter;
		}

	}

	/**
	 * 循环处理需求优先级范围内的占用
	 * 
	 * @param priorityIter
	 * @param rCol
	 */
	protected void cycleOccupy(Iterator<Comparable<?>> priorityIter, ColumnDatas rCol) {
		// Sums only the time spent in ctx.testEnvStatus, which is written to the detail log at the
		// end.
		long redisAccTime = 0;
		StringBuilder key = new StringBuilder();
		RequirementDataTable requireTbl = ctx.requireDatas();
		List<Comparable<?>> requires = new ArrayList<>();
		while (priorityIter.hasNext()) {
			requires.add(priorityIter.next());
		}
		// 先收集全部优先级值再循环
		for (Comparable<?> next : requires) {
			long start = System.currentTimeMillis();
			// 检查任务状态
			ctx.testEnvStatus();
			redisAccTime += System.currentTimeMillis() - start;

			// 按日期、数量、分录、单据分组，并按键升序重排需求行
			List<Integer> requireRowIdxs = rCol.get(next);
			this.sorted.clear();
			for (Integer rowIdx : requireRowIdxs) {

				// Locked requirement rows are left out of the group and are never occupied here.
				if (requireTbl.isLock(rowIdx)) {
					continue;
				}

				key.setLength(0);
				// A missing or unconvertible date falls back to the current time in milliseconds.
				Long date = MRPUtil.convert(
						requireTbl.getValue(DefaultField.RequireField.DATE.getName(), rowIdx.intValue()),
						System.currentTimeMillis());
				Object qty = requireTbl.getValue(RequireField.QTY.getName(), rowIdx);
				Object entryId = requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), rowIdx);
				Object billId = requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), rowIdx);
				// The key has the form date-qty-entryId-billId, e.g. "5-10-7-3". Because TreeMap
				// orders strings, comparison is lexicographic: "10-..." sorts before "9-...".
				// Equal-length millisecond dates therefore still sort numerically.
				key.append(date).append('-').append(qty).append("-").append(entryId).append('-').append(billId);
				List<Integer> rows = sorted.get(key.toString());
				if (null == rows) {
					rows = new ArrayList<>();
					sorted.put(key.toString(), rows);
				}
				rows.add(rowIdx);
			}
			requireRowIdxs.clear();

			// Reversing the descending key set yields the keys in ascending order.
			Iterator<String> iter = sorted.descendingKeySet().descendingIterator();
			while (iter.hasNext()) {
				List<Integer> rows = sorted.get(iter.next());
				// Rows that share a key are kept in ascending row index order.
				Collections.sort(rows);
				requireRowIdxs.addAll(rows);
			}
			sorted.clear();

			// 同期间占用
			List<RequireRowData> requireRows = samePeriodOccupy(requireRowIdxs);

			// 更改占用
			modifyOccupy(requireRows);
		}

		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-mrpmdatabalance-cacheacctime timecost: %s(ms)",
					ctx.getMRPContextId(), redisAccTime));
		}
	}

	protected void resolveInnerTransfer() {
		HashSet<String> requireOrgs = ctx.getRequirorgs();
		Iterator<String> iter = requireOrgs.iterator();
		// Joins the requirement org ids with commas for the detail log.
		StringBuilder sb = new StringBuilder(iter.next());
		while (iter.hasNext()) {
			sb.append(',').append(iter.next());
		}
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-collaborate-rOrgs: [%s], collaborates size: %s",
					ctx.getMRPContextId(), String.valueOf(sb), collaborates.size()));
		}

		if (!collaborates.isEmpty()) {
			ArrayList<RequireRowData> current = new ArrayList<>();
			ArrayList<RequireRowData> requires = new ArrayList<>();
			// The queue is copied and then emptied so it can be refilled with the transferred
			// clones.
			current.addAll(collaborates);
			collaborates.clear();
			DataBalanceTable detailTbl = ctx.calcBalanceDetails();

			// 为协同需求创建供给，每项为[需求, 供给]
			List<RowData[]> list = createCollaborateSupply(current);
			for (RowData[] next : list) {
				RequireRowData require = (RequireRowData) next[0];
				RowData supply = next[1];

				String supplyOrgId = String.valueOf((Object) require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
				Object originRequireOrg = require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
				ArrayList<RowData> occupys = new ArrayList<>();
				occupys.add(supply);
				// The clone is taken before the mapping and reservation below, so the transfer
				// starts from the requirement as it was received.
				RequireRowData transfer = require.clone();

				// Each collaborative requirement is fully matched to the single supply created for
				// it.
				detailTbl.addMapping(require, occupys, MatchType.EQUAL);
				// Passing true means a reservation is built only if the row's plan tag is among
				// the context's plan tags.
				deductReserveQty(require, occupys, true);
				if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format("ctxid: %s, mrprunner-collaborate-bill[mid: %s, rOrgId: %s, sOrgId: %s]",
							ctx.getMRPContextId(), require.getValue(DefaultField.RequireField.MATERIAL.getName()),
							require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), supplyOrgId));
				}
				// Only when transferRequire returns true does the clone become a new collaborative
				// requirement.
				if (MRPUtil.transferRequire(requireOrgs, originRequireOrg, supplyOrgId, supply, require, transfer,
						detailTbl)) {
					requires.add(transfer);
				}
			}
			collaborates.addAll(requires);
		}

		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(
					String.format("ctxid: %s, mrprunner-collaborates-real-size: %s", ctx.getMRPContextId(), collaborates.size()));
		}
	}

	/**
	 * Overridable hook that delegates supply creation to the context; each returned array holds
	 * the requirement at index 0 and its supply at index 1.
	 */
	protected List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> current) {
		return ctx.createCollaborateSupply(current);
	}

	/**
	 * 同期间占用
	 * 
	 * @param requireRowIdxs
	 * @return 同期间占用后仍需处理的需求
	 */
	protected List<RequireRowData> samePeriodOccupy(List<Integer> requireRowIdxs) {
		// The private overload removes rows from the fetched list, so the returned list holds what
		// is left for modify occupation.
		DataBalanceTable detailTbl = ctx.calcBalanceDetails();
		RequirementDataTable requireTbl = ctx.requireDatas();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();

		List<RequireRowData> requireRows = requireTbl.fetchRow(requireRowIdxs);
		samePeriodOccupy(requireRows, detailTbl, supplyTbl);

		return requireRows;
	}

	private void samePeriodOccupy(List<RequireRowData> requireRows, DataBalanceTable detailTbl,
			SupplymentDataTable supplyTbl) {
		Iterator<RequireRowData> iter = requireRows.iterator();
		while (iter.hasNext()) {

			// 检查任务状态
			ctx.testEnvStatus();

			RequireRowData requireData = iter.next();
			// String.valueOf turns a missing plan mode into "null", which matches no enabled mode,
			// so such rows are dropped.
			String planMode = String.valueOf((Object) requireData.getValue(RequireField.PLANMODE.getName()));
			// A row is kept only if its plan mode (reorder point, MPS or MRP) is enabled for this
			// run.
			boolean isInclude = ctx.isReorderPoint() && MaterialPlanMode.REORDERPOINT.getValue().equals(planMode);
			isInclude = isInclude || ctx.isMPS() && MaterialPlanMode.MPS.getValue().equals(planMode);
			isInclude = isInclude || ctx.isMRP() && MaterialPlanMode.MRP.getValue().equals(planMode);
			if (!isInclude) {
				// 需求数据过滤策略
				iter.remove();
				continue;
			}

			String exp = requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) == null ? ""
					: String.valueOf((Object) requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
			if (!StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
				// 有例外，占用供给为空
				detailTbl.addMapping(requireData, new ArrayList<>(0), MatchType.EQUAL);
				// Removing the row keeps modifyOccupy from occupying supply for it.
				iter.remove();
				continue;
			}

			// Balanced rows are removed; unbalanced rows stay for modify occupation.
			boolean bool = samePeriodOccupyRecord(requireData, supplyTbl, detailTbl);
			if (bool) {
				iter.remove();
			}
		}
	}

	protected boolean samePeriodOccupyRecord(RequireRowData requireData, SupplymentDataTable supplyTbl,
			DataBalanceTable detailTbl) {

		// 同期间占用
		List<Integer> occupys = DataBalanceUtil.singleSamePeriodOccupy(requireData, ctx);

		/********************** 后处理 **********************/
		if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
			// In SURPLUS_ADJUST mode even partly covered requirements record their same-period
			// supply as a LESS match; otherwise a mapping is written only when the requirement is
			// fully balanced.
			detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.LESS);
		} else if (requireData.isBalanced()) {
			detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.EQUAL);
		}
		// 锁定需求占用的供给
		supplyTbl.lock(occupys, requireData.getRowIdx());

		// 已平衡的需求不再做更改占用
		return requireData.isBalanced();
	}

	/**
	 * 修改占用量（提前、更改占用）
	 * 
	 * @param requireRows
	 */
	@SuppressWarnings({ "deprecation" })
	protected final void modifyOccupy(List<RequireRowData> requireRows) {
		// Final so that subclasses change behavior through modifyOccupyRecord instead.
		DataBalanceTable detailTbl = ctx.calcBalanceDetails();

		Iterator<RequireRowData> iter = requireRows.iterator();
		while (iter.hasNext()) {
			// 检查任务状态
			ctx.testEnvStatus();

			RequireRowData requireData = iter.next();
			Object isMergeReq = requireData.getValue(DefaultField.RequireField.__IS_MERGE_.getName());
			String excNum = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
			BigDecimal qty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
			// && binds tighter than ||, so the test reads: merged row, or (qty <= 0 and exception
			// text containing "100"). Example: qty 0 with exception "100" is skipped, but qty 0
			// with no exception continues; a missing exception number becomes "null" and never
			// contains "100".
			if (isMergeReq == Boolean.TRUE || qty.compareTo(BigDecimal.ZERO) <= 0 && excNum.contains("100")) {
				// 合并行，或数量不大于0且例外号包含100，不参与运算
				detailTbl.addMapping(requireData, new ArrayList<>(0), MatchType.EQUAL);
				iter.remove();
				continue;
			}

			// The row's own plan strategy wins; the default strategy is used only when it is null.
			Object strategy = requireData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
			if (strategy == null) {
				strategy = requireData.getValue(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
			}
			// 未找到计划策略时，记录例外信息
			if (strategy == null && ModelUtil.isMrpCalc(ctx) && !InvPlanUtil.isInvRequire(requireData)
					&& !ctx.isSpecialPlan()) {
				// Exception message and number "95" are appended, not replaced, and the row still
				// continues below.
				String msg = MRPUtil.appendExceptionMsg(
						requireData.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()),
						ResManager.loadKDString("未找到制造策略", "MRPMDataBalanceStep_3", "mmc-mrp-mservice-calcnode", new Object[0]));
				requireData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
				String num = MRPUtil.appendExceptionNumber(
						requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()),
						"95");
				requireData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
			}
			// 非剩余量调整时，有例外的需求不做更改占用
			if (!"SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
				// This check runs after the step above, so an exception number appended there is
				// included in it. In SURPLUS_ADJUST mode rows with exceptions still go on to
				// modify occupation.
				String exp = requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? ""
						: String.valueOf((Object) requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
				if (!StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
					// 有例外，占用供给为空
					detailTbl.addMapping(requireData, new ArrayList<>(0), MatchType.EQUAL);
					iter.remove();
					continue;
				}
			}
			modifyOccupyRecord(requireData, detailTbl);
		}

	}

	/**
	 * singleModifyOccupy fills occupyData with the supplies taken; a null match type means no
	 * mapping and no reservation is written.
	 */
	protected void modifyOccupyRecord(RequireRowData requireData, DataBalanceTable detailTbl) {
		List<RowData> occupyData = new ArrayList<>();
		// 更改占用，占用的供给写入occupyData
		MatchType matchType = DataBalanceUtil.singleModifyOccupy(requireData, ctx, occupyData);

		if (matchType != null) {
			addMapping(detailTbl, requireData, occupyData, matchType);
		}
	}

	/**
	 * Routing: a STORAGEPART row flagged as internal gross demand goes to collaborateAddMapping as
	 * gross demand (queued in internalNetDemands). A row that isTransfer accepts goes to
	 * collaborateAddMapping (queued in collaborates). All other rows go to orderAddMapping.
	 * Reservations are built afterwards in all three cases, without a plan-tag check.
	 */
	protected final void addMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData,
			MatchType matchType) {
		if (isFabricatedpart(requireData)
				&& MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()),
						false)) {
			collaborateAddMapping(detailTbl, requireData, occupyData, matchType, true);
		} else {
			boolean isTransfer = isTransfer(requireData, matchType);
			if (isTransfer) {
				collaborateAddMapping(detailTbl, requireData, occupyData, matchType);
			} else {
				orderAddMapping(detailTbl, requireData, occupyData, matchType);
			}
		}

		deductReserveQty(requireData, occupyData);
	}

	/**
	 * 按占用的供给生成预留数据，不校验计划标识
	 * 
	 * @param requireData 需求行
	 * @param occupyData 需求占用的供给集合
	 */
	protected void deductReserveQty(RequireRowData requireData, List<RowData> occupyData) {
		// Passes false, so the requirement's plan tag is not checked.
		deductReserveQty(requireData, occupyData, false);
	}

	/**
	 * 占用供给处理预留数，对预留数进行预留
	 *
	 * @param requireData
	 * @param occupyData
	 * @param checkPlanTag
	 */
	@SuppressWarnings("unchecked")
	protected void deductReserveQty(RequireRowData requireData, List<RowData> occupyData, boolean checkPlanTag) {
		// For each occupied supply, first offsets the requirement's own reservation on that supply
		// and the supply's reservation totals. It then adds one or two reservation maps to the
		// context's reserve cache, keyed by material id. Nothing happens when no supply was
		// occupied or the plan model does not reserve.
		PlanModel planModel = ctx.getService(PlanModel.class);
		boolean isReserve = planModel.isReserve();
		// 未占用供给或不预留时不处理
		if (occupyData.isEmpty() || !isReserve) {
			return;
		}

		// 校验计划标识
		List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
		// An empty tag set becomes [0], so rows whose tag is missing (converted to 0) still pass
		// the check.
		if (check.isEmpty()) {
			check.add(0L);
		}

		Long tag = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__PLAN_TAG__.getName()), 0L);
		if (checkPlanTag && !check.contains(tag)) {
			return;
		}

		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		String outPutType = requireDataModel.getOutputType();

		SupplymentDataTable sTable = ctx.supplyDatas();
		Long material = requireData.getLong(DefaultField.RequireField.MATERIAL.getName());
		Long reqBillId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLID.getName()), 0L);
		Long reqBillEntryId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), 0L);
		// An entry id of 0 falls back to the bill id, the same rule used for supplies below, so
		// the "billId-entryId" keys of the row and column lookups line up.
		if (reqBillEntryId == 0L) {
			reqBillEntryId = reqBillId;
		}
		String billEntity = requireData.getString(DefaultField.RequireField.BILL_ENTITY.getName());
		String billNo = requireData.getString(DefaultField.RequireField.BILLNUMBER.getName());
		Integer billEntrySeq = requireData.getInteger(DefaultField.RequireField.BILLENTRYSEQ.getName());

		// 需求行在预留数据中对应的行号
		Integer row = sTable.getR2Row().get(String.format("%s-%s", reqBillId, reqBillEntryId));
		String reserve_billno = requireData.getString(DefaultField.RequireField.RESERVE_BILLNO.getName());
		Long reserve_billid = requireData.getLong(DefaultField.RequireField.RESERVE_BILLID.getName());
		Long reserve_billentryid = requireData.getLong(DefaultField.RequireField.RESERVE_BILLENTRYID.getName());
		Integer reserve_billentryseq = requireData.getInteger(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName());
		// When the requirement carries a reserve bill number and a positive reserve bill id, the
		// bill fields below take the reserve bill and the output type instead of the requirement's
		// own bill.
		boolean isGetReserveData = reserve_billno != null && (reserve_billid != null && reserve_billid > 0);

		for (RowData supply : occupyData) {
			Long bill_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0L);
			Long billentry_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);
			if (billentry_id == 0L) {
				billentry_id = bill_id;
			}

			String key = String.format("%s-%s", bill_id, billentry_id);
			Integer col = sTable.getS2Col().get(key);
			BigDecimal supQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
			boolean isNeedReserve = true;
			BigDecimal newSupQty = supQty;
			// The running total kept for this supply key is reduced by the occupied quantity and
			// written back, so later occupations of the same supply see the reduced total.
			ReserveData s2ReserveData = sTable.getS2Reserve().get(key);
			BigDecimal sumSpQty = sTable.getSingleSpSumQty().get(key);
			if (sumSpQty != null) {
				sumSpQty = sumSpQty.subtract(supQty);
				sTable.getSingleSpSumQty().put(key, sumSpQty);
			}
			boolean isDependReqReserve = false;
			if (row != null && col != null) {
				// Reserve matrix cell keyed "row-col", i.e. this requirement's reservation on this
				// supply.
				ReserveData selfReserveData = sTable.getReserveDatas().get(String.valueOf(row) + '-' + String.valueOf(col));
				if (selfReserveData != null && s2ReserveData != null) {
					// 先扣减需求行自身在该供给上的预留量，再同步扣减供给的预留量
					BigDecimal origReserveQty = selfReserveData.getReserveQty();
					BigDecimal origWeakReserveQty = selfReserveData.getWeakReserveQty();

					// Example: supQty 5 and subReserveQty returns 3: the own reservation covers
					// the occupation, nothing new is reserved and newSupQty is 0. If it returns
					// -2, only 2 needs a new reservation.
					isDependReqReserve = selfReserveData.getAllQty().compareTo(BigDecimal.ZERO) > 0;
					BigDecimal surplusQty = selfReserveData.subReserveQty(supQty);
					if (surplusQty.compareTo(BigDecimal.ZERO) >= 0) {
						// 占用后，需求行的预留量仍有剩余，表明是完全的依赖需求行预留
						isNeedReserve = false;
						newSupQty = BigDecimal.ZERO;
					} else {
						newSupQty = surplusQty.abs();
					}

					// The drop in the requirement's strong and weak reserve amounts is subtracted
					// from the supply's matching totals, keeping the supply's reserve in step with
					// the cell.
					origReserveQty = origReserveQty.subtract(selfReserveData.getReserveQty());
					origWeakReserveQty = origWeakReserveQty.subtract(selfReserveData.getWeakReserveQty());

					s2ReserveData.addReserveQty(origReserveQty.negate(), false);
					s2ReserveData.addReserveQty(origWeakReserveQty.negate(), true);
				}
			}
			// Counts as depending on the requirement's own reservation only when the reserve bill
			// data is also present.
			isDependReqReserve = isDependReqReserve && isGetReserveData;

			// 不需要预留且不依赖需求行预留时跳过
			if ((!isNeedReserve || !MRPUtil.isNeedReserve(ctx, requireData)) && !isDependReqReserve) {
				continue;
			}

			String reservedType = requireData.getString(DefaultField.RequireField.RESERVEDTYPE.getName());
			// Reserved type "B" marks the reservation as weak.
			boolean isWeak = kd.bos.dataentity.utils.StringUtils.equals(reservedType, "B");

			Map<String, Object> resMap = new HashMap<>(32);
			resMap.put("ori_bill_obj", billEntity);
			resMap.put("ori_bill_no", billNo);
			resMap.put("ori_bill_id", reqBillId);
			resMap.put("ori_billentry_id", reqBillEntryId);
			resMap.put("ori_billentry_seq", billEntrySeq);
			resMap.put("bill_obj", isGetReserveData ? outPutType : billEntity);
			resMap.put("r_sale_org", requireData.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
			// 原定需求日期,没有原定日期,取日期
			resMap.put("r_biz_date", requireData.getLong(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null ? requireData.getLong(DefaultField.RequireField.DATE.getName()) : requireData.getLong(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
			resMap.put("bill_no", isGetReserveData ? reserve_billno : billNo);
			resMap.put("bill_id", isGetReserveData ? reserve_billid : reqBillId);
			resMap.put("billentry_id", isGetReserveData ? reserve_billentryid : reqBillEntryId);
			resMap.put("billentry_seq", isGetReserveData ? reserve_billentryseq : billEntrySeq);
			// Supply-side fields come from the occupied supply row; unit and base unit both take
			// the requirement's base unit.
			resMap.put("s_org", supply.getLong(SupplyField.SUPPLYORGUNIT.getName()));
			resMap.put("bal_obj", supply.getString(SupplyField.BILL_ENTITY.getName()));
			Long supBillId = MRPUtil.convert(supply.getValue(SupplyField.BILLID.getName()), 0L);
			Long supBillEntryId = MRPUtil.convert(supply.getValue(SupplyField.BILLENTRYID.getName()), 0L);
			if (supBillEntryId == 0L) {
				supBillEntryId = supBillId;
			}
			resMap.put("bal_id", supBillId);
			resMap.put("s_billnum", supply.getString(SupplyField.BILLNUMBER.getName()));
			resMap.put("s_entryseq", supply.getInteger(SupplyField.BILLENTRYSEQ.getName()));
			resMap.put("s_biz_date", supply.getLong(SupplyField.DATE.getName()));
			resMap.put("bal_entryid", supBillEntryId);
			resMap.put("s_materiel", material);
			resMap.put("s_unit", requireData.getLong(DefaultField.RequireField.BASEUNIT.getName()));
			resMap.put("s_baseunit", requireData.getLong(DefaultField.RequireField.BASEUNIT.getName()));
			resMap.put("qty", newSupQty);
			resMap.put("base_qty", newSupQty);
			resMap.put("ori_qty", newSupQty);
			resMap.put("isweak", isWeak);
			resMap.put("change_type", "1");
			resMap.put("create_date", new Date());
			resMap.put("creater", RequestContext.get().getCurrUserId());
			resMap.put("reservesource", "MRP");
			resMap.put("priority", requireData.getInteger(RequireField.__PRIORITY_LEVEL__.getName()));
			resMap.put("isgenreserve", MRPUtil.convert(requireData.getValue(RequireField.IS_GEN_RESERVE.getName()),Boolean.FALSE));

			// Example: remaining total 20 and strong reserve 12 gives 8; with weak reserve 10,
			// ocpWeakQty is 10 - 8 = 2. Since 8 >= 0 and 2 > 0, 2 is recorded as occupied weak
			// quantity and removed from the supply's weak reserve.
			if (sumSpQty != null && s2ReserveData != null) {
				// 扣除强预留后仍不足时，占用弱预留
				sumSpQty = sumSpQty.subtract(s2ReserveData.getReserveQty());
				BigDecimal ocpWeakQty = s2ReserveData.getWeakReserveQty().subtract(sumSpQty);
				if (sumSpQty.compareTo(BigDecimal.ZERO) >= 0 && ocpWeakQty.compareTo(BigDecimal.ZERO) > 0) {
					// 弱预留被占用，记录占用量并扣减供给的弱预留量
					resMap.put("ocp_weak_qty", ocpWeakQty);
					s2ReserveData.addReserveQty(ocpWeakQty.negate(), true);
				}
			}
			// One list per material id string in the context cache, created on first use.
			List<Map<String, Object>> list = ctx.getReserveCacheData().computeIfAbsent(material.toString(), k -> new ArrayList<>(16));
			// Example: supQty 10, newSupQty 2 adds a copy reserving 2, then a flagged entry of 8
			// covered by the requirement's own reservation. With newSupQty 0 only the flagged
			// entry of 10 is added.
			if (isDependReqReserve) {
				if (newSupQty.compareTo(BigDecimal.ZERO) > 0) {
					Map<String, Object> cloneMap = new HashMap<>(resMap);
					list.add(cloneMap);
				}
				resMap.put("qty", supQty.subtract(newSupQty));
				resMap.put("base_qty", supQty.subtract(newSupQty));
				resMap.put("ori_qty", supQty.subtract(newSupQty));
				resMap.put("isDependReqReserve", "1");
			}
			list.add(resMap);
		}

	}

	/**
	 * Queues a requirement unless one with the same row index is already queued; the check is a
	 * linear scan of the list.
	 */
	private void addTransferDemand(List<RequireRowData> transferDemands, RequireRowData requireData) {
		for (RequireRowData rData : transferDemands) {
			if (rData.getRowIdx().equals(requireData.getRowIdx())) {
				return;
			}
		}

		transferDemands.add(requireData);
	}

	/**
	 * 协同需求占用：完全匹配时直接记录占用，否则拆分已占用部分，剩余需求转为协同需求
	 * 
	 * @param detailTbl
	 * @param requireData
	 * @param occupyData
	 * @param matchType
	 */
	private void collaborateAddMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData,
			MatchType matchType) {
		// Delegates with the gross-demand flag off, so the requirement is queued in collaborates.
		collaborateAddMapping(detailTbl, requireData, occupyData, matchType, false);
	}

	private void collaborateAddMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData,
			MatchType matchType, boolean isGrossDemand) {

		// A full match is recorded as-is and the requirement is not queued.
		if (MatchType.EQUAL == matchType) {
			detailTbl.addMapping(requireData, occupyData, MatchType.EQUAL);
			return;
		}
		BigDecimal rQty = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));

		// A requirement with no positive quantity is neither mapped nor queued.
		if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}

		// Example: rQty 10 and occupied supplies summing to 6. A balanced split of 6 is mapped
		// LESS to those supplies, and the original keeps 4, is marked unbalanced and drops its
		// occupations before being queued.
		if (!requireData.getOccupys().isEmpty()) {
			BigDecimal sum = BigDecimal.ZERO;
			for (RowData s : occupyData) {
				sum = sum.add(MRPUtil.toBigDecimal(s.getValue(DefaultField.SupplyField.QTY.getName())));
			}
			RequireRowData split = split(requireData, sum);
			// When the split row has no mapping yet and this is not gross demand, the split's
			// quantity is reset to the full original quantity.
			if (detailTbl.getMappingByRequireRowIdx(split.getRowIdx()) == null && !isGrossDemand) {
				split.update(DefaultField.RequireField.QTY.getName(), rQty);
			}
			detailTbl.addMapping(split, occupyData, MatchType.LESS);
			// 原需求保留未占用的数量
			requireData.setBalanced(false);
			requireData.update(DefaultField.RequireField.QTY.getName(), rQty.subtract(sum));
			requireData.getOccupys().clear();
		}

		// Gross demands go to internalNetDemands, all others to collaborates.
		if (isGrossDemand) {
			addTransferDemand(internalNetDemands, requireData);
		} else {
			addTransferDemand(collaborates, requireData);
		}
	}

	/**
	 * 订单占用：不允许提前时，计划日期前的部分占用需求拆分，剩余需求日期调整后继续处理
	 * 
	 * @param detailTbl
	 * @param requireData
	 * @param occupyData
	 * @param matchType
	 */
	protected void orderAddMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData,
			MatchType matchType) {

		// When past dates are allowed the match is recorded unchanged.
		if (ctx.isAllowPast()) {
			detailTbl.addMapping(requireData, occupyData, matchType);
			return;
		}

		Long oldDate = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.DATE.getName()), System.currentTimeMillis());

		// Only partial matches whose date is on or before the plan date are moved forward; all
		// other matches are recorded unchanged below.
		if (matchType == MatchType.LESS && oldDate <= ctx.getPlanDate().getTime()) {
			String orgId = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
			String supplyOrgId = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
			int mt = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
					Integer.valueOf(MaterialAttribute.OTHER.getValue()));
			long date;
			// A purchased part moves to the plan date itself; other parts take the date that the
			// date manager for the supply/require org pair derives from the plan date.
			if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
				date = ctx.getPlanDate().getTime();
			} else {
				date = ctx.dateManager().get(supplyOrgId, orgId).getDate(ctx.getPlanDate(), false).getTimeInMillis();
			}

			// 记录源日期
			requireData.update(DefaultField.RequireField.__SRC_DATE__.getName(), oldDate);

			// Splits only when supply was occupied and the date really changes. Example: rQty 10
			// with 6 occupied gives a split of 6 on the old date mapped LESS, while the original
			// keeps 4 on the new date.
			if (!requireData.getOccupys().isEmpty() && oldDate.longValue() != date) {
				BigDecimal rQty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);

				BigDecimal sum = BigDecimal.ZERO;
				for (RowData s : occupyData) {
					sum = sum.add(MRPUtil.toBigDecimal(s.getValue(DefaultField.SupplyField.QTY.getName())));
				}
				RequireRowData split = split(requireData, sum);
				if (detailTbl.getMappingByRequireRowIdx(split.getRowIdx()) == null) {
					split.update(DefaultField.RequireField.QTY.getName(), rQty);
				}
				detailTbl.addMapping(split, occupyData, MatchType.LESS);
				requireData.update(DefaultField.RequireField.DATE.getName(), date);
				// 需求继续走未占用的更改占用逻辑
				requireData.setBalanced(false);
				requireData.update(DefaultField.RequireField.QTY.getName(), rQty.subtract(sum));
				requireData.getOccupys().clear();
				
				// 剩余量调整如果没占满情况下,有数量的需求行也保留,后续再进行匹配
				if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
					detailTbl.addMapping(requireData, new ArrayList<>(), MatchType.LESS);
				}
				return;
			}

			// Without occupations, or when the date is unchanged, the whole requirement moves to
			// the new date and is mapped LESS.
			requireData.update(DefaultField.RequireField.DATE.getName(), date);
			detailTbl.addMapping(requireData, occupyData, MatchType.LESS);
		} else {
			detailTbl.addMapping(requireData, occupyData, matchType);
		}
	}

	/**
	 * 未完全匹配、需求组织与供应组织不同且物料属性为STORAGEPART时，按协同处理
	 * 
	 * @param requireData
	 * @param matchType
	 * @return
	 */
	protected boolean isTransfer(RequireRowData requireData, MatchType matchType) {
		// String.valueOf turns missing org ids into "null", so two missing orgs count as equal and
		// the row is not a transfer.
		Integer mAttr = MRPUtil.convert(requireData.getValue(RequireField.MATERIALATTR.getName()),
				Integer.valueOf(MaterialAttribute.OTHER.getValue()));
		String requireOrgId = String.valueOf((Object) requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		String supplyOrgId = String.valueOf((Object) requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		return matchType == MatchType.LESS && !requireOrgId.equals(supplyOrgId)
				&& MaterialAttribute.STORAGEPART.getValue() == mAttr;
	}

	/**
	 * Tests for MaterialAttribute.STORAGEPART, the same value isTransfer checks, with OTHER when
	 * the attribute is missing.
	 */
	protected boolean isFabricatedpart(RequireRowData row) {
		return MaterialAttribute.STORAGEPART.getValue() == MRPUtil
				.convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
	}

	/**
	 * Returns a balanced clone holding the given quantity, a zero new-requirement quantity, the
	 * same BOM row and the original's occupied supplies added to its own list; the original keeps
	 * its occupations until the caller clears them.
	 */
	protected RequireRowData split(RequireRowData requireData, BigDecimal rQty) {
		RequireRowData clone = requireData.clone();
		clone.setBalanced(true);
		clone.setBomRow(requireData.getBomRow());
		clone.setNewQrequireQty(BigDecimal.ZERO);
		clone.update(DefaultField.RequireField.QTY.getName(), rQty);
		clone.getOccupys().addAll(requireData.getOccupys());
		return clone;
	}

	/**
	 * Display text for the step, taken from Tips.
	 */
	public String getDesc() {
		return Tips.getDataBalance();
	}
}
