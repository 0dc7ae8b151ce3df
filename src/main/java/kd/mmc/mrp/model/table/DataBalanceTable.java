package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.List;

import kd.mmc.mrp.model.wrapper.SimplePlanOrder;

public class DataBalanceTable {
    public List<RSMapping> getMappings() {
        throw new UnsupportedOperationException("not yet");
    }
    public List<RSMapping> getUnVisitedMappings() {
        throw new UnsupportedOperationException("not yet");
    }
    public int getUnVisitedSize() {
        throw new UnsupportedOperationException("not yet");
    }
    public RSMapping getMappingByRequireRowIdx(Integer requireRowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
    public void addMapping(RequireRowData require, List<RowData> supplys, MatchType matchType) {
        throw new UnsupportedOperationException("not yet");
    }
    public void finish() {
        throw new UnsupportedOperationException("not yet");
    }
    public void clear() {
        throw new UnsupportedOperationException("not yet");
    }

    public static class RSMapping {
        public RSMapping() {
        }
        public RSMapping clone() {
            throw new UnsupportedOperationException("not yet");
        }
        public RequireRowData getRequire() {
            throw new UnsupportedOperationException("not yet");
        }
        public List<RowData> getSupplys() {
            throw new UnsupportedOperationException("not yet");
        }
        public void setSupplys(List<RowData> supplys) {
            throw new UnsupportedOperationException("not yet");
        }
        public void setChildren(List<RequireRowData> children) {
            throw new UnsupportedOperationException("not yet");
        }
        public void setBom(RowData bom) {
            throw new UnsupportedOperationException("not yet");
        }
        public BigDecimal getrQty() {
            throw new UnsupportedOperationException("not yet");
        }
        public void setrQty(BigDecimal rQty) {
            throw new UnsupportedOperationException("not yet");
        }
        public MatchType getMt() {
            throw new UnsupportedOperationException("not yet");
        }
        public void setMt(MatchType mt) {
            throw new UnsupportedOperationException("not yet");
        }
        public BigDecimal getBeforeMergedQty() {
            throw new UnsupportedOperationException("not yet");
        }
        public void setBeforeMergedQty(BigDecimal qty) {
            throw new UnsupportedOperationException("not yet");
        }
        public BigDecimal getVirtualQty() {
            throw new UnsupportedOperationException("not yet");
        }
        public List<SimplePlanOrder> getPoList() {
            throw new UnsupportedOperationException("not yet");
        }
        public List<RSMapping> getChildMappings() {
            throw new UnsupportedOperationException("not yet");
        }
        public void setChildMappings(List<RSMapping> childMappings) {
            throw new UnsupportedOperationException("not yet");
        }
        public boolean isCopied() {
            throw new UnsupportedOperationException("not yet");
        }
        public boolean isCalDetail() {
            throw new UnsupportedOperationException("not yet");
        }
        public void setCalDetail(boolean calDetail) {
            throw new UnsupportedOperationException("not yet");
        }
        public boolean isClearRequire() {
            throw new UnsupportedOperationException("not yet");
        }
        public void setClearRequire(boolean clearRequire) {
            throw new UnsupportedOperationException("not yet");
        }
        public void setGenPlanOrder(boolean genPlanOrder) {
            throw new UnsupportedOperationException("not yet");
        }
        public void setCreateDepentRequire(boolean createDepentRequire) {
            throw new UnsupportedOperationException("not yet");
        }
        public boolean isExceptionData() {
            throw new UnsupportedOperationException("not yet");
        }
    }

    public enum MatchType {
        EQUAL, LESS;
    }
}
