package kd.mmc.mrp.integrate.entity;

public class RequireDataModel {
    public String getOutputType() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isByFlex() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isIs_single_calc() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean r2sHavSNullValueMatch() {
        throw new UnsupportedOperationException("not yet");
    }
}
