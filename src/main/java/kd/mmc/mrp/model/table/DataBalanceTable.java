package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.model.wrapper.SimplePlanOrder;

/**
 * Result of a balance: one mapping per requirement (part) with the supplies it occupies. Mappings
 * are handled once: {@link #finish()} marks all current ones visited, later ones are unvisited.
 */
public class DataBalanceTable {

    /**
     * The mappings at the front that are already handled. Removals through getMappings() can leave
     * this above the size, so it is read only through firstUnVisited.
     */
    private int visited;

    private final List<RSMapping> mappings = new ArrayList<RSMapping>() {

        private static final long serialVersionUID = 1L;

        @Override
        public void clear() {
            // Clearing through getMappings() resets visited as well, so mappings added after a
            // clear count as unvisited.
            super.clear();
            visited = 0;
        }
    };

    /**
     * All mappings (the live list; clearing it clears the table).
     */
    public List<RSMapping> getMappings() {
        return mappings;
    }

    /**
     * A live view of the mappings not yet finished; adding to it adds a mapping to the table.
     */
    public List<RSMapping> getUnVisitedMappings() {
        // Index 0 is the first mapping added since the last finish. Only get, size and add are
        // provided; set and remove throw UnsupportedOperationException.
        return new AbstractList<RSMapping>() {
            @Override
            public RSMapping get(int index) {
                return mappings.get(firstUnVisited() + index);
            }

            @Override
            public int size() {
                return getUnVisitedSize();
            }

            @Override
            public void add(int index, RSMapping mapping) {
                // add(mapping) calls this with the view's size, so it appends at the end of the
                // whole table.
                mappings.add(firstUnVisited() + index, mapping);
            }
        };
    }

    public int getUnVisitedSize() {
        return mappings.size() - firstUnVisited();
    }

    /**
     * The last mapping of the requirement row with this number, or null.
     */
    public RSMapping getMappingByRequireRowIdx(Integer requireRowIdx) {
        // Searched from the end, so a requirement split over several mappings yields its latest
        // one; the cost grows with the mapping count.
        for (int i = mappings.size() - 1; i >= 0; i--) {
            RequireRowData require = mappings.get(i).getRequire();
            // Mappings without a requirement are skipped; a requirement row with no row number
            // throws a NullPointerException here.
            if (require != null && require.getRowIdx().equals(requireRowIdx)) {
                return mappings.get(i);
            }
        }
        return null;
    }

    public void addMapping(RequireRowData require, List<RowData> supplys, MatchType matchType) {
        RSMapping mapping = new RSMapping();
        mapping.require = require;
        // Copied, so later changes to the caller's list do not reach the mapping.
        mapping.supplys = new ArrayList<>(supplys);
        mapping.mt = matchType;
        mappings.add(mapping);
    }

    public void finish() {
        // Marks every mapping present now as handled; mappings added later stay unvisited.
        visited = mappings.size();
    }

    public void clear() {
        mappings.clear();
    }

    private int firstUnVisited() {
        // Capped at the size, so a list shortened through getMappings() never gives a negative
        // unvisited count.
        return Math.min(visited, mappings.size());
    }

    /**
     * A requirement and the supplies it occupies, with the net quantity and the planned orders made
     * for it. New mappings make planned orders, dependent requirements and detail rows. The balance
     * marks no mapping as copied or as exception data and books no virtual quantity; the BOM row
     * and the children given to a mapping are not read back, so they are not kept.
     */
    public static class RSMapping {

        private RequireRowData require;

        private List<RowData> supplys = new ArrayList<>();

        private MatchType mt;

        private BigDecimal rQty;

        private BigDecimal beforeMergedQty;

        private List<SimplePlanOrder> poList = new ArrayList<>();

        /**
         * Null until set, unlike the other lists; a clone keeps it null.
         */
        private List<RSMapping> childMappings;

        /**
         * A new mapping computes details, makes planned orders and creates dependent requirements
         * unless told otherwise.
         */
        private boolean calDetail = true;

        private boolean clearRequire;

        private boolean genPlanOrder = true;

        private boolean createDepentRequire = true;

        /**
         * A copy with its own (detached) requirement row and shallow copies of the lists.
         */
        @Override
        public RSMapping clone() {
            RSMapping clone = new RSMapping();
            // The copy gets its own requirement row, but it shares the supply rows and
            // planned-order objects with the original.
            clone.require = require == null ? null : require.clone();
            clone.supplys = copy(supplys);
            clone.mt = mt;
            clone.rQty = rQty;
            clone.beforeMergedQty = beforeMergedQty;
            clone.poList = copy(poList);
            clone.childMappings = copy(childMappings);
            clone.calDetail = calDetail;
            clone.clearRequire = clearRequire;
            clone.genPlanOrder = genPlanOrder;
            clone.createDepentRequire = createDepentRequire;
            return clone;
        }

        private static <T> List<T> copy(List<T> list) {
            return list == null ? null : new ArrayList<>(list);
        }

        public RequireRowData getRequire() {
            return require;
        }

        public List<RowData> getSupplys() {
            return supplys;
        }

        /**
         * Stores the list as given, not a copy.
         */
        public void setSupplys(List<RowData> supplys) {
            this.supplys = supplys;
        }

        public MatchType getMt() {
            return mt;
        }

        public void setMt(MatchType mt) {
            this.mt = mt;
        }

        public BigDecimal getrQty() {
            return rQty;
        }

        public void setrQty(BigDecimal rQty) {
            this.rQty = rQty;
        }

        public BigDecimal getBeforeMergedQty() {
            return beforeMergedQty;
        }

        public void setBeforeMergedQty(BigDecimal beforeMergedQty) {
            this.beforeMergedQty = beforeMergedQty;
        }

        public BigDecimal getVirtualQty() {
            return BigDecimal.ZERO;
        }

        public List<SimplePlanOrder> getPoList() {
            return poList;
        }

        public List<RSMapping> getChildMappings() {
            return childMappings;
        }

        public void setChildMappings(List<RSMapping> childMappings) {
            this.childMappings = childMappings;
        }

        public void setChildren(List<RequireRowData> children) {
        }

        public void setBom(RowData bom) {
        }

        public boolean isCopied() {
            return false;
        }

        public boolean isCalDetail() {
            return calDetail;
        }

        public void setCalDetail(boolean calDetail) {
            this.calDetail = calDetail;
        }

        public boolean isClearRequire() {
            return clearRequire;
        }

        public void setClearRequire(boolean clearRequire) {
            this.clearRequire = clearRequire;
        }

        public boolean isGenPlanOrder() {
            return genPlanOrder;
        }

        public void setGenPlanOrder(boolean genPlanOrder) {
            this.genPlanOrder = genPlanOrder;
        }

        public boolean isCreateDepentRequire() {
            return createDepentRequire;
        }

        public void setCreateDepentRequire(boolean createDepentRequire) {
            this.createDepentRequire = createDepentRequire;
        }

        public boolean isExceptionData() {
            return false;
        }
    }

    /**
     * How far a requirement is covered by the supplies it occupies: fully (EQUAL) or not (LESS).
     */
    public enum MatchType {
        EQUAL, LESS;
    }
}
