package kd.mmc.mrp.integrate.entity;

import java.util.Date;

public class RunLogModel {
    public Date getPlanDate() {
        throw new UnsupportedOperationException("not yet");
    }
}
