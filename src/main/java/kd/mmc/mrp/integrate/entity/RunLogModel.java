/*
 * Holds the run's plan date, read once from the settings; callers get copies.
 */
package kd.mmc.mrp.integrate.entity;

import java.time.LocalDate;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.utils.MRPUtil;

/**
 * The run log of a run: its plan date.
 */
public class RunLogModel {

    private final Date planDate;

    public RunLogModel(JSONObject settings) {
        String text = settings.getString("planDate");
        // No planDate setting means today's date in the system zone.
        this.planDate = MRPUtil.toDate(text == null ? LocalDate.now().toString() : text);
    }

    public Date getPlanDate() {
        // Copying keeps callers from changing the stored date.
        return new Date(planDate.getTime());
    }
}
