package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.table.MergeDataTable;

public class MRPMergeRule extends AbstractMRPSubStep {
    public MRPMergeRule(IMRPEnvProvider ctx) { super(ctx); }
    protected IMRPResult executeImpl() {
        throw new UnsupportedOperationException("not yet");
    }
    public String getDesc() {
        throw new UnsupportedOperationException("not yet");
    }
    protected void requireDataMerge() {
        throw new UnsupportedOperationException("not yet");
    }
    protected void saveMergeBillNum(Object[] k, Object[] v) {
        throw new UnsupportedOperationException("not yet");
    }
    protected int getReqDateSortArray(List<Object[]> datas, Long[] reqDateSortArray) {
        throw new UnsupportedOperationException("not yet");
    }
    protected void requireDataMergeByGroupAttr(List<Object[]> datas, MergeDataTable mergeDataTable, Map<String, Object[]> newDataMap, Long[] reqDateSortArray, int idx, List<Object[]> resultDatas) {
        throw new UnsupportedOperationException("not yet");
    }
    protected void requireDataMergeBySplitBatch(Map<String, Object[]> newDataMap, BigDecimal splitBatch, List<Object[]> resultDatas) {
        throw new UnsupportedOperationException("not yet");
    }
    protected void fillAllData(List<Object[]> allDatas, Map<String, Object[]> mergeDatas) {
        throw new UnsupportedOperationException("not yet");
    }
}
