package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.IMRPLogRecorder;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.FlexDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;

public class KDCloudCPSEnv implements IMRPEnvProvider {
    public String getCPSType() {
        throw new UnsupportedOperationException("not yet");
    }
    public void forceChangeReplace(boolean isReplace) {
        throw new UnsupportedOperationException("not yet");
    }
    public void resetReplace() {
        throw new UnsupportedOperationException("not yet");
    }
    public RequirementDataTable reInitRequireTbl() {
        throw new UnsupportedOperationException("not yet");
    }
    public void restoreRequireTbl(RequirementDataTable requireTbl) {
        throw new UnsupportedOperationException("not yet");
    }
    public IMRPLogRecorder createLogRecorder() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public String getMRPContextId() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Object getCfgValue(EnvCfgItem item) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public RequirementDataTable requireDatas() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public SupplymentDataTable supplyDatas() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public BOMStructDataTable bomDatas() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public <T> T getService(Class<T> clazz) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public DataBalanceTable calcBalanceDetails() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public void putLocalParam(String key, Object value) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Object getLocalParams(String key) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Object getCustomParams(String key) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Date getPlanDate() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public int getPlanOutLook() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Long getPlanOrgId() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public String getRunLogNumber() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public void testEnvStatus() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public void restoreTableDatas(String dataType, String modelId, String materialId, List<Object[]> datas, boolean isRequire) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public boolean isReplace() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public boolean isYield() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public boolean isSpecialPlan() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public boolean isScrapRation() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public boolean isReorderPoint() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public boolean isMPS() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public boolean isMRP() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public boolean isAllowPast() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public HashSet<String> getRequirorgs() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Set<Long> getAllPlanTags() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public String[] getPlanTagInfo(String planTag) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public String[] getMaterialDataById(String materialId) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public String getRelatedSupplyBillType(int materialAttr) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public int[] getSupplyPrioritys() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Map<String, Object> getPriorityRelations() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Map<String, Object> strategys() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Map<String, List<Map<String, Object>>> getReserveCacheData() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Map<String, Set<String>> getRemovePlanOrders() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Map<Long, List<RSMapping>> getRsMappings() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Map<String, Object> getRichQtyMap() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public Map<String, Object> getSpecialCycleCache() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public void loadRequireMaterialExtProps() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public void loadRequireMaterialExtProps(RequireRowData row) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public void loadSupplyMaterialExtProps() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public IMRPDataSourceResolver getDataSourceResolver() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public IMRPDataFetcher createDataFetcher() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public IMRPDataSaveResolver createMappingSaver() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public MergeDataTable createMergeTable(String mergeRuleId) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> requires) {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public MRPWorkCalendarManager dateManager() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public FlexDataTable getFlexDataTable() {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> supplys, String strategy, boolean isCenterWarehouseCycle) {
        throw new UnsupportedOperationException("not yet");
    }
}
