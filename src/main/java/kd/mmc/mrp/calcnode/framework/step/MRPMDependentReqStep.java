package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

public class MRPMDependentReqStep extends AbstractMRPSubStep {
    public MRPMDependentReqStep(IMRPEnvProvider ctx) { super(ctx); }
    protected IMRPResult executeImpl() {
        throw new UnsupportedOperationException("not yet");
    }
    public String getDesc() {
        throw new UnsupportedOperationException("not yet");
    }
    protected boolean isFabricatedpart(RequireRowData row) {
        throw new UnsupportedOperationException("not yet");
    }
    public void createDependentRequire(DataBalanceTable.RSMapping m, RequireRowData rData, BigDecimal rQty, HashMap<Integer, BigDecimal> rQtyMap, HashMap<Integer, BigDecimal> parentQuota, HashMap<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs, List<Integer> children, int childIdx, String bomFID, int childrenListIdx) {
        throw new UnsupportedOperationException("not yet");
    }
    public void doUpdateDate(RequireRowData rData, RequireRowData dependent) {
        throw new UnsupportedOperationException("not yet");
    }
    public void calcDate(RequireRowData require, BigDecimal qty) {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean syncDateCalcSettings(Long parentStart, RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        throw new UnsupportedOperationException("not yet");
    }
    public int findBOM(RequireRowData require, BigDecimal qty) {
        throw new UnsupportedOperationException("not yet");
    }
}
