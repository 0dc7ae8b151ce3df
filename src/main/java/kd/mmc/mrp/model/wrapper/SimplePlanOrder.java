package kd.mmc.mrp.model.wrapper;

import java.math.BigDecimal;

/**
 * A planned order made by the balance: id and number, quantity and supply date (epoch millis), the
 * exception text and numbers, the adjust suggestion (BillAdjustStrategy value and date) and the
 * ids it carries (auxiliary property, production org, track number, project, supplier, plan scope).
 */
public class SimplePlanOrder {

    private String id;

    private String number;

    private BigDecimal qty;

    private Long supplyDate;

    private String exceptionMsg;

    private String exceptionNumber;

    private Object auxProperty;

    private Object productOrgUnit;

    private Integer adjustFlag;

    private Long adjustDate;

    private Object trackNumber;

    private Object project;

    private Object supplier;

    private Object planScope;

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
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public String getExceptionNumber() {
        return exceptionNumber;
    }

    public void setExceptionNumber(String exceptionNumber) {
        this.exceptionNumber = exceptionNumber;
    }

    public Object getAuxProperty() {
        return auxProperty;
    }

    public void setAuxProperty(Object auxProperty) {
        this.auxProperty = auxProperty;
    }

    public Object getProductOrgUnit() {
        return productOrgUnit;
    }

    public void setProductOrgUnit(Object productOrgUnit) {
        this.productOrgUnit = productOrgUnit;
    }

    public Integer getAdjustFlag() {
        return adjustFlag;
    }

    public void setAdjustFlag(Integer adjustFlag) {
        this.adjustFlag = adjustFlag;
    }

    public Long getAdjustDate() {
        return adjustDate;
    }

    public void setAdjustDate(Long adjustDate) {
        this.adjustDate = adjustDate;
    }

    public Object getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Object trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Object getProject() {
        return project;
    }

    public void setProject(Object project) {
        this.project = project;
    }

    public Object getSupplier() {
        return supplier;
    }

    public void setSupplier(Object supplier) {
        this.supplier = supplier;
    }

    public Object getPlanScope() {
        return planScope;
    }

    public void setPlanScope(Object planScope) {
        this.planScope = planScope;
    }
}
