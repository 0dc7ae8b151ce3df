package kd.mmc.mrp.integrate.entity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

/**
 * The run log of a run: its plan date.
 */
public class RunLogModel {

    private final Date planDate;

    public RunLogModel(JSONObject settings) {
        String text = settings.getString("planDate");
        LocalDate date = text == null ? LocalDate.now() : LocalDate.parse(text);
        this.planDate = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public Date getPlanDate() {
        return new Date(planDate.getTime());
    }
}
