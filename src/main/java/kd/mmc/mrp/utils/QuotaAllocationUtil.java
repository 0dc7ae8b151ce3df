package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.vo.DynamicCycleVo;

/**
 * Merging of requirements into shared planned orders and their allocation to suppliers by quota.
 * A group head carries the merged quantity (rQty) and its own part (beforeMergedQty) and lists the
 * merged requirements as child mappings. A requirement part is pegged to a planned order by a
 * detail-only mapping: it makes no order and no dependent requirements, its one planned order holds
 * the pegged order's id, number and the part's quantity, and its requirement copy names the
 * supplier in __QUOTA_SUPPLIER__.
 */
public class QuotaAllocationUtil {

    /** Requirement columns that must agree for two requirements to share a planned order. */
    private static final RequireField[] MATCH_FIELDS = {RequireField.MATERIAL, RequireField.PRODUCTIONORGUNIT,
            RequireField.SUPPLYORGUNIT, RequireField.TRACKNUMBER, RequireField.PROJECTNUMBER, RequireField.CONFIGUREDCODE};

    /**
     * Covers the mapping's own part, then its children, from the surplus left on earlier quota orders
     * (purQuotaRich, whose rQty is the surplus); covered parts are pegged to those orders at the
     * surplus date. Returns what is left to order, also set as the mapping's rQty.
     */
    public static BigDecimal richMappingSupply(IMRPEnvProvider ctx, RSMapping mapping, List<RSMapping> purQuotaRich, Map<Integer, Boolean> cache) {
        BigDecimal rQty = mapping.getrQty();
        for (RSMapping rich : purQuotaRich) {
            // Only surplus from an order with the same material, orgs, track number, project and
            // configuration is used.
            if (!isSameOrder(rich, mapping)) {
                continue;
            }
            List<RSMapping> group = new ArrayList<>();
            group.add(mapping);
            // The head comes first, then the children in list order, so the head's own part is
            // covered first.
            if (mapping.getChildMappings() != null) {
                // Copied because peg removes wholly covered children from the head's list while
                // this loop runs.
                group.addAll(mapping.getChildMappings());
            }
            for (RSMapping m : group) {
                // For a head this is its part before merging, so its children's quantities are not
                // counted twice.
                BigDecimal qty = ownQty(m).min(rich.getrQty());
                if (qty.signum() > 0) {
                    // The surplus is on the rich mapping's first order, whose id and number the
                    // pegged part reuses. The id must be numeric text for Long.valueOf.
                    SimplePlanOrder po = rich.getPoList().get(0);
                    RSMapping pegged = peg(ctx, mapping, m, qty, rich.getRequire().getLong(RequireField.__QUOTA_SUPPLIER__.getName()),
                            Long.valueOf(po.getId()), po.getNumber());
                    // The pegged part takes the surplus date, not its own.
                    pegged.getRequire().update(RequireField.BATCHPOLICYRICHDATE.getName(),
                            rich.getRequire().getValue(RequireField.BATCHPOLICYRICHDATE.getName()));
                    // Surplus and need shrink together. Once the surplus is zero the min gives
                    // zero and nothing more is pegged.
                    rich.setrQty(rich.getrQty().subtract(qty));
                    rQty = rQty.subtract(qty);
                }
            }
        }
        mapping.setrQty(rQty);
        return rQty;
    }

    /**
     * A new mapping for quantity of the supplier's order beyond the requirements (no requirement of its
     * own, no supplies): with flag, it makes its own orders; without, it is pegged by its group head.
     */
    public static RSMapping createRichEmptyRequire(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier, boolean flag) {
        RSMapping rich = mapping.clone();
        rich.setSupplys(new ArrayList<>(0));
        rich.setChildMappings(null);
        rich.getPoList().clear();
        // Both quantities are qty, so ownQty gives qty whether or not it later heads a group.
        rich.setrQty(qty);
        rich.setBeforeMergedQty(qty);
        rich.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        rich.setClearRequire(true);
        rich.setCalDetail(true);
        rich.setGenPlanOrder(flag);
        rich.setCreateDepentRequire(flag);
        // Listed as unvisited so it is balanced in a later pass.
        ctx.calcBalanceDetails().getUnVisitedMappings().add(rich);
        return rich;
    }

    /**
     * Whether the mapping heads merged requirements; with flag, only while its own part is above zero.
     */
    public static boolean isHaveChild(RSMapping mapping, boolean flag) {
        // Null and empty child lists both mean no group.
        return mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty() && (!flag || checkMergeQtyUpZero(mapping));
    }

    /**
     * Whether the mapping's own part (its quantity before merging) is above zero.
     */
    public static boolean checkMergeQtyUpZero(RSMapping mapping) {
        // Null, meaning never merged, counts as not above zero.
        return mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().signum() > 0;
    }

    /**
     * Makes the mapping the supplier's planned order: one order of its rQty with the given id and number.
     */
    public static void setSupplierRSMapping(RSMapping mapping, Long supplier, Long poId, String poNum) {
        mapping.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        // Any earlier orders on the mapping are replaced by this one.
        mapping.getPoList().clear();
        mapping.getPoList().add(newOrder(String.valueOf(poId), poNum, mapping.getrQty(), mapping.getRequire().getLong(RequireField.DATE.getName()), supplier));
    }

    /**
     * Makes the mapping a detail-only mapping pegging its rQty to the supplier's order; with flag it is
     * a part of a requirement whose supplies stay with the rest, so it drops them.
     */
    public static void setSupplierAndOnlyDetailRSMapping(RSMapping mapping, Long supplier, Long poId, String poNum, boolean flag) {
        mapping.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        mapping.setGenPlanOrder(false);
        mapping.setCreateDepentRequire(false);
        mapping.setCalDetail(true);
        mapping.setChildMappings(null);
        // A split part drops its supplies so it does not claim those the remaining part keeps.
        if (flag) {
            mapping.setSupplys(new ArrayList<>(0));
        }
        mapping.getPoList().clear();
        // Detail-only orders carry no supply date; they tie to the order by id and number.
        mapping.getPoList().add(newOrder(String.valueOf(poId), poNum, mapping.getrQty(), null, supplier));
    }

    /**
     * Pegs qty of the mapping's children, in order, to the supplier's order: whole children in place
     * (they leave the group), a partly covered child through a detail-only copy of that part.
     */
    public static void setSupplierChildMappings(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier, Long poId, String poNum) {
        // Iterates a copy because peg removes wholly covered children from the head's list.
        for (RSMapping child : new ArrayList<>(mapping.getChildMappings())) {
            // Once qty is used up, the remaining children stay merged in the group.
            if (qty.signum() <= 0) {
                break;
            }
            BigDecimal part = qty.min(ownQty(child));
            peg(ctx, mapping, child, part, supplier, poId, poNum);
            qty = qty.subtract(part);
        }
    }

    /**
     * Dates the mapping at mergeDate and merges it into a matching group of that date (see
     * requireMatch), or makes it the head of a new group there.
     */
    public static void mergeCycleRsMapping(IMRPEnvProvider ctx, Date mergeDate, Map<Long, List<RSMapping>> rsMappingMap, RSMapping mapping,
            Map<Integer, Boolean> cache) {
        // DATE is rewritten even when the mapping then merges into an existing head.
        mapping.getRequire().update(RequireField.DATE.getName(), mergeDate.getTime());
        List<RSMapping> heads = rsMappingMap.computeIfAbsent(mergeDate.getTime(), k -> new ArrayList<>(2));
        for (RSMapping head : heads) {
            // requireMatch already merged on true, so the first match must end the search.
            if (requireMatch(ctx, head, mapping, cache)) {
                return;
            }
        }
        heads.add(mapping);
    }

    /**
     * Makes the mapping, dated at date, the head of a new dynamic cycle and of a group of that date.
     */
    public static void addNewDynamicVo(Date date, Map<Long, List<RSMapping>> rsMappingMap, List<DynamicCycleVo> dynamicCycleVos, RSMapping mapping) {
        mapping.getRequire().update(RequireField.DATE.getName(), date.getTime());
        // Later requirements join this cycle by matching this head.
        dynamicCycleVos.add(new DynamicCycleVo(mapping));
        rsMappingMap.computeIfAbsent(date.getTime(), k -> new ArrayList<>(2)).add(mapping);
    }

    /**
     * Whether m2 can share m1's planned order (same material, orgs, track number, project and
     * configuration). If so m2 is merged into m1's group: m1 carries the sum and lists m2 as a child,
     * which makes no order or dependent requirements of its own.
     */
    public static boolean requireMatch(IMRPEnvProvider ctx, RSMapping m1, RSMapping m2, Map<Integer, Boolean> cache) {
        if (!isSameOrder(m1, m2)) {
            return false;
        }
        // The first merge fixes each side's own part before rQty grows, and later merges keep it.
        // With m1 at 30 and m2 at 20, m1's rQty becomes 50 while its own part stays 30.
        if (m1.getBeforeMergedQty() == null) {
            m1.setBeforeMergedQty(m1.getrQty());
        }
        if (m2.getBeforeMergedQty() == null) {
            m2.setBeforeMergedQty(m2.getrQty());
        }
        if (m1.getChildMappings() == null) {
            m1.setChildMappings(new ArrayList<>());
        }
        m1.getChildMappings().add(m2);
        m1.setrQty(m1.getrQty().add(m2.getrQty()));
        // m2 makes no order; it gets a share of m1's orders when they are split in
        // MRPUtil.addPlanOrders.
        m2.setGenPlanOrder(false);
        m2.setCreateDepentRequire(false);
        return true;
    }

    /**
     * A planned order (or a part of one) with the given id, number, quantity, supply date and supplier.
     */
    static SimplePlanOrder newOrder(String id, String number, BigDecimal qty, Long supplyDate, Object supplier) {
        SimplePlanOrder po = new SimplePlanOrder();
        po.setId(id);
        po.setNumber(number);
        po.setQty(qty);
        po.setSupplyDate(supplyDate);
        po.setSupplier(supplier);
        return po;
    }

    // Pegs qty of m's own part to the order: m itself when that is all of it and m heads no group,
    // else a detail-only copy of the part (m keeps the rest). Returns the pegged mapping.
    private static RSMapping peg(IMRPEnvProvider ctx, RSMapping head, RSMapping m, BigDecimal qty, Long supplier, Long poId, String poNum) {
        BigDecimal own = ownQty(m);
        // m is pegged whole only if qty covers its own part and it heads no group; a head is
        // always split so it keeps its children.
        if (qty.compareTo(own) >= 0 && !isHaveChild(m, false)) {
            m.setrQty(own);
            // Zeroed so ownQty and checkMergeQtyUpZero see nothing left of m to cover.
            m.setBeforeMergedQty(BigDecimal.ZERO);
            setSupplierAndOnlyDetailRSMapping(m, supplier, poId, poNum, false);
            if (m != head) {
                // A covered child leaves the head's group, while the head itself stays.
                head.getChildMappings().remove(m);
            }
            return m;
        }
        RSMapping part = m.clone();
        part.setrQty(qty);
        setSupplierAndOnlyDetailRSMapping(part, supplier, poId, poNum, true);
        ctx.calcBalanceDetails().getUnVisitedMappings().add(part);
        // Own 50 and qty 30 give a pegged part of 30, leaving m an own part of 20.
        m.setBeforeMergedQty(own.subtract(qty));
        // A head's rQty still includes its children and is not changed here.
        if (m != head) {
            m.setrQty(own.subtract(qty));
        }
        return part;
    }

    // The mapping's own quantity: before merging when it heads (or is in) a merge group, else rQty.
    private static BigDecimal ownQty(RSMapping m) {
        // A zero beforeMergedQty, left by whole pegging, gives zero rather than falling back to
        // rQty.
        return m.getBeforeMergedQty() != null ? m.getBeforeMergedQty() : m.getrQty();
    }

    private static boolean isSameOrder(RSMapping m1, RSMapping m2) {
        for (RequireField field : MATCH_FIELDS) {
            // Compared with equals: Long 1 and String "1" do not match, while two nulls do.
            if (!Objects.equals(m1.getRequire().getValue(field.getName()), m2.getRequire().getValue(field.getName()))) {
                return false;
            }
        }
        return true;
    }
}
