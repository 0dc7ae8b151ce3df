package kd.mmc.mrp.model.wrapper;

import java.math.BigDecimal;

public class SimplePlanOrder {
    public String getId() {
        throw new UnsupportedOperationException("not yet");
    }
    public String getNumber() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setNumber(String number) {
        throw new UnsupportedOperationException("not yet");
    }
    public BigDecimal getQty() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setQty(BigDecimal qty) {
        throw new UnsupportedOperationException("not yet");
    }
    public Long getSupplyDate() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setSupplyDate(Long supplyDate) {
        throw new UnsupportedOperationException("not yet");
    }
    public String getExceptionMsg() {
        throw new UnsupportedOperationException("not yet");
    }
    public String getExceptionNumber() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getAuxProperty() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getProductOrgUnit() {
        throw new UnsupportedOperationException("not yet");
    }
    public Integer getAdjustFlag() {
        throw new UnsupportedOperationException("not yet");
    }
    public Long getAdjustDate() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getTrackNumber() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getProject() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getSupplier() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getPlanScope() {
        throw new UnsupportedOperationException("not yet");
    }
}
