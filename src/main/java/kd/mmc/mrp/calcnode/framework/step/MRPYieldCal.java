/*
 * Adjusts supply quantities for yield in the MRP supply grid. yieldCal copies each row's QTY into
 * ORIGINQTY. Only when the context enables yield does it recompute QTY through MRPUtil.calcYield,
 * and then only for rows that are not storage data and whose yield is below one. executeImpl runs
 * this and then records the supply grid size as dataAmount.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.GridData.Grid;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 供给成品率计算
 *
 */
public class MRPYieldCal extends AbstractMRPSubStep{
    
    //起始时间偏移, 开始的时间, 0的时候不需要偏移
    private int start = 0;
    
    //是否忽略计算成品率
    private boolean isIgnore = false;
    
    public MRPYieldCal(IMRPEnvProvider ctx, int start) {
        super(ctx);
        this.start = start;
    }
    
    @Override
    protected IMRPResult executeImpl() {
        if(this.isIgnore){
            return null;
        }
        this.yieldCal();
        this.dataAmount = this.ctx.supplyDatas().getSrcDatas().getDatas().size();;
        return null;
    }
    
    public String getDesc() {
        return Tips.getYieldCal();
    }
    
    private void yieldCal(){
        boolean isYield = this.ctx.isYield();
        Grid list = this.ctx.supplyDatas().getSrcDatas().getDatas();
        for(Object[] rowData : list) {
            Integer qtyIdx = this.ctx.supplyDatas().getColIdx().get(SupplyField.QTY.getName());
            BigDecimal qty = BigDecimal.ZERO;
            // When the QTY column is absent or its value is null, qty stays zero, so the row gets
            // no ORIGINQTY copy and is later skipped by the zero-quantity test.
            if(qtyIdx != null && rowData[qtyIdx] != null){
                qty = MRPUtil.toBigDecimal(rowData[qtyIdx]);
                
                // 原始供给数量与供给数量一致
                Integer originQtyIdx = this.ctx.supplyDatas().getColIdx().get(SupplyField.ORIGINQTY.getName());
                if(originQtyIdx != null) {
                    rowData[originQtyIdx] = qty;
                }
            }
            
            // ORIGINQTY is filled before this check, even when yield is off, so it holds the
            // quantity before any yield adjustment.
            if(!isYield){
                continue;
            }

            Integer isStockIdx = this.ctx.supplyDatas().getColIdx().get(SupplyField.ISSTORAGEDATA.getName());
            if(isStockIdx != null && MRPUtil.convert(rowData[isStockIdx], Boolean.FALSE)){
                continue;
            }
            
            Integer i = this.ctx.supplyDatas().getColIdx().get(SupplyField.YIELD.getName());

            if(i == null || rowData[i] == null){
                continue;
            }
            BigDecimal yield = MRPUtil.toBigDecimal(rowData[i]);
            // A yield of 1 or more, such as 1 or 1.2, leaves the quantity unchanged, and so does a
            // zero quantity; a yield of 0.8 on a quantity of 100 goes on to calcYield.
            if(yield.compareTo(BigDecimal.ONE) >= 0 || qty.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            Integer y = this.ctx.supplyDatas().getColIdx().get(SupplyField.BASEUNIT.getName());
            // The base unit is passed as null when the BASEUNIT column is missing.
            qty = MRPUtil.calcYield(yield, y == null ? null : rowData[y], qty, this.ctx, true);
            if(qtyIdx != null) {
                rowData[qtyIdx] = qty;
            }
        }
    }


}
