package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * Requirement settings of a run: what the planned orders are saved as and how requirements match.
 */
public class RequireDataModel {

    private final JSONObject settings;

    public RequireDataModel(JSONObject settings) {
        this.settings = settings;
    }

    public String getOutputType() {
        String type = settings.getString("outputType");
        // A run whose settings name no outputType saves its planned orders as mrp_planorder.
        return type == null ? "mrp_planorder" : type;
    }

    public boolean isByFlex() {
        return false;
    }

    public boolean isIs_single_calc() {
        // A missing singleCalc setting reads as false.
        return settings.getBooleanValue("singleCalc");
    }

    public boolean r2sHavSNullValueMatch() {
        return settings.getBooleanValue("nullValueMatch");
    }
}
