package kd.mpscmm.msbd.quota;

public class QuotaCalculateService {

    public static void register() {
        throw new UnsupportedOperationException("not yet");
    }
}
