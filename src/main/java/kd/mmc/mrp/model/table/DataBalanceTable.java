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

    private int visited;

    private final List<RSMapping> mappings = new ArrayList<RSMapping>() {

        private static final long serialVersionUID = 1L;

        @Override
        public void clear() {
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
            public RSMapping set(int index, RSMapping mapping) {
                return mappings.set(firstUnVisited() + index, mapping);
            }

            @Override
            public void add(int index, RSMapping mapping) {
                mappings.add(firstUnVisited() + index, mapping);
            }

            @Override
            public RSMapping remove(int index) {
                return mappings.remove(firstUnVisited() + index);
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
        for (int i = mappings.size() - 1; i >= 0; i--) {
            RequireRowData require = mappings.get(i).getRequire();
            if (require != null && require.getRowIdx().equals(requireRowIdx)) {
                return mappings.get(i);
            }
        }
        return null;
    }

    public void addMapping(RequireRowData require, List<RowData> supplys, MatchType matchType) {
        RSMapping mapping = new RSMapping();
        mapping.setRequire(require);
        mapping.setSupplys(new ArrayList<>(supplys));
        mapping.setMt(matchType);
        mappings.add(mapping);
    }

    public void finish() {
        visited = mappings.size();
    }

    public void clear() {
        mappings.clear();
    }

    private int firstUnVisited() {
        return Math.min(visited, mappings.size());
    }

    /**
     * A requirement and the supplies it occupies, with the net quantity and the planned orders made
     * for it. New mappings make planned orders, dependent requirements and detail rows.
     */
    public static class RSMapping {

        private RequireRowData require;

        private List<RowData> supplys = new ArrayList<>();

        private MatchType mt;

        private BigDecimal rQty;

        private BigDecimal beforeMergedQty;

        private BigDecimal virtualQty = BigDecimal.ZERO;

        private List<SimplePlanOrder> poList = new ArrayList<>();

        private List<RSMapping> childMappings;

        private List<RequireRowData> children = new ArrayList<>();

        private RowData bom;

        private boolean copied;

        private boolean calDetail = true;

        private boolean clearRequire;

        private boolean genPlanOrder = true;

        private boolean createDepentRequire = true;

        private boolean exceptionData;

        /**
         * A copy with its own (detached) requirement row and shallow copies of the lists.
         */
        @Override
        public RSMapping clone() {
            RSMapping clone = new RSMapping();
            clone.require = require == null ? null : require.clone();
            clone.supplys = copy(supplys);
            clone.mt = mt;
            clone.rQty = rQty;
            clone.beforeMergedQty = beforeMergedQty;
            clone.virtualQty = virtualQty;
            clone.poList = copy(poList);
            clone.childMappings = copy(childMappings);
            clone.children = copy(children);
            clone.bom = bom;
            clone.copied = copied;
            clone.calDetail = calDetail;
            clone.clearRequire = clearRequire;
            clone.genPlanOrder = genPlanOrder;
            clone.createDepentRequire = createDepentRequire;
            clone.exceptionData = exceptionData;
            return clone;
        }

        private static <T> List<T> copy(List<T> list) {
            return list == null ? null : new ArrayList<>(list);
        }

        public RequireRowData getRequire() {
            return require;
        }

        public void setRequire(RequireRowData require) {
            this.require = require;
        }

        public List<RowData> getSupplys() {
            return supplys;
        }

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
            return virtualQty;
        }

        public void setVirtualQty(BigDecimal virtualQty) {
            this.virtualQty = virtualQty;
        }

        public List<SimplePlanOrder> getPoList() {
            return poList;
        }

        public void setPoList(List<SimplePlanOrder> poList) {
            this.poList = poList;
        }

        public List<RSMapping> getChildMappings() {
            return childMappings;
        }

        public void setChildMappings(List<RSMapping> childMappings) {
            this.childMappings = childMappings;
        }

        public List<RequireRowData> getChildren() {
            return children;
        }

        public void setChildren(List<RequireRowData> children) {
            this.children = children;
        }

        public RowData getBom() {
            return bom;
        }

        public void setBom(RowData bom) {
            this.bom = bom;
        }

        public boolean isCopied() {
            return copied;
        }

        public void setCopied(boolean copied) {
            this.copied = copied;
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
            return exceptionData;
        }

        public void setExceptionData(boolean exceptionData) {
            this.exceptionData = exceptionData;
        }
    }

    /**
     * How far a requirement is covered by the supplies it occupies: fully (EQUAL) or not (LESS).
     */
    public enum MatchType {
        EQUAL, LESS;
    }
}
