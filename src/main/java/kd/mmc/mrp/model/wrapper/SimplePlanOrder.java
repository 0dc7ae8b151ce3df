package kd.mmc.mrp.model.wrapper;

import java.math.BigDecimal;

/**
 * A planned order made by the balance: id and number, quantity, supply date (epoch millis),
 * production org and supplier. The balance records no exception, adjust suggestion, auxiliary
 * property, track number, project or plan scope on a planned order, so those are always null.
 */
public class SimplePlanOrder {

    private String id;

    /**
     * Null until numbered; addPlanOrders numbers orders only when the mapping heads merged
     * requirements.
     */
    private String number;

    /**
     * The order's quantity, or the part of it pegged to one requirement; no scale or sign is
     * enforced here.
     */
    private BigDecimal qty;

    /**
     * May be null: detail-only orders from setSupplierAndOnlyDetailRSMapping carry no supply date.
     */
    private Long supplyDate;

    private Object productOrgUnit;

    private Object supplier;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getSupplyDate() {
        return supplyDate;
    }

    public void setSupplyDate(Long supplyDate) {
        this.supplyDate = supplyDate;
    }

    public String getExceptionMsg() {
        return null;
    }

    public String getExceptionNumber() {
        return null;
    }

    public Object getAuxProperty() {
        return null;
    }

    public Object getProductOrgUnit() {
        return productOrgUnit;
    }

    public void setProductOrgUnit(Object productOrgUnit) {
        this.productOrgUnit = productOrgUnit;
    }

    public Integer getAdjustFlag() {
        return null;
    }

    public Long getAdjustDate() {
        return null;
    }

    public Object getTrackNumber() {
        return null;
    }

    public Object getProject() {
        return null;
    }

    public Object getSupplier() {
        return supplier;
    }

    public void setSupplier(Object supplier) {
        this.supplier = supplier;
    }

    public Object getPlanScope() {
        return null;
    }
}
